/*
 * Maps codec name strings to shared CodecName objects. A name known to CodecType resolves to that
 * type's own codecName; any other name gets one object, created on first use and kept in
 * allInstances, so later lookups return that same object. canonicalInstances is filled with every
 * CodecType's codecName on the first lookup and also gets each newly created name. getCanonical
 * reduces an alias to its base codec, and getUniqueName and isAlias compare the results by
 * identity (==), so the shared instances are what make those checks work.
 */
package player;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.norvefen.catalog.CodecType;
import app.content.ContentRequest;

public class CodecName implements ContentRequest.QueryKey.QueryValue {
    /**
     * Guarded by its own monitor; fromName searches it case-insensitively, so "Foo" and "foo"
     * share one instance.
     */
    public static final List<CodecName> allInstances = new ArrayList();
    /**
     * Seeded lazily from CodecType.values() while empty; guarded by its own monitor.
     */
    public static final List<CodecName> canonicalInstances = new ArrayList();
    public static final CodecName UNKNOWN = new CodecName("NA");
    public final CodecType codec;
    /**
     * When set, getDisplayName returns this instead of the base name.
     */
    public String overrideName;
    /**
     * Read only by getUniqueName, where a preferred alias keeps its own display name instead of
     * its base codec's.
     */
    public boolean preferred;
    public final String rawName;

    /**
     * rawName stays null, so getBaseName and getCanonical go through the CodecType.
     */
    public CodecName(CodecType codec) {
        this.preferred = false;
        this.codec = codec;
        this.rawName = null;
    }

    public static CodecName fromName(String name) {
        CodecType codecType;
        List<CodecName> list = canonicalInstances;
        synchronized (list) {
            if (((ArrayList) list).isEmpty()) {
                for (CodecType knownType : CodecType.values()) {
                    ((ArrayList) canonicalInstances).add(knownType.codecName);
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (name == null) {
            codecType = CodecType.NA;
        } else {
            codecType = CodecType.byName.get(name);
        }
        if (codecType == null) {
            // Unknown codecs are registered once and reused afterwards
            synchronized (allInstances) {
                Iterator it = ((ArrayList) allInstances).iterator();
                while (it.hasNext()) {
                    CodecName codecName = (CodecName) it.next();
                    // rawName is never null here because only the String constructor adds to this
                    // list.
                    if (codecName.rawName.equalsIgnoreCase(name)) {
                        return codecName;
                    }
                }
                // Search and add happen under the same lock, so two threads asking for a new name
                // cannot both create it.
                CodecName created = new CodecName(name);
                ((ArrayList) allInstances).add(created);
                synchronized (canonicalInstances) {
                    if (!((ArrayList) canonicalInstances).contains(created)) {
                        ((ArrayList) canonicalInstances).add(created);
                    }
                }
                return created;
            }
        }
        return codecType.codecName;
    }

    public String getDisplayName() {
        String name = this.overrideName;
        return name == null ? getBaseName() : name;
    }

    /**
     * For a codec-less name, cutting happens at the first hyphen if there is one, else at the
     * first underscore. For example, "a_b-c" becomes "a_b" and "foo_bar" becomes "foo". That part
     * then goes through fromName, which may register it as a new unknown name. A null or UNKNOWN
     * result leaves this object as its own canonical.
     */
    public CodecName getCanonical() {
        CodecType codecType = this.codec;
        if (codecType != null) {
            return codecType.getBase().codecName;
        }
        String name = this.rawName;
        if (TextUtils.isEmpty(name) || (!name.contains("-") && !name.contains("_"))) {
            return this;
        }
        if (!name.contains("-")) {
            name = name.split("_", -1)[0];
        } else {
            name = name.split("-", -1)[0];
        }
        CodecName fromName = fromName(name);
        return fromName == null || fromName == UNKNOWN ? this : fromName;
    }

    public String getBaseName() {
        CodecType codecType = this.codec;
        return codecType == null ? this.rawName : codecType.getName();
    }

    /**
     * Identity comparison, so an alias is anything whose canonical lookup gives back a different
     * object.
     */
    public boolean isAlias() {
        return getCanonical() != this;
    }

    /**
     * Only a CodecType-backed alias can show its base codec's name. If another entry in the
     * collection has the same canonical, the alias keeps its own name so the two stay
     * distinguishable; this object itself is skipped by identity.
     */
    public String getUniqueName(Collection<CodecName> collection) {
        if (!isAlias() || this.codec == null) {
            return getDisplayName();
        }
        CodecName canonical = getCanonical();
        // Another alias of the same codec forces the full name
        for (CodecName codecName : collection) {
            if (codecName != this && codecName.getCanonical() == canonical) {
                return getDisplayName();
            }
        }
        return this.preferred ? getDisplayName() : canonical.getDisplayName();
    }

    @Override
    public String asQueryValue() {
        return getBaseName();
    }

    @Override
    public String toString() {
        return getBaseName();
    }

    /**
     * codec stays null, so getCanonical works by splitting the raw string.
     */
    public CodecName(String rawName) {
        this.preferred = false;
        this.rawName = rawName;
        this.codec = null;
    }
}
