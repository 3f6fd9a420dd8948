/*
 * Keeps one media session in step with whatever content the host is playing. createSession builds
 * and activates the session once (later calls only refresh it), then updateMetadata publishes text
 * metadata and image URIs, computes the allowed actions, pushes a playback state and starts two
 * asynchronous artwork loads that republish the metadata with bitmaps. updatePlaybackState fills
 * missing values from the host or the last known value. releaseSession tears the session down and
 * detaches the media router. The session, metadata and playbackState fields are shared between
 * these methods and the artwork callbacks, which check them before writing.
 */
package player;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lionsgate.norvefen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.account.CatalogContent;
import app.update.MetadataBuilder;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;

public class MediaSessionManager {

    /**
     * Handed to createSession, updateMetadata, releaseSession and loadArtwork; this class calls
     * none of its methods and only tests whether it is also a SessionListener, to report readiness
     * and release.
     */
    public interface PlaybackControls {

        void setPaused(Boolean pause);
        boolean seek(boolean ff);
        boolean seekTo(long pos, boolean add);
        boolean skipToPrevious(boolean userAction);

        boolean skipToNext();

        void stop();
    }

    /**
     * Gets the session token after each metadata publish and a release notice from releaseSession;
     * when there was no session to release, the notice goes to the app context instead, if it
     * implements this.
     */
    public interface SessionListener {

        void onSessionReady(MediaSessionCompat.Token token);

        void onSessionReleased();
    }

    public interface QueueListener {

        void onAudioTrackChanged(BasePlayer.AudioTrack track);

        void onTracksChanged(List<BasePlayer.BaseTrack> audioTracks, List<BasePlayer.BaseTrack> textTracks);

        void onSubtitleTrackChanged(BasePlayer.SubtitleTrack track);
    }

    /**
     * Source of the current content, the casting flag and the tag; getState and getCurrentPosition
     * fill the two arguments of updatePlaybackState when they are negative.
     */
    public interface PlayerHost {

        int getState();

        boolean isCasting();
        CatalogContent getCurrentPlayContent();

        long getCurrentPosition();

        String getTag();

    }

    public final PlayerHost host;
    /**
     * Also passed as the session's tag when the session is created.
     */
    public final String logTag;
    /**
     * Null before createSession and after releaseSession; every publish path returns early while
     * it is null.
     */
    public MediaSessionCompat session;
    /**
     * Last published metadata; artwork callbacks compare its media id with their own content to
     * drop images for content that has since changed.
     */
    public MediaMetadataCompat metadata;
    /**
     * Created lazily by updateMetadata and not cleared on release, so it and its action mask carry
     * over to a later session; updatePlaybackState writes nothing until it exists.
     */
    public PlaybackStateCompat.Builder playbackState;
    /**
     * Last non-negative first argument given to updatePlaybackState, reused when neither the
     * caller nor the host supplies one.
     */
    public int lastPosition;
    /**
     * Set only if the host was casting when the session was created; cleared on release.
     */
    public MediaRouter mediaRouter;
    // PlaybackStateCompat action flags offered to media controllers
    public final List<Long> supportedActions;

    public MediaSessionManager(PlayerHost host) {
        // Seven base flags that stay in the list; updateMetadata adds and removes only the two
        // skip flags.
        this.supportedActions = new ArrayList<>(Arrays.asList(PlaybackStateCompat.ACTION_PLAY, PlaybackStateCompat.ACTION_STOP, PlaybackStateCompat.ACTION_PLAY_PAUSE, PlaybackStateCompat.ACTION_PAUSE, PlaybackStateCompat.ACTION_REWIND, PlaybackStateCompat.ACTION_FAST_FORWARD, PlaybackStateCompat.ACTION_SEEK_TO));
        this.host = host;
        this.logTag = new StringBuilder("MediaSessionManager-").append(host.getTag()).toString();
    }

