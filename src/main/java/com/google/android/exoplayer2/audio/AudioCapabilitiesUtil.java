package com.google.android.exoplayer2.audio;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Arrays;

/**
 * Reads and adjusts the device's audio capabilities (passthrough encodings) for the player.
 */
public final class AudioCapabilitiesUtil {

    /** Encodings probed when a capability set is copied with one encoding added or removed. */
    private static final int[] KNOWN_ENCODINGS = {
            C.ENCODING_PCM_16BIT, C.ENCODING_AC3, C.ENCODING_E_AC3, C.ENCODING_E_AC3_JOC, C.ENCODING_AC4,
            C.ENCODING_DTS, C.ENCODING_DTS_HD, C.ENCODING_DOLBY_TRUEHD};

    private AudioCapabilitiesUtil() {
    }

    /** True when the platform lets the capabilities be read for this application. */
    public static boolean checkAbleToGetAudioCapabilities(Application application) {
        try {
            return AudioCapabilities.getCapabilities(application) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** True when the capabilities support passthrough of the given audio mime type. */
    public static boolean isSupported(AudioCapabilities capabilities, String mimeType) {
        int encoding = MimeTypes.getEncoding(mimeType, null);
        return capabilities != null && encoding != C.ENCODING_INVALID && capabilities.supportsEncoding(encoding);
    }

    /** True when either Dolby encoding (AC3 or E-AC3) is supported. */
    public static boolean isDolbySupported(AudioCapabilities capabilities) {
        return capabilities != null
                && (capabilities.supportsEncoding(C.ENCODING_AC3) || capabilities.supportsEncoding(C.ENCODING_E_AC3));
    }

    /** The capabilities without E-AC3 (and E-AC3 JOC). */
    public static AudioCapabilities disableEAC3(AudioCapabilities capabilities) {
        return copy(capabilities, new int[]{C.ENCODING_E_AC3, C.ENCODING_E_AC3_JOC}, null);
    }

    /** The capabilities without AC3. */
    public static AudioCapabilities disableAC3(AudioCapabilities capabilities) {
        return copy(capabilities, new int[]{C.ENCODING_AC3}, null);
    }

    /** The capabilities with E-AC3 added. */
    public static AudioCapabilities applyEAC3(AudioCapabilities capabilities) {
        return copy(capabilities, null, C.ENCODING_E_AC3);
    }

    private static AudioCapabilities copy(AudioCapabilities capabilities, int[] removed, Integer added) {
        AudioCapabilities source = capabilities != null ? capabilities : AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES;
        int[] encodings = new int[KNOWN_ENCODINGS.length];
        int count = 0;
        for (int encoding : KNOWN_ENCODINGS) {
            boolean drop = removed != null && Arrays.stream(removed).anyMatch(r -> r == encoding);
            if (!drop && (source.supportsEncoding(encoding) || (added != null && added == encoding))) {
                encodings[count++] = encoding;
            }
        }
        return new AudioCapabilities(Arrays.copyOf(encodings, count), source.getMaxChannelCount());
    }

    /** Follows capability changes (HDMI plug, settings) through an AudioCapabilitiesReceiver. */
    public static final class Tracker {

        public interface Listener {
            void audioCapabilitiesChangeDetected(boolean succeeded);
        }

        public final Listener listener;
        public final AudioCapabilitiesReceiver receiver;
        public AudioCapabilities audioCapabilities;
        private boolean registered;

        public Tracker(Listener listener, Context context) {
            this.listener = listener;
            this.receiver = new AudioCapabilitiesReceiver(context, newCapabilities -> {
                boolean changed = !newCapabilities.equals(this.audioCapabilities);
                this.audioCapabilities = newCapabilities;
                // register() below hands back the first capabilities; only later changes are reported
                if (changed && registered) {
                    this.listener.audioCapabilitiesChangeDetected(true);
                }
            });
            this.audioCapabilities = this.receiver.register();
            this.registered = true;
        }

        public AudioCapabilities getAudioCapabilities() {
            return audioCapabilities;
        }
    }
}
