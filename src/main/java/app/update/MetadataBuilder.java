/*
 * Builds one line of display metadata for a catalog item by chaining add calls, each appending at
 * most one text piece to parts, then joining the pieces in build. Pieces appear in the order the
 * add methods are called. Any add is a no-op when item is null, or when resources is null for the
 * plural strings, so callers can chain freely.
 */
package app.update;

import android.content.res.Resources;
import android.text.TextUtils;

import com.lionsgate.norvefen.R;

import app.account.CatalogContent;
import app.account.EntityHelper;
import app.account.RoleGroup;
import app.account.StoreKey;
import app.norvefen.catalog.ContentType;
import models.DescribedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * programmatic movie/tvshow metadata
 */

public class MetadataBuilder {

    public CatalogContent item;
    public ArrayList<String> parts = new ArrayList<>();
    /**
     * Left null until build, which fills in the default when nothing else was set.
     */
    public String separator;
    public Resources resources;

    public MetadataBuilder(CatalogContent item, Resources resources) {
        this.item = item;
        this.resources = resources;
    }

    public MetadataBuilder addEpisodeCount() {
        if (item != null && resources != null) {
            int value = item.episodeCount;
            if (value > 0)
                parts.add(resources.getQuantityString(R.plurals.count_episodes, value, value));
        }

        return this;
    }

    public MetadataBuilder addRating() {
        if (item != null) {
            StoreKey rating = EntityHelper.getRating(item);
            if (rating != StoreKey.UNKNOWN)
                parts.add(rating.label);
        }

        return this;
    }

    public MetadataBuilder addEpisodeRange(boolean floorValue) {
        if (item != null) {

            String value;
            // Takes two release years from the item; any value at or below zero is treated as
            // missing.
            int min = item.getReleaseYear(true);
            int max = item.getReleaseYear(false);
            if (min <= 0)
                return this;
            // For example, min 2010 and max 2014 give "2010-2014", while floorValue true, equal
            // years, or a missing max (2010 and 0) give just "2010".
            if (floorValue || min == max && min > 0 || min > 0 && max <= 0)
                value = Integer.toString(min);
            else
                value = min + "-" + max;
            parts.add(value);
        }

        return this;

    }

    public MetadataBuilder addSeasonCount() {
        if (item != null && resources != null) {
            int num = 0;
            if (item.contentType == ContentType.SeriesSeasoned) {
                // Counts seasons while holding the item's childrenByType lock so the child list is
                // not read mid-change; only SeriesSeasoned items get a count.
                synchronized (item.childrenByType) {
                    num = item.childrenListOf(ContentType.Season).size();
                }
            }

            if (num > 0)
                parts.add(resources.getQuantityString(R.plurals.count_seasons, num, num));
        }

        return this;
    }

    public MetadataBuilder addCastNames(int cap, String delim) {

        if (item != null) {
            List<RoleGroup> cast = item.getCreditsFor("C");
            // A positive cap keeps at most the first cap entries; zero or negative keeps them all.
            if (cap > 0)
                cast = cast.subList(0, Math.min(cast.size(), cap));
            ArrayList<String> castList = new ArrayList<>();
            for (RoleGroup role : cast)
                castList.add(role.getName());

            if (!castList.isEmpty())
                parts.add(TextUtils.join(delim, castList));
        }

        return this;
    }

    public MetadataBuilder addTagline() {
        if (item != null) {
            String tag = item.audioType;
            if (!TextUtils.isEmpty(tag))
                parts.add(tag);
        }

        return this;
    }

    public MetadataBuilder addDuration() {
        if (item != null && resources != null) {
            float duration = (float) item.duration / 60.f;
            int minutes = (int) duration;
            // round to the nearest whole minute
            int minuteCount = (int) ((duration - minutes > 0.5) ? Math.ceil(duration) : Math.floor(duration));
            if (minuteCount > 0)
                parts.add(resources.getQuantityString(R.plurals.count_min, minuteCount, minuteCount));
        }

        return this;
    }

    public MetadataBuilder addCertificate() {
        if (item != null) {
            StoreKey rating = EntityHelper.getRating(item);
            if (rating != StoreKey.UNKNOWN)
                parts.add(rating.label);
        }

        return this;
    }

    public MetadataBuilder addGenres(int cap) {
        if (item != null) {
            List<DescribedItem> genres = item.getGenres();
            if (cap > 0)
                genres = genres.subList(0, Math.min(genres.size(), cap));
            ArrayList<String> genreList = new ArrayList<>();
            for (DescribedItem genre : genres)
                genreList.add(genre.getName());
            if (!genreList.isEmpty())
                parts.add(TextUtils.join(", ", genreList));
        }

        return this;
    }

    public String build() {
        // Returns null rather than an empty string when no add call contributed anything.
        if (parts.isEmpty())
            return null;

        if (separator == null)
            separator = "  |  ";
        // With parts "2010" and "PG" and the default separator this returns "2010  |  PG"; trim
        // removes whitespace only at the outer ends.
        return TextUtils.join(separator, parts).trim();
    }

}
