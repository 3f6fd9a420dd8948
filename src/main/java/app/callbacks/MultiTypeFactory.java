/*
 * Holds one integer kind that only apply and the two createExtractors methods consult; then,
 * createProgressiveMediaExtractor, fromBundle and parse behave the same for every kind. apply
 * either turns cursor rows into TransportContext objects or serializes a Crashlytics report to
 * UTF-8 JSON bytes. parse builds a Crashlytics file payload from a JSON object. The eight shared
 * constants cover kinds 0 to 7.
 */
package app.callbacks;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.JsonReader;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;
import com.google.android.exoplayer2.source.chunk.BundledChunkExtractor;
import com.google.android.exoplayer2.source.chunk.ChunkExtractor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.model.serialization.CrashlyticsReportJsonTransform;

// Shared callback object; the kind picks the behaviour where one interface method serves several uses.
// apply also serves as SQLiteEventStore.Function (package-private) and parse as
// CrashlyticsReportJsonTransform.ObjectParser (private); those two are not implemented by name.
public final class MultiTypeFactory
		implements Transformer,
				Bundleable.Creator,
				ExtractorsFactory,
				ChunkExtractor.Factory,
				SuccessContinuation {

	public static final MultiTypeFactory ADAPTER_CURSOR_LIST = new MultiTypeFactory(0);
	public static final MultiTypeFactory ADAPTER_EVENT_BYTES = new MultiTypeFactory(1);
	public static final MultiTypeFactory ADAPTER_FILE_CONTENT = new MultiTypeFactory(2);
	public static final MultiTypeFactory ADAPTER_STATE_PAYLOAD = new MultiTypeFactory(3);
	public static final MultiTypeFactory ADAPTER_HEADER = new MultiTypeFactory(4);
	public static final MultiTypeFactory ADAPTER_ROW = new MultiTypeFactory(5);
	public static final MultiTypeFactory ADAPTER_DEFAULT = new MultiTypeFactory(6);
	public static final MultiTypeFactory ADAPTER_FALLBACK = new MultiTypeFactory(7);

	/**
	 * Fixed at construction; only kinds 0 and 2 have branches of their own, and all other kinds
	 * share the default paths.
	 */
	public final int kind;

	public MultiTypeFactory(int kind) {
		this.kind = kind;
	}

	@Override
	public Object apply(Object db) {
		// Kind 0 reads a cursor into a list of events. Every other kind, including each ADAPTER
		// constant other than ADAPTER_CURSOR_LIST, takes the default branch and expects an
		// CrashlyticsReport.
		switch (kind) {
			case 0: {
				// Columns 1-3: name, priority code and Base64-encoded payload.
				Cursor cursor = (Cursor) db;
				// A fresh builder per row keeps the contexts independent; column 0 is never read,
				// and an empty cursor gives an empty list.
				ArrayList arrayList = new ArrayList();
				while (cursor.moveToNext()) {
					TransportContext.Builder builder = TransportContext.builder();
					builder.setBackendName(cursor.getString(1));
					builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));
					String string = cursor.getString(3);
					// A null payload column leaves the extras null rather than reaching
					// Base64.decode, which runs with DEFAULT flags here.
					byte[] payload = string == null ? null : Base64.decode(string, 0);
					builder.setExtras(payload);
					arrayList.add(builder.build());
				}
				return arrayList;
			}
			default: {
				CrashlyticsReport eventRecord = (CrashlyticsReport) db;
				// The JSON text is encoded as UTF-8, so JSON of 120 ASCII characters gives a
				// 120-byte array.
				return new CrashlyticsReportJsonTransform().reportToJson(eventRecord).getBytes(Charset.forName("UTF-8"));
			}
		}
	}

	@Override
	public Extractor[] createExtractors() {
		switch (kind) {
			case 2:
				// Kind 2, ADAPTER_FILE_CONTENT, gets the empty factory's result, an empty array;
				// every other kind gets the Ogg extractors.
				return ExtractorsFactory.EMPTY.createExtractors();
			default:
				return OggExtractor.FACTORY.createExtractors();
		}
	}

	@Override
	public Task then(Object fetchedConfigsFromNetwork) {
		// Ignores the fetched value and returns an already completed task whose result is null, so
		// a chain continuing from it has nothing further to wait for.
		return Tasks.forResult(null);
	}

	@Override
	public Extractor[] createExtractors(Uri uri, Map responseHeaders) {
		// Every kind does what ExtractorsFactory's default does: the extractors without the uri.
		switch (kind) {
			case 2:
				return createExtractors();
			default:
				return createExtractors();
		}
	}

	@Override
	public ChunkExtractor createProgressiveMediaExtractor(
			int primaryTrackType,
			Format primaryTrackFormat,
			boolean enableEventMessageTrack,
			List<Format> closedCaptionFormats,
			TrackOutput additionalPlayerEmsgTrackOutput,
			PlayerId playerId) {
		// Every argument is passed unchanged to the bundled chunk extractor factory.
		return BundledChunkExtractor.FACTORY.createProgressiveMediaExtractor(
				primaryTrackType,
				primaryTrackFormat,
				enableEventMessageTrack,
				closedCaptionFormats,
				additionalPlayerEmsgTrackOutput,
				playerId);
	}

	@Override
	public Bundleable fromBundle(Bundle bundle) {
		// Every kind rebuilds Player.Commands from the bundle.
		return Player.Commands.CREATOR.fromBundle(bundle);
	}

	// Reads an object with "filename" and Base64 "contents"; both are required.
	public Object parse(JsonReader reader) throws IOException {
		reader.beginObject();
		byte[] bArr = null;
		String str = null;
		// Unknown keys are skipped, so extra properties don't fail the parse; a key that appears
		// twice keeps its last value.
		while (reader.hasNext()) {
			String name = reader.nextName();
			switch (name) {
				case "filename":
					str = reader.nextString();
					Objects.requireNonNull(str, "Null filename");
					break;
				case "contents":
					// Flag 2 is Base64.NO_WRAP; malformed Base64 makes decode throw
					// IllegalArgumentException before the null check runs.
					bArr = Base64.decode(reader.nextString(), 2);
					Objects.requireNonNull(bArr, "Null contents");
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
		// Names of absent fields are collected with leading spaces. With neither field present,
		// the message reads "Missing required properties: filename contents".
		String missing = str == null ? " filename" : "";
		if (bArr == null) {
			missing = missing + " contents";
		}
		if (missing.isEmpty()) {
			return CrashlyticsReport.FilesPayload.File.builder().setFilename(str).setContents(bArr).build();
		}
		throw new IllegalStateException("Missing required properties:" + missing);
	}
}