    /**
     * Must run before updateMetadata or updatePlaybackState can publish anything.
     */
    @TargetApi(21)
    public void createSession(PlaybackControls pluginPlayerHost, String token) {
        Objects.toString(pluginPlayerHost);
        Objects.toString(this.session);
        Objects.toString(this.playbackState);
        // An existing session is reused: only metadata, actions and state are refreshed, and the
        // media router is not attached even if casting began since creation.
        if (this.session != null) {
            updateMetadata(pluginPlayerHost);
            return;
        }
        MediaSessionCompat mediaSessionCompat = new MediaSessionCompat(AppUtils.appContext, this.logTag, null, null);
        this.session = mediaSessionCompat;
        mediaSessionCompat.setMediaButtonReceiver(PendingIntent.getBroadcast(AppUtils.appContext, 0, new Intent(AppUtils.appContext, MediaButtonReceiver.class), 67108864));
        this.session.setCallback(new SessionCallback(), null);
        this.session.setActive(true);
        if (this.host.isCasting()) {
            this.mediaRouter = MediaRouter.getInstance(AppUtils.appContext);
            this.mediaRouter.setMediaSessionCompat(this.session);
        }
        // Also creates playbackState on the first run, which updatePlaybackState needs before it
        // writes anything.
        updateMetadata(pluginPlayerHost);
        Objects.toString(this.session);
    }

    @TargetApi(21)
    public boolean releaseSession(PlaybackControls pluginPlayerHost){
        Objects.toString(this.session);
        Objects.toString(this.session);
        MediaSessionCompat session = this.session;
        Objects.toString(session == null ? null : session.getSessionToken());
        Objects.toString(this.host.getCurrentPlayContent());
        // The router is detached before the session check, so it is cleared even when there is no
        // session to release.
        if (this.mediaRouter != null) {
            this.mediaRouter.setMediaSessionCompat(null);
            this.mediaRouter = null;
        }
        if(this.session!=null) {
            this.session.setActive(false);
            this.session.release();
            this.session = null;
            // With metadata cleared, any artwork still loading drops its bitmap instead of
            // republishing.
            this.metadata = null;
            if (pluginPlayerHost instanceof SessionListener) {
                ((SessionListener)pluginPlayerHost).onSessionReleased();
            }
            // True only when a live session was actually released.
            return true;
        }else{
            // With no session, the listener is looked for on the app context rather than the
            // controls, and false is returned.
            Context context = AppUtils.appContext;
            if(context instanceof SessionListener){
                ((SessionListener)context).onSessionReleased();
            }
        }
        return false;
    }

    /**
     * Loads a bitmap asynchronously, then stores it under key in the shared builder and
     * republishes. updateMetadata calls this twice with the same builder, so the second image to
     * arrive publishes metadata holding both bitmaps. contentItem2 must not be null, since the
     * callback reads its id.
     */
    public final void loadArtwork(String artworkUrl, final String key, final MediaMetadataCompat.Builder builder, final PlaybackControls session, final CatalogContent contentItem2) {
        Objects.toString(session);
        Objects.toString(contentItem2);
        RequestBuilder<Bitmap> load = ImageHelper.loadBitmap(Glide.with(AppUtils.appContext), artworkUrl, false);
        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                String there = MediaSessionManager.this.logTag;
                Objects.toString(session);
                Objects.toString(MediaSessionManager.this.session);
                Objects.toString(MediaSessionManager.this.playbackState);
                Objects.toString(contentItem2);
                Objects.toString(bitmap);
                Objects.toString(MediaSessionManager.this.metadata);
                if (MediaSessionManager.this.session == null) {
                    return;
                }
                // Metadata now describing other content is left alone as well.
                MediaMetadataCompat current = MediaSessionManager.this.metadata;
                if (current == null || !Objects.equals(current.getString("android.media.metadata.MEDIA_ID"), contentItem2.id)) {
                    return;
                }
                builder.putBitmap(key, bitmap);
                MediaSessionManager mediaSessionManager = MediaSessionManager.this;
                MediaSessionCompat mediaSession = mediaSessionManager.session;
                MediaMetadataCompat newMetadata = mediaSessionManager.metadata = builder.build();
                mediaSession.setMetadata(newMetadata);
                // Passing -1, -1 makes updatePlaybackState take both values from the host.
                MediaSessionManager.this.updatePlaybackState(-1, -1);
                String logTag = MediaSessionManager.this.logTag;
                Objects.toString(MediaSessionManager.this.metadata);
            }

