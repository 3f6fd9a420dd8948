/*
 * Property keys for events. Each constant's tag and string form are its given key, or its name
 * when none is given.
 */
package com.alroto.android.starzcommon.reporting.facebook;

public enum FacebookProperty {
    SNI("SNI");

    private String key = null;

    FacebookProperty() {
        this.key = name();
    }

    FacebookProperty(String s) {
        this.key = s;
    }

    public String getTag() {
        return this.key;
    }

    @Override
    public String toString() {
        return this.key;
    }
}
