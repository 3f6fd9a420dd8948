/*
 * Bundles several unrelated callback interfaces into one class whose integer mode, fixed at
 * construction, picks the behaviour of the methods that switch on it: apply either rethrows a
 * database-open failure or serializes a protobuf message, and fromBundle picks which media type to
 * rebuild from a Bundle. The other callbacks ignore the mode and each forward to one library call,
 * except onCompleted, which starts monitoring and periodic sampling at most once. The static
 * instances are shared, one for each of the mode values 0 and 2 through 9, so callers choose
 * behaviour by choosing an instance.
 */
package app.telemetry;

import android.os.Bundle;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ObjectFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.util.Consumer;
import com.google.protobuf.CodedOutputStream;

import callbacks.EventDatabase;

import app.config2.Listeners;

import crash.CrashReporter;

import app.functions.Config;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import monitoring.Monitor;
import monitoring.Sampler;

import proto.ProtoMessage;

import transport.Listener;
import transport.Registry;

public final class DispatchHandler implements Listeners.Listener, EventDatabase.Mapper, Bundleable.Creator, Consumer, DrmSessionManager.DrmSessionReference, Id3Decoder.FramePredicate, Listener {
    /**
     * Mode 1, the only value that makes apply throw, has no shared instance here and needs new
     * DispatchHandler(1).
     */
    public static final DispatchHandler modeZero = new DispatchHandler(0);
    public static final DispatchHandler modeTwo = new DispatchHandler(2);
    public static final DispatchHandler modeThree = new DispatchHandler(3);
    public static final DispatchHandler modeFour = new DispatchHandler(4);
    public static final DispatchHandler modeFive = new DispatchHandler(5);
    public static final DispatchHandler modeSix = new DispatchHandler(6);
    public static final DispatchHandler modeSeven = new DispatchHandler(7);
    public static final DispatchHandler modeEight = new DispatchHandler(8);
    public static final DispatchHandler modeNine = new DispatchHandler(9);
    /**
     * Read only by apply and fromBundle; values outside their listed cases fall through to each
     * switch's default.
     */
    public final int mode;

    public DispatchHandler(int i) {
        this.mode = i;
    }

    /**
     * Ignores mode; obj must be a DrmSessionEventListener.EventDispatcher or the cast throws
     * ClassCastException.
     */
    @Override // com.google.android.exoplayer2.util.Consumer
    public final void accept(Object obj) {
        ((DrmSessionEventListener.EventDispatcher) obj).drmKeysLoaded();
    }

    @Override
    public final Object apply(Object obj) {
        // Only mode 1 takes the failure path; every other mode, including 0, treats obj as a
        // ProtoMessage.
        switch (this.mode) {
            case 1:
                // wraps the failure raised while opening the database
                Throwable throwable = (Throwable) obj;
                Registry registry = EventDatabase.registry;
                // Never returns: the incoming throwable becomes the cause, so callers see a
                // SynchronizationException rather than the original type.
                throw new SynchronizationException("Timed out while trying to open db.", throwable);
            default:
                // serializes the message into an exactly sized byte array
                ProtoMessage message = (ProtoMessage) obj;
                Objects.requireNonNull(message);
                try {
                    int size = message.getSerializedSize();
                    byte[] bytes = new byte[size];
                    Logger logger = CodedOutputStream.logger;
                    CodedOutputStream.ArrayEncoder encoder = new CodedOutputStream.ArrayEncoder(bytes, 0, size);
                    message.writeTo(encoder);
                    // Catches a short write: if getSerializedSize reports 12 but writeTo emits 10
                    // bytes, spaceLeft is 2 and the array would end in two zero bytes, so it is
                    // rejected.
                    if (encoder.spaceLeft() != 0) {
                        throw new IllegalStateException("Did not write as much data as expected.");
                    }
                    return bytes;
                } catch (IOException e) {
                    // Rethrown unchecked with the IOException kept as cause; the message supplies
                    // text naming the byte-array target.
                    throw new RuntimeException(message.exceptionMessage("byte array"), e);
                }
        }
    }

    @Override // app.config2.Listeners.Listener
    public final void onCompleted(boolean enabled) {
        Monitor monitor;
        // A false value leaves monitoring and sampling untouched.
        if (enabled) {
            monitor = Monitor.INSTANCE;
            // Locking Monitor.class serializes concurrent callers, and the isCrashing check skips
            // all setup while CrashReporter flags Monitor.
            synchronized (Monitor.class) {
                if (!CrashReporter.isCrashing(Monitor.class)) {
                    try {
                        // only the first call starts monitoring and schedules sampling
                        if (!Monitor.started.getAndSet(true)) {
                            Config config = Config.INSTANCE;
                            // Monitoring starts only when Config allows it, but sampling below is
                            // scheduled regardless of that setting.
                            if (Config.isEnabled()) {
                                Monitor.start();
                            }
                            Sampler sampler = Sampler.INSTANCE;
                            if (!CrashReporter.isCrashing(Sampler.class)) {
                                try {
                                    // Runs Sampler.task immediately, then every 500 ms at a fixed
                                    // rate; a scheduling failure is reported under Sampler, not
                                    // Monitor.
                                    Sampler.scheduler.scheduleAtFixedRate(Sampler.task, 0L, 500, TimeUnit.MILLISECONDS);
                                } catch (Throwable throwable) {
                                    CrashReporter.handleThrowable(throwable, Sampler.class);
                                }
                            }
                        }
                    } catch (Throwable outerThrowable) {
                        // Any other throwable, including one from Monitor.start, is reported
                        // against Monitor instead of reaching the caller.
                        CrashReporter.handleThrowable(outerThrowable, Monitor.class);
                    }
                }
            }
        }
    }

    /**
     * Ignores mode; the ID3 frame decision is left entirely to Mp3Extractor.
     */
    @Override // com.google.android.exoplayer2.metadata.id3.Id3Decoder.FramePredicate
    public final boolean evaluate(int majorVersion, int id0, int id1, int id2, int id3) {
        return Mp3Extractor.evaluateId3Frame(majorVersion, id0, id1, id2, id3);
    }

    /**
     * Ignores mode and forwards to ObjectFactory.release.
     */
    @Override // com.google.android.exoplayer2.drm.DrmSessionManager.DrmSessionReference
    public final void release() {
        ObjectFactory.release();
    }

    @Override // com.google.android.exoplayer2.Bundleable.Creator
    public final Bundleable fromBundle(Bundle bundle) {
        // Mode 2 rebuilds an ExoPlaybackException, 3 a Timeline.Period, 7 a Cue; every other mode,
        // such as 0, 4 or 9, restores a TrackSelectionOverride.
        switch (this.mode) {
            case 2:
                return ExoPlaybackException.fromBundle(bundle);
            case 3:
                return Timeline.Period.fromBundle(bundle);
            case 7:
                return Cue.fromBundle(bundle);
            default:
                return TrackSelectionOverride.CREATOR.fromBundle(bundle);
        }
    }
}
