/*
 * Parses a JSON settings string into lists of allowed mime strings, keyed by manifest type name
 * and then by segment type name, and decides whether a segment's mime type may be downloaded. The
 * constructor builds typeMap once. matchesSegment turns integer manifest and segment codes into
 * those names, then tries the manifest-specific list, a text check for TEXT segments, and finally
 * the ALL list. A null or malformed string leaves typeMap null, so every check returns false.
 */
package com.briridor.virtuososdk.client;

import internal.download.content.util.ContentUris2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the JSON settings of allowed mime types per manifest and segment type
 */
public class MimeTypeSettings {

    public String json;

    public JSONObject jsonObject;

    /**
     * Maps a manifest type name to a segment type name to the allowed mime strings. It is null
     * without valid JSON, and it holds only the HLS, HSS, DASH or ALL keys whose JSON value is an
     * object.
     */
    public HashMap<String, HashMap<String, List<String>>> typeMap;

    public MimeTypeSettings(String value) {
        json = value;
        if (json != null) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                json = null;
                jsonObject = null;
                typeMap = null;
            }
        }
        if (jsonObject != null) {
            typeMap = new HashMap<>();
            JSONObject obj = jsonObject.optJSONObject(ManifestType.HLS.name());
            if (obj != null) {
                typeMap.put(ManifestType.HLS.name(), parseSegmentMap(obj));
            }
            obj = jsonObject.optJSONObject(ManifestType.HSS.name());
            if (obj != null) {
                typeMap.put(ManifestType.HSS.name(), parseSegmentMap(obj));
            }
            obj = jsonObject.optJSONObject(ManifestType.DASH.name());
            if (obj != null) {
                typeMap.put(ManifestType.DASH.name(), parseSegmentMap(obj));
            }
            obj = jsonObject.optJSONObject(ManifestType.ALL.name());
            if (obj != null) {
                typeMap.put(ManifestType.ALL.name(), parseSegmentMap(obj));
            }
        }
    }

    /**
     * Reads one array per SegmentType name, including the deprecated SUBTITLES and CC. A missing,
     * non-array or empty array leaves that key out, and entries keep the case they were written
     * in.
     */
    public static HashMap<String, List<String>> parseSegmentMap(JSONObject json) {
        HashMap<String, List<String>> typeMap = new HashMap<>();
        for (SegmentType type:SegmentType.values()) {
            JSONArray obj = json.optJSONArray(type.name());
            if (obj != null && obj.length() > 0) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < obj.length(); i++) {
                    list.add(obj.optString(i, ""));
                }
                typeMap.put(type.name(), list);
            }
        }
        return typeMap;
    }

    /**
     * Lower-cases the mime with Locale.US but not the entries, then accepts an exact match or any
     * entry containing the mime. Example: "Video/MP4" becomes "video/mp4" and matches "video/mp4;
     * codecs=avc1" but not "Video/MP4". An empty list returns false.
     */
    public static boolean listMatches(List<String> list, String mime) {
        for (String s:list) {
            if (mime.toLowerCase(Locale.US).equals(s) || s.contains(mime.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when typeMap is null or the segment code has no SegmentType. When matchLogs is
     * non-null, it receives the entries of each list that failed to match. The text check runs
     * only when a manifest-specific map exists.
     */
    public boolean matchesSegment(int manifestType, int segmentType, String mime, ArrayList<String> matchLogs) {
        if (typeMap != null) {
            ManifestType mt = null;
            // Codes other than 4, 6, 7 and 8 leave mt null, so only the ALL list is tried. For
            // code 4 both lookups give the ALL map, so its list can be tried and logged twice.
            switch (manifestType) {
                case 4:
                    mt = ManifestType.ALL;
                    break;
                case 6:
                    mt = ManifestType.HLS;
                    break;
                case 7:
                    mt = ManifestType.HSS;
                    break;
                case 8:
                    mt = ManifestType.DASH;
                    break;
            }
            Map<String, List<String>> typesToMatch = null;
            if (mt != null) {
                typesToMatch = typeMap.get(mt.name());
            }
            Map<String, List<String>> globalTypesToMatch = typeMap.get(ManifestType.ALL.name());

            SegmentType st = null;
            switch (segmentType) {
                // Codes 4 and 5 both become TEXT; any other code leaves st null and the result is
                // false.
                case 2:
                    st = SegmentType.VIDEO;
                    break;
                case 3:
                    st = SegmentType.AUDIO;
                    break;
                case 4:
                    st = SegmentType.TEXT;
                    break;
                case 5:
                    st = SegmentType.TEXT;
                    break;
                case 6:
                    st = SegmentType.INIT;
                    break;
                case 7:
                    st = SegmentType.LICENSE;
                    break;
                case 8:
                    st = SegmentType.IFRAME;
                    break;
                case 9:
                    st = SegmentType.ANCILLARY;
                    break;
            }
            if (st != null) {
                boolean canDownload = false;
                List<String> typeList = null;
                if (typesToMatch != null) {
                    if (typesToMatch.containsKey(st.name())) {
                        typeList = typesToMatch.get(st.name());
                        if (typeList != null) {
                            canDownload = listMatches(typeList, mime);
                            if (!canDownload && matchLogs != null) {
                                matchLogs.addAll(typeList);
                            }
                        }
                    }
                    if (!canDownload && st == SegmentType.TEXT) {
                        canDownload = ContentUris2.matchText(mime, matchLogs);
                    }
                }
                // Example: manifest 8 (DASH), segment 3 (AUDIO), mime "audio/mp4", with DASH AUDIO
                // ["audio/aac"] and ALL AUDIO ["audio/mp4"]. The DASH list fails and logs
                // "audio/aac", then the ALL list matches and the result is true.
                if (!canDownload && globalTypesToMatch != null) {
                    typeList = null;
                    if (globalTypesToMatch.containsKey(st.name())) {
                        typeList = globalTypesToMatch.get(st.name());
                        if (typeList != null) {
                            canDownload = listMatches(typeList, mime);
                            if (!canDownload && matchLogs != null) {
                                matchLogs.addAll(typeList);
                            }
                        }
                    }
                }
                return canDownload;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Re-serializes the parsed object, which may differ in spacing and key order from json.
        // Gives an empty string when parsing failed or no value was given.
        String js = "";
        if (jsonObject != null) {
            js = jsonObject.toString();
        }
        return js;
    }

    /**
     * Media types of segments
     */
    public enum SegmentType {
        /**
         * These names are the JSON keys read by parseSegmentMap, so renaming a constant stops its
         * list from being read.
         */
        VIDEO,
        AUDIO,
        @Deprecated
        SUBTITLES,
        @Deprecated
        CC,
        INIT,
        LICENSE,
        IFRAME,
        ANCILLARY,
        TEXT
    }

    public enum ManifestType {
        HLS,
        @Deprecated
        HSS,
        DASH,
        ALL
    }
}
