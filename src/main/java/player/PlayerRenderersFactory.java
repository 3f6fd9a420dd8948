/*
 * Builds the renderers for an ExoPlaybackEngine: a video renderer and an audio renderer sharing
 * one MediaCodecSelector, plus an optional TextRenderer. It stores each one back into the engine's
 * fields so the engine can reach them later. It returns a fixed three-slot array (video, audio,
 * text), filling any empty slot with a NullRenderer so the slot positions never shift.
 */
package player;

import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.Arrays;
import java.util.Objects;

import com.alroto.android.starzcommon.util.AppUtils;

public final class PlayerRenderersFactory implements RenderersFactory {
    /**
     * Null selects MediaCodecSelector.DEFAULT; any other value goes through
     * PreferredCodecSelector.configure.
     */
    public final Integer codecSelectorId;
    public final ExoPlaybackEngine owner;
    /**
     * Decides whether slot 2 holds a TextRenderer or a NullRenderer.
     */
    public final boolean useTextRenderer;

    public PlayerRenderersFactory(ExoPlaybackEngine exoPlaybackEngine, Integer codecSelectorId, boolean useTextRenderer) {
        this.owner = exoPlaybackEngine;
        this.codecSelectorId = codecSelectorId;
        this.useTextRenderer = useTextRenderer;
    }

    @Override
    public Renderer[] createRenderers(Handler handler, VideoRendererEventListener videoRendererEventListener, AudioRendererEventListener audioRendererEventListener, TextOutput textOutput, MetadataOutput metadataOutput) {
        MediaCodecSelector mediaCodecSelector;
        ExoPlaybackEngine exoPlaybackEngine = this.owner;
        Integer codecSelectorId = this.codecSelectorId;
        boolean useTextRenderer = this.useTextRenderer;
        Objects.requireNonNull(exoPlaybackEngine);
        if (codecSelectorId == null) {
            mediaCodecSelector = MediaCodecSelector.DEFAULT;
        } else {
            mediaCodecSelector = PreferredCodecSelector.configure(codecSelectorId);
        }
        // 5000L is the allowed joining time in milliseconds and true enables decoder fallback.
        // Events go through the engine's own video listener on the given handler.
        exoPlaybackEngine.videoRenderer = new MediaCodecVideoRenderer(AppUtils.appContext, mediaCodecSelector, 5000L, true, handler, exoPlaybackEngine.videoRendererListener, -1);
        // Decoder fallback is off for audio. The sink uses the engine's audioCapabilities and an
        // empty processor array.
        exoPlaybackEngine.audioRenderer = new MediaCodecAudioRenderer(AppUtils.appContext, mediaCodecSelector, false, handler, exoPlaybackEngine.audioRendererListener, new DefaultAudioSink.Builder().setAudioCapabilities(exoPlaybackEngine.audioCapabilities).setAudioProcessors(new AudioProcessor[0]).build());
        // The engine itself is the text output. Cues are delivered on the handler's looper, so
        // handler must be non-null when text is enabled.
        exoPlaybackEngine.auxRenderer = useTextRenderer ? new TextRenderer(exoPlaybackEngine, handler.getLooper()) : null;
        Renderer[] rendererArr = {exoPlaybackEngine.videoRenderer, exoPlaybackEngine.audioRenderer, exoPlaybackEngine.auxRenderer};
        // Missing renderers are replaced by placeholders so the array always has three entries
        Renderer videoRenderer = rendererArr[0];
        if (videoRenderer == null) {
            videoRenderer = new NullRenderer();
        }
        rendererArr[0] = videoRenderer;
        Renderer audioRenderer = rendererArr[1];
        if (audioRenderer == null) {
            audioRenderer = new NullRenderer();
        }
        rendererArr[1] = audioRenderer;
        // This slot is null whenever useTextRenderer is false, and is then filled with a
        // NullRenderer.
        Renderer textRenderer = rendererArr[2];
        if (textRenderer == null) {
            textRenderer = new NullRenderer();
        }
        rendererArr[2] = textRenderer;
        Objects.toString(exoPlaybackEngine.videoRenderer);
        Objects.toString(Arrays.asList(rendererArr));
        return rendererArr;
    }
}
