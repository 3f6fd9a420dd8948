package app.norvefen.catalog;

import java.util.Map;
import java.util.TreeMap;

/**
 * Audio format of a stream, resolved from display labels or MIME types
 */
public enum AudioFormat {

    /**
     * 5.1 Surround Sound
     */
    Dolby("5.1 Surround"),

    /**
     * Stereo Sound
     */
    Stereo("Stereo"),

    /**
     * DTS Surround
     */
    DTS("DTS"),

    NA("NA");

    /**
     * Keys match without case, and English and Spanish labels map to the same constant. DTS has no
     * label, and NA is never a key.
     */
    public static final Map<String, AudioFormat> byLabel = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public static final Map<String, AudioFormat> byMimeType = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static {
        byLabel.put("5.1 Surround", Dolby);
        byLabel.put("5.1 Rodear", Dolby);
        byMimeType.put("eac3", Dolby);
        byMimeType.put("ac3", Dolby);

        byLabel.put("Stereo", Stereo);
        byLabel.put("Estéreo", Stereo);
        byMimeType.put("aac", Stereo);
        byMimeType.put("mp4", Stereo);
        byMimeType.put("mp4a-latm", Stereo);

        byMimeType.put("dts", DTS);
        byMimeType.put("vnd.dts.hd", DTS);
        byMimeType.put("vnd.dts.hd;profile=lbr", DTS);
    }

    /**
     * Constructor
      * @param label display label (not stored)
     */
    AudioFormat(String label) {
    }

    /**
     * Returns matching instance
     * @param mimeType MIME type
     * @return AudioFormat
     */
    public static AudioFormat fromMimeType(String mimeType) {
        final AudioFormat value;
        // A null key would throw inside the case-insensitive TreeMap lookup, so null maps to NA
        // first.
        if (mimeType == null) {
            value = AudioFormat.NA;
        } else {
            // The prefix test is case-sensitive: "audio/eac3" becomes "eac3", but "Audio/eac3"
            // stays whole and resolves to NA. Parameters must match a key exactly, as in
            // "vnd.dts.hd;profile=lbr".
            mimeType = mimeType.startsWith("audio/") ? mimeType.replace("audio/", "") : mimeType;
            final AudioFormat audioFormat = byMimeType.get(mimeType);
            value = (audioFormat == null ? AudioFormat.NA : audioFormat);
        }
        return value;
    }

}
