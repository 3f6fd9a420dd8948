/*
 * Maps a requested class to the implementation class registered for it; the only entry pairs e_2
 * with d_2.
 */
package com.amazon.device.iap.internal.c;

import com.amazon.device.iap.internal.e_2;

import java.util.HashMap;
import java.util.Map;

public final class c_2 implements com.amazon.device.iap.internal.c_2 {
    private static final Map<Class, Class> a;

    static {
        HashMap hashMap = new HashMap();
        a = hashMap;
        hashMap.put(e_2.class, d_2.class);
    }

    @Override
    public <T> Class<T> a(Class<T> clazz) {
        // Gives null for any class not registered.
        return a.get(clazz);
    }
}
