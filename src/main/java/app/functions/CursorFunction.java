/*
 * Turns one Android Cursor row into a boxed long for store queries, and also acts as a media
 * extractor factory and a bundle restorer by handing off to library code. The immutable kind field
 * picks the behaviour. The four shared instances cover kinds 0, 2, 3 and 4, so kind 1 is reachable
 * only through the public constructor.
 */
package app.functions;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

import java.util.Map;

import registry.Registry;
import store.EventStore;

public final class CursorFunction implements Config.Callback, EventStore.Query, ExtractorsFactory, Bundleable.Creator {
    // Selects which of the implemented behaviours this instance performs.
    public final int kind;
    public static final CursorFunction KIND_0;
    public static final CursorFunction KIND_2;
    public static final CursorFunction KIND_3;
    public static final CursorFunction KIND_4;
    static {
        KIND_0 = new CursorFunction(0);
        KIND_2 = new CursorFunction(2);
        KIND_3 = new CursorFunction(3);
        KIND_4 = new CursorFunction(4);
    }
    public CursorFunction(int k) {
        this.kind = k;
    }

    // Reads the first column of the next row as a long; kind 1 falls back to 0, others to null.
    @Override
    public Object apply(Object input) {
        // Only kind 1 has its own branch. Every other kind, including all four shared instances,
        // takes the default and so yields null for an empty cursor.
        switch(kind) {
            case 1: {
                Cursor cursor = (Cursor) input;
                Registry registry = EventStore.registry;
                // moveToNext advances one row, so the cursor must sit before the wanted row. For
                // example, a next row holding 7 in column 0 gives 7L, and no next row gives 0L.
                return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : Long.valueOf(0L);
            }
            default: {
                Cursor cursor = (Cursor) input;
                Registry registry = EventStore.registry;
                if(!cursor.moveToNext()) {
                    return null;
                }
                return Long.valueOf(cursor.getLong(0));
            }
        }
    }

    @Override
    public Extractor[] createExtractors() {
        // Ignores kind; every instance returns the fragmented MP4 extractor set.
        return FragmentedMp4Extractor.a();
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        return com.google.android.exoplayer2.extractor.b_2.a(this, uri, map);
    }

    @Override
    public Bundleable fromBundle(Bundle bundle) {
        return TrackSelectionParameters.a(bundle);
    }
}
