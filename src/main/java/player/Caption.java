package player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import model.PlaySession;

/**
 * A sidecar subtitle file of a play session, or one built from a manifest's text track. The
 * format follows the file name or the MIME type.
 */
public class Caption {
    // Ordinal 3 is WebVTT: the engine maps it to text/vtt and every other format to TTML.
    public enum CaptionFormat {
        NA(Collections.<String>emptyList(), Collections.<String>emptyList()),
        TTML(Arrays.asList(".ttml", ".xml"), Arrays.asList("application/ttml+xml", "stpp")),
        DFXP(Arrays.asList(".dfxp"), Arrays.asList("application/ttaf+xml")),
        VTT(Arrays.asList(".vtt"), Arrays.asList("text/vtt", "wvtt")),
        SMIL(Arrays.asList(".smil", ".smi"), Arrays.asList("application/smil+xml", "application/smil"));

        public final List<String> extensions;
        public final List<String> mimeTypes;

        CaptionFormat(List<String> extensions, List<String> mimeTypes) {
            this.extensions = extensions;
            this.mimeTypes = mimeTypes;
        }

        // Unknown or empty types give NA.
        public static CaptionFormat fromMimeType(String mimeType) {
            if (!TextUtils.isEmpty(mimeType)) {
                final String type = mimeType.toLowerCase();
                for (CaptionFormat format : values()) {
                    for (String candidate : format.mimeTypes) {
                        if (type.startsWith(candidate)) {
                            return format;
                        }
                    }
                }
            }
            return NA;
        }

        // The extension is read from the path, so a query string does not hide it.
        public static CaptionFormat fromFileName(String fileName) {
            if (!TextUtils.isEmpty(fileName)) {
                String path = fileName;
                try {
                    final String parsed = Uri.parse(fileName).getPath();
                    if (parsed != null) {
                        path = parsed;
                    }
                } catch (Exception ignored) {
                }
                path = path.toLowerCase();
                for (CaptionFormat format : values()) {
                    for (String extension : format.extensions) {
                        if (path.endsWith(extension)) {
                            return format;
                        }
                    }
                }
            }
            return NA;
        }
    }

    // Captions of one session that share format, language and type.
    public class CaptionKey {
        public final CaptionFormat format;
        public final CodecName language;
        public final String type;

        public CaptionKey(CaptionFormat format, CodecName language, String type) {
            this.format = format;
            this.language = language;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CaptionKey)) {
                return false;
            }
            final CaptionKey that = (CaptionKey) o;
            return format == that.format && language == that.language && Objects.equals(type, that.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(format, language, type);
        }

        @Override
        public String toString() {
            return format + "/" + language + "/" + type;
        }
    }

    public final PlaySession owner;
    public String url;
    public CaptionFormat format;
    public CodecName language = CodecName.UNKNOWN;
    public String type;
    public boolean forced;

    public Caption(PlaySession owner) {
        this.owner = owner;
    }

    public static boolean isForcedLabel(String label) {
        return label != null && label.toLowerCase().contains("forced");
    }

    /**
     * A caption for a text track the manifest carries. It has no URL of its own.
     */
    public static Caption fromJson(BasePlayer.SubtitleTrack track) {
        final Caption caption = new Caption(null);
        final CodecName language = CodecName.fromName(track.json.optString("lang"));
        caption.language = language == null ? CodecName.UNKNOWN : language;
        CaptionFormat format = CaptionFormat.fromMimeType(track.json.optString("cmimeType"));
        if (format == CaptionFormat.NA) {
            format = CaptionFormat.fromMimeType(track.json.optString("smimeType"));
        }
        if (format == CaptionFormat.NA) {
            format = CaptionFormat.fromMimeType(track.getCodec());
        }
        caption.format = format;
        caption.forced = track.json.optBoolean("isForcedText", false);
        caption.type = caption.forced ? "forced" : null;
        return caption;
    }

    /**
     * Reads one field of a caption object. Returns false for a name it does not know, so the caller
     * skips the value.
     */
    public boolean readField(JsonReader reader, String name) throws IOException {
        final boolean isUrl = PlaySession.FieldKey.ListItem_Url.tag.equals(name) || PlaySession.FieldKey.ListItem_Uri.tag.equals(name);
        final boolean isLanguage = PlaySession.FieldKey.ListItem_Language.tag.equals(name);
        final boolean isType = PlaySession.FieldKey.ListItem_Type.tag.equals(name);
        if (!isUrl && !isLanguage && !isType) {
            return false;
        }
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return true;
        }
        final String value = reader.nextString();
        if (isUrl) {
            this.url = value;
            this.format = CaptionFormat.fromFileName(value);
        } else if (isLanguage) {
            final CodecName parsed = CodecName.fromName(value);
            this.language = parsed == null ? CodecName.UNKNOWN : parsed;
        } else {
            this.type = value;
            this.forced = isForcedLabel(value);
        }
        return true;
    }

    public CaptionFormat getFormat() {
        return format;
    }

    // The stated format, or the one the file name implies.
    public CaptionFormat resolveFormat() {
        return format != null && format != CaptionFormat.NA ? format : CaptionFormat.fromFileName(url);
    }

    // A relative URL is resolved against the session's host.
    public String getResolvedUrl() {
        return owner != null && url != null ? owner.resolveUrl(url) : url;
    }

    public Uri getUrl() {
        final String resolved = getResolvedUrl();
        return resolved == null ? null : Uri.parse(resolved);
    }

    @Override
    public String toString() {
        return "Caption{" + language + "," + format + "," + type + "," + url + "}";
    }
}
