package app.norvefen.catalog;

import java.util.HashMap;
import java.util.Map;

import player.CodecName;

/**
 * The languages the app knows by name. Each has one shared CodecName; a variant (the welcome
 * screen's language toggles) has its base language as canonical.
 */
public enum CodecType {
    NA("NA", null),
    ENGLISH("en", null),
    SPANISH("es", null),
    ENGLISH_TOGGLE("en-US", ENGLISH),
    SPANISH_TOGGLE("es-US", SPANISH);

    /** Types by their name. */
    public static final Map<String, CodecType> byName = new HashMap<>();

    static {
        for (CodecType type : values()) {
            byName.put(type.name, type);
        }
    }

    public final String name;
    public final CodecType base;
    /** The shared CodecName of this type; defaultCodec and language name the same instance. */
    public final CodecName codecName;
    public final CodecName defaultCodec;
    public final CodecName language;

    CodecType(String name, CodecType base) {
        this.name = name;
        this.base = base;
        this.codecName = new CodecName(this);
        this.defaultCodec = this.codecName;
        this.language = this.codecName;
    }

    public String getName() {
        return name;
    }

    /** The base language, or this type when it is one. */
    public CodecType getBase() {
        return base != null ? base : this;
    }
}
