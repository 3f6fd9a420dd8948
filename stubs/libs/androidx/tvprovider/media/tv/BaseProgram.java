// Stand-in for androidx.tvprovider.media.tv.BaseProgram (androidx.tvprovider, not served): the members the app calls.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Keeps each program as ContentValues keyed by provider column names, with only these getters and
 * Builder setters; getId gives -1 when no _id is set, like the library's invalid-id value.
 */
public abstract class BaseProgram {
    protected final ContentValues values;

    BaseProgram(ContentValues values) {
        this.values = values;
    }

    public long getId() {
        Long id = values.getAsLong("_id");
        return id == null ? -1L : id;
    }

    public String getInternalProviderId() {
        return values.getAsString("internal_provider_id");
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {
        protected final ContentValues values = new ContentValues();

        public T setType(int type) {
            values.put("type", type);
            return (T) this;
        }

        public T setTitle(String title) {
            values.put("title", title);
            return (T) this;
        }

        public T setDescription(String description) {
            values.put("short_description", description);
            return (T) this;
        }

        public T setPosterArtUri(Uri uri) {
            values.put("poster_art_uri", uri == null ? null : uri.toString());
            return (T) this;
        }

        public T setIntentUri(Uri uri) {
            values.put("intent_uri", uri == null ? null : uri.toString());
            return (T) this;
        }

        public T setContentId(String contentId) {
            values.put("content_id", contentId);
            return (T) this;
        }

        public T setDurationMillis(int duration) {
            values.put("duration_millis", duration);
            return (T) this;
        }

        public T setReleaseDate(String releaseDate) {
            values.put("release_date", releaseDate);
            return (T) this;
        }

        public T setEpisodeNumber(String number, int numericNumber) {
            values.put("episode_display_number", number);
            values.put("episode_number", String.valueOf(numericNumber));
            return (T) this;
        }

        public T setSeasonNumber(String number, int numericNumber) {
            values.put("season_display_number", number);
            values.put("season_number", String.valueOf(numericNumber));
            return (T) this;
        }

        public T setSeasonTitle(String title) {
            values.put("season_title", title);
            return (T) this;
        }

        public T setInternalProviderId(String id) {
            values.put("internal_provider_id", id);
            return (T) this;
        }

        public T setLastPlaybackPositionMillis(int position) {
            values.put("last_playback_position_millis", position);
            return (T) this;
        }
    }
}
