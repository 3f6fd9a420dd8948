// Stand-in for play-services-cast-framework's RemoteMediaClient: the media channel to the stand-in cast receiver (CastReceiverDevice). A load hands the request to the device and succeeds; the client then reports the loaded media and the device's play state.
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastReceiverDevice;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final CastReceiverDevice device;
    private final List<Callback> callbacks = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private MediaInfo mediaInfo;
    private long positionMs;
    private long positionAt;

    public RemoteMediaClient(CastReceiverDevice device) {
        this.device = device;
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData loadRequestData) {
        // The request goes straight to the device and the result comes back already complete with
        // success; the library sends it to the receiver and the request can fail, and this stub
        // never calls onSendingRemoteMediaRequest before a request.
        device.load(loadRequestData);
        mediaInfo = loadRequestData.getMediaInfo();
        positionMs = loadRequestData.getCurrentTime() > 0 ? loadRequestData.getCurrentTime() : 0;
        positionAt = SystemClock.elapsedRealtime();
        notifyStatus(true);
        return result(CommonStatusCodes.SUCCESS);
    }

    public void registerCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Reports any non-null listener as accepted but never calls it, where the library calls
     * onProgressUpdated every periodMs while media plays.
     */
    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        return listener != null;
    }

    public void removeProgressListener(ProgressListener listener) {
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        // Always null here, even after a load, unlike the library, which holds the receiver's last
        // status once media is loaded.
        return null;
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public int getPlayerState() {
        if (mediaInfo == null) {
            return MediaStatus.PLAYER_STATE_IDLE;
        }
        return device.playing ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
    }

    public boolean isPlaying() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public boolean isBuffering() {
        return false;
    }

    public boolean isLiveStream() {
        return false;
    }

    public boolean isPlayingAd() {
        return false;
    }

    public boolean isLoadingNextItem() {
        return false;
    }

    /** Whether the media is an ad break the user cannot seek (the framework's own controllers ask). */
    public final boolean zzq() {
        return false;
    }

    public MediaQueueItem getPreloadedItem() {
        return null;
    }

    public MediaQueueItem getLoadingItem() {
        return null;
    }

    public long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    public long getApproximateStreamPosition() {
        long p = positionMs + (device.playing && mediaInfo != null ? SystemClock.elapsedRealtime() - positionAt : 0);
        long d = getStreamDuration();
        return d > 0 ? Math.min(p, d) : p;
    }

    public long getApproximateLiveSeekableRangeStart() {
        return 0;
    }

    public long getApproximateLiveSeekableRangeEnd() {
        return 0;
    }

    public long getApproximateAdBreakClipPositionMs() {
        return 0;
    }

    public PendingResult<MediaChannelResult> play() {
        return setPlaying(true);
    }

    public PendingResult<MediaChannelResult> pause() {
        return setPlaying(false);
    }

    public void togglePlayback() {
        setPlaying(!device.playing);
    }

    public PendingResult<MediaChannelResult> stop() {
        positionMs = 0;
        mediaInfo = null;
        device.playing = false;
        notifyStatus(false);
        return result(CommonStatusCodes.SUCCESS);
    }

    public PendingResult<MediaChannelResult> seek(long position) {
        return seek(new MediaSeekOptions.Builder().setPosition(position).build());
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        positionMs = options.getPosition();
        positionAt = SystemClock.elapsedRealtime();
        notifyStatus(false);
        return result(CommonStatusCodes.SUCCESS);
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        // The track ids are ignored and success is reported.
        return result(CommonStatusCodes.SUCCESS);
    }

    public PendingResult<MediaChannelResult> queueNext(JSONObject customData) {
        // Queue navigation always fails with DEVELOPER_ERROR, since this stub keeps no queue.
        return result(CommonStatusCodes.DEVELOPER_ERROR);
    }

    public PendingResult<MediaChannelResult> queuePrev(JSONObject customData) {
        return result(CommonStatusCodes.DEVELOPER_ERROR);
    }

    private PendingResult<MediaChannelResult> setPlaying(boolean playing) {
        positionMs = getApproximateStreamPosition();
        positionAt = SystemClock.elapsedRealtime();
        device.playing = playing && mediaInfo != null;
        notifyStatus(false);
        return result(CommonStatusCodes.SUCCESS);
    }

    private void notifyStatus(boolean metadata) {
        for (Callback c : new ArrayList<>(callbacks)) {
            c.onStatusUpdated();
            if (metadata) {
                c.onMetadataUpdated();
            }
        }
        for (Listener l : new ArrayList<>(listeners)) {
            l.onStatusUpdated();
            if (metadata) {
                l.onMetadataUpdated();
            }
        }
    }

    private static PendingResult<MediaChannelResult> result(int code) {
        final Status status = new Status(code);
        return PendingResults.immediatePendingResult((MediaChannelResult) new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public MediaError getMediaError() {
                return null;
            }

            @Override
            public JSONObject getCustomData() {
                return null;
            }
        });
    }

    public interface MediaChannelResult extends Result {
        MediaError getMediaError();

        JSONObject getCustomData();
    }

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }

        public void onMediaError(MediaError error) {
        }
    }
}
