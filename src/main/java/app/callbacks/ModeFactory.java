/*
 * Holds one integer mode that only apply and fromBundle consult; the extractor, parse and
 * invalidation methods ignore it. The seven shared constants cover modes 1 to 7. fromBundle gives
 * modes 2, 3 and 6 their own creators, and every other mode, including 1, 4, 5 and 7, falls to the
 * video size creator.
 */
package app.callbacks;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.JsonReader;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.ColorInfo;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.Map;

import app.json.JsonCodecs;

// Shared callback object; the mode picks the behaviour where one interface method serves several uses.
// apply also serves as SQLiteEventStore.Function (package-private) and parse as
// CrashlyticsReportJsonTransform.ObjectParser (private); those two are not implemented by name.
public final class ModeFactory
		implements Bundleable.Creator, ExtractorsFactory, TrackSelector.InvalidationListener {

	public static final ModeFactory MODE_PLAYBACK_ERROR = new ModeFactory(1);
	public static final ModeFactory MODE_TRACK_INFO = new ModeFactory(2);
	public static final ModeFactory MODE_COLOR_INFO = new ModeFactory(3);
	public static final ModeFactory MODE_VIDEO_SIZE = new ModeFactory(4);
	public static final ModeFactory MODE_LOCK_TIMEOUT = new ModeFactory(5);
	public static final ModeFactory MODE_HAS_ROWS = new ModeFactory(6);
	public static final ModeFactory MODE_DEFAULT = new ModeFactory(7);

	public final int mode;

	public ModeFactory(int mode) {
		this.mode = mode;
	}

	public Object apply(Object input) {
		switch (mode) {
			// Only mode 0 throws, wrapping the input as the cause of a SynchronizationException.
			// Every other mode reads the input as a cursor and returns true when it holds at least
			// one row, so an empty result gives false.
			case 0:
				Throwable th = (Throwable) input;
				throw new SynchronizationException("Timed out while trying to acquire the lock.", th);
			default:
				Cursor cursor = (Cursor) input;
				return cursor.getCount() > 0;
		}
	}

	public Object parse(JsonReader reader) {
		// Whole-object parsing goes to JsonCodecs whatever the mode.
		return JsonCodecs.parseObject(reader);
	}

	@Override
	public Extractor[] createExtractors() {
		// Always returns the MP4 factory's extractors, whatever the mode.
		return Mp4Extractor.FACTORY.createExtractors();
	}

	@Override
	public Extractor[] createExtractors(Uri uri, Map responseHeaders) {
		// What ExtractorsFactory's default does: the extractors without the uri.
		return createExtractors();
	}

	@Override
	public Bundleable fromBundle(Bundle bundle) {
		switch (mode) {
			case 2:
				return PlaybackException.CREATOR.fromBundle(bundle);
			case 3:
				return Tracks.Group.CREATOR.fromBundle(bundle);
			case 6:
				return ColorInfo.CREATOR.fromBundle(bundle);
			default:
				return VideoSize.CREATOR.fromBundle(bundle);
		}
	}

	@Override
	public void onTrackSelectionsInvalidated() {
		// DownloadHelper's own invalidation listener, which does nothing.
	}
}