            @Override
            public void onLoadFailed(Drawable drawable) {
                String logTag = MediaSessionManager.this.logTag;
                Objects.toString(session);
                Objects.toString(MediaSessionManager.this.session);
                Objects.toString(MediaSessionManager.this.playbackState);
                Objects.toString(contentItem2);
                Objects.toString(drawable);
                Objects.toString(MediaSessionManager.this.metadata);
                MediaSessionManager mediaSessionManager = MediaSessionManager.this;
                if (mediaSessionManager.session == null) {
                    return;
                }
                // A failed load keeps the text-and-URI metadata and only refreshes the playback
                // state.
                mediaSessionManager.updatePlaybackState(-1, -1);
                String tag = MediaSessionManager.this.logTag;
                Objects.toString(MediaSessionManager.this.metadata);
            }

            @Override
            public void onLoadCleared(Drawable drawable) {
                String logTag = MediaSessionManager.this.logTag;
                Objects.toString(MediaSessionManager.this.metadata);
            }
        };
        load.into(target);
    }

    /**
     * The first argument reaches setState as the playback state code and the second as the
     * position, at speed 1.0; negative values mean fill in. Example: (3, 12000) stores
     * lastPosition 3 and publishes state 3 at 12000; a later (-1, -1) takes host.getState(),
     * falling back to 3 if that is negative, and host.getCurrentPosition() as the position.
     */
    @TargetApi(21)
    public void updatePlaybackState(int position, long duration) {
        Objects.toString(this.session);
        Objects.toString(this.playbackState);
        Objects.toString(this.host.getCurrentPlayContent());
        this.host.getState();
        this.host.getCurrentPosition();
        MediaSessionCompat mediaSessionCompat = this.session;
        // Nothing is published before updateMetadata has created the builder, or after release.
        if (mediaSessionCompat != null && this.playbackState != null) {
            if (position < 0) {
                position = this.host.getState();
                if (position < 0) {
                    position = this.lastPosition;
                }
            } else {
                this.lastPosition = position;
            }
            if (duration < 0) {
                duration = this.host.getCurrentPosition();
            }
            this.playbackState.setState(position, duration, 1.0f);
            PlaybackStateCompat state = this.playbackState.build();
            this.session.setPlaybackState(state);
        }
    }

    /**
     * Returns without change when there is no session or no current content. Otherwise it
     * publishes text metadata first, then the playback state, then starts the artwork loads, and
     * reports the token to the controls if they are a SessionListener; that last step runs on
     * every call, not only the first.
     */
    @TargetApi(21)
    public final void updateMetadata(PlaybackControls pluginPlayerHost) {
        CatalogContent currentPlayContent = this.host.getCurrentPlayContent();
        Objects.toString(pluginPlayerHost);
        Objects.toString(this.session);
        Objects.toString(this.playbackState);
        Objects.toString(currentPlayContent);
        if (this.session == null || currentPlayContent == null) {
            return;
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        List<Long> arrayList;
        // The lock makes the remove, re-add and copy one step against other callers; the copy lets
        // the mask be built outside the lock.
        synchronized (this.supportedActions) {
            // skip-to-previous (16) and skip-to-next (32) depend on the current content
            this.supportedActions.removeAll(Arrays.asList(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
            if (currentPlayContent.getPreviousContent() != null) {
                this.supportedActions.add(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            } else {
                Objects.toString(pluginPlayerHost);
                Objects.toString(this.session);
                Objects.toString(this.playbackState);
                currentPlayContent.toString();
            }
            if (currentPlayContent.getNextContent() != null) {
                this.supportedActions.add(PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            } else {
                Objects.toString(pluginPlayerHost);
                Objects.toString(this.session);
                Objects.toString(this.playbackState);
                currentPlayContent.toString();
            }
            arrayList = new ArrayList<>(this.supportedActions);
        }
        // Example: the seven base flags OR to 847; with a next item, 32 is added for 879, and with
        // both neighbours the mask is 895.
        long actions = 0;
        for (Long next : arrayList) {
            actions |= next;
        }
        currentPlayContent.toString();
        Objects.toString(currentPlayContent.getPreviousContent());
        Objects.toString(currentPlayContent.getNextContent());
        // The actions must be set on the builder before updatePlaybackState builds the state
        // below.
        if (this.playbackState == null) {
            this.playbackState = new PlaybackStateCompat.Builder();
        }
        this.playbackState.setActions(actions);
        String country = AppUtils.appContext.getString(R.string.app_dummy_country);
        String domain = AppUtils.appContext.getString(R.string.app_name_com);
        builder.putString("android.media.metadata.MEDIA_ID", currentPlayContent.id);
        builder.putString("android.media.metadata.MEDIA_URI", "https://" + domain + (TextUtils.isEmpty(country) ? "" : "/" + country) + "/en/play/" + currentPlayContent.id);
        builder.putString("android.media.metadata.DISPLAY_TITLE", currentPlayContent.title);
        builder.putString("android.media.metadata.TITLE", currentPlayContent.title);
        builder.putString("android.media.metadata.DISPLAY_SUBTITLE", currentPlayContent.description);
        builder.putString("android.media.metadata.DISPLAY_DESCRIPTION", currentPlayContent.description);
        // Content duration is multiplied by 1000 for the milliseconds this key holds, so 5400
        // becomes 5400000.
        builder.putLong("android.media.metadata.DURATION", currentPlayContent.duration * 1000L);
        MetadataBuilder metadataBuilder = new MetadataBuilder(currentPlayContent, AppUtils.appContext.getResources());
        metadataBuilder.addCastNames(2, ", ");
        builder.putString("android.media.metadata.ARTIST", metadataBuilder.build());
        ImageHelper.ImageType landscapeType = ImageHelper.ImageType.INTEGRATION_LANDSCAPE;
        // Only URIs are published here; loadArtwork below fetches the matching bitmaps with the
        // same type and width: landscape at 504 for the icon, portrait at 1080 for the art.
        builder.putString("android.media.metadata.DISPLAY_ICON_URI", ImageHelper.getImageUrl(currentPlayContent, 504, landscapeType, AppUtils.appContext.getResources()));
        ImageHelper.ImageType portraitType = ImageHelper.ImageType.INTEGRATION_PORTRAIT;
        builder.putString("android.media.metadata.ART_URI", ImageHelper.getImageUrl(currentPlayContent, 1080, portraitType, AppUtils.appContext.getResources()));
        MediaSessionCompat mediaSessionCompat = this.session;
        MediaMetadataCompat newMetadata = this.metadata = builder.build();
        mediaSessionCompat.setMetadata(newMetadata);
        updatePlaybackState(-1, -1);
        loadArtwork(ImageHelper.getImageUrl(currentPlayContent, 1080, portraitType, AppUtils.appContext.getResources()), "android.media.metadata.ART", builder, pluginPlayerHost, currentPlayContent);
        loadArtwork(ImageHelper.getImageUrl(currentPlayContent, 504, landscapeType, AppUtils.appContext.getResources()), "android.media.metadata.DISPLAY_ICON", builder, pluginPlayerHost, currentPlayContent);
        if (pluginPlayerHost instanceof SessionListener) {
            ((SessionListener)pluginPlayerHost).onSessionReady(this.session.getSessionToken());
        }
    }


}
