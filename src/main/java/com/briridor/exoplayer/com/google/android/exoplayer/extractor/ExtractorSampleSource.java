package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import com.briridor.dash.mpd.ParserException;

import e.e.c.a.a.a.a.b.Extractor;
import e.e.c.a.a.a.a.b.SampleSource;
import e.e.c.a.a.a.a.d.ExtractorUtil;

import java.util.ArrayList;
import java.util.List;

public final class ExtractorSampleSource implements SampleSource {

    /**
     * {@link Extractor} classes that could be loaded by name.
     */
    public static final List<Class<? extends Extractor>> extractorClasses = new ArrayList<>();
   
    static {
        // Each extractor is looked up on its own, so a missing class only leaves it out of the
        // list. A class that is not an Extractor makes asSubclass throw ClassCastException, which
        // is not caught here.
        try {
            extractorClasses.add(Class.forName("e.e.c.a.a.a.a.b.j.a").asSubclass(Extractor.class));
        } catch (ClassNotFoundException e) {
            // Extractor not in application.
        }

        try {
            extractorClasses.add(Class.forName("e.e.c.a.a.a.a.b.j.b").asSubclass(Extractor.class));
        } catch (ClassNotFoundException e) {
            // Extractor not in application.
        }
    }

    /**
     * Thrown when a failure occurs as a result of no {@link Extractor} being able to read the
     * stream.
     */
    public static final class UnrecognizedInputFormatException extends ParserException {

        /**
         * The message lists every extractor that was tried.
         */
        public UnrecognizedInputFormatException(Extractor[] extractors) {
            super("None of the available extractors ("
                    + ExtractorUtil.toDescription(extractors) + ") could read the stream.");
        }

    }

}
