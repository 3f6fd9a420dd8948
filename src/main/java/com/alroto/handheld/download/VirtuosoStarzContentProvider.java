/*
 * Registers a fixed content-provider authority with v when the class loads, and returns that same
 * authority from getAuthority.
 */
package com.alroto.handheld.download;

import e.e.e.h.a.d.v;

public class VirtuosoStarzContentProvider extends v {
    public static final String AUTHORITY = "com.lionsgate.android.NorvefenApp.virtuoso.content.provider";

    static {
        v.setAuthority(AUTHORITY);
    }

    @Override
    public String getAuthority(){
        return AUTHORITY;
    }

}
