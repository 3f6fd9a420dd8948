package internal.download.content.util;

import com.briridor.virtuososdk.client.MimeTypeSettings;

import java.util.Arrays;
import java.util.List;

/**
 * Content-type helpers of the download engine.
 */
public final class ContentUris2 {

    /** Mime types of timed-text (subtitle / caption) segments, accepted for TEXT segments. */
    public static final List<String> TEXT_MIME_TYPES = Arrays.asList(
            "text/vtt", "text/webvtt", "application/ttml+xml", "application/x-subrip", "text/plain");

    /**
     * Whether a TEXT segment of this mime type may be downloaded; on a miss the accepted types are
     * appended to matchLogs when it is non-null.
     */
    public static boolean matchText(String mime, List<String> matchLogs) {
        boolean matches = mime != null && MimeTypeSettings.listMatches(TEXT_MIME_TYPES, mime);
        if (!matches && matchLogs != null) {
            matchLogs.addAll(TEXT_MIME_TYPES);
        }
        return matches;
    }

    private ContentUris2() {
    }
}
