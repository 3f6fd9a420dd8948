package player;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Result of switching the cast device's audio and subtitle tracks. On success the languages are
 * kept, so local playback started after the cast session can pick them up; a failure goes to the
 * command error listeners.
 */
public final class TrackSelection implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public final CodecName audioLanguage;
    public final CodecName textLanguage;
    public final MediaTrack audioTrack;
    public final MediaTrack textTrack;

    public TrackSelection(CodecName audioLanguage, CodecName textLanguage, MediaTrack audioTrack, MediaTrack textTrack) {
        this.audioLanguage = audioLanguage;
        this.textLanguage = textLanguage;
        this.audioTrack = audioTrack;
        this.textTrack = textTrack;
    }

    @Override
    public void onResult(RemoteMediaClient.MediaChannelResult result) {
        final CastManager manager = CastManager.instance;
        if (manager == null) {
            return;
        }
        if (result.getStatus().isSuccess()) {
            manager.pendingAudioLanguage = this.audioLanguage;
            manager.pendingTextLanguage = this.textLanguage;
        } else {
            manager.createErrorRunnable(result.getStatus(), "selectTracks").run();
        }
    }
}
