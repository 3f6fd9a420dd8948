package com.briridor.virtuososdk.client;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Per-language audio and text allowances parsed from a comma-separated string. For example
 * "en::1::0,fr::0::1" allows audio for en and text for fr, giving audioCount 1 and textCount 1.
 */
public class LanguageSettings {

    public HashMap<String, LanguageEntry> languages = new HashMap<>();
    public int audioCount = 0;
    public int textCount = 0;

    public static class LanguageEntry {
        public final String language;
        public final boolean audio;
        public final boolean text;

        public LanguageEntry(String lang, boolean audio, boolean text) {
            this.language = lang;
            this.audio = audio;
            this.text = text;
        }
    }

    /**
     * Constructor
     * @param value the string version of the language settings in the format [langcode]::[allow audio: 1 or 0]::[allow text: 1 or 0]
     */
    public LanguageSettings(String value) {
        if (!TextUtils.isEmpty(value)) {
            String[] lines = value.split(",");
            if (lines != null && lines.length > 0) {
                for (String l:lines) {
                    // Missing flags default to false: "de" alone gives an entry with neither audio
                    // nor text. The text flag is read only when there are exactly three parts, and
                    // only "1" counts as true.
                    String parsedLang[] = l.split("::");
                    if (parsedLang != null && parsedLang.length > 0) {
                        LanguageEntry entry = new LanguageEntry(parsedLang[0], (parsedLang.length >= 2 ? parsedLang[1].equals("1") : false), (parsedLang.length == 3 ? parsedLang[2].equals("1") : false));
                        if (entry.audio) audioCount++;
                        if (entry.text) textCount++;
                        // Keys are lower-cased with Locale.US so lookups ignore case. A repeated
                        // language replaces the earlier entry, and the earlier entry's flags are
                        // taken back out of the counts.
                        LanguageEntry previous = languages.put(normalizeKey(parsedLang[0]), entry);
                        if (previous != null) {
                            if (previous.audio) audioCount--;
                            if (previous.text) textCount--;
                        }
                    }
                }
            }
        }
    }

    public final String normalizeKey(String key) {
        return key.toLowerCase(Locale.US);
    }

    /**
     * Determines if we should allow this text track
     * @param language the language code to check
     * @return true if allowed, false otherwise
     */
    public boolean isTextEnabled(String language) {
        // An empty language, an empty set, or no language flagged for text all allow the track.
        // Otherwise only a listed language with its text flag passes; with "en::0::1", "EN" passes
        // and "fr" fails.
        if (TextUtils.isEmpty(language)) {
            return true;
        }
        // set empty
        if (languages.size() == 0) {
            return true;
        }
        // set to default
        if (textCount == 0) {
            return true;
        }
        LanguageEntry entry = languages.get(normalizeKey(language));
        return entry != null ? entry.text : false;
    }

    /**
     * Determines if we should allow this audio track
     * @param language the language code to check
     * @return true if allowed, false otherwise
     */
    public boolean isAudioEnabled(String language) {
        // Same rules as isTextEnabled, using the audio flag and audioCount.
        if (TextUtils.isEmpty(language)) {
            return true;
        }
        // set empty
        if (languages.size() == 0) {
            return true;
        }
        // set to default
        if (audioCount == 0) {
            return true;
        }
        LanguageEntry entry = languages.get(normalizeKey(language));
        return entry != null ? entry.audio : false;
    }
}
