/*
 * Groups several roles in one class. The static initializer builds the shared objects, mapOf
 * builds small read-only maps, and create acts as a component factory that obtains the analytics
 * connector from a container's FirebaseApp, Context and Subscriber. The three ConnectorHelper
 * constants are separate objects, all created when the class loads.
 */
package app.events;

import app.tagmanager.m6_2;
import app.tagmanager.n6_2;
import app.tagmanager.o6_2;

import c7.wb_2;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnectorImpl;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.events.Subscriber;

import i7.v1_2;
import i7.w1_2;
import i7.x1_2;

import java.util.Collections;
import java.util.Map;

import app.analytics2.h5_2;

public final class ConnectorHelper implements v1_2, ComponentFactory, h5_2 {

    public static final m6_2 factoryA;

    public static final ConnectorHelper INSTANCE;

    public static final m6_2 factoryB;

    public static final ConnectorHelper INSTANCE_ALT;

    public static final h5_2 INSTANCE_H5;

    public static final ab.b_2 REGISTRY;

    static {
        factoryA = new n6_2();
        factoryB = new o6_2();
        INSTANCE = new ConnectorHelper();
        INSTANCE_ALT = new ConnectorHelper();
        INSTANCE_H5 = new ConnectorHelper();
        REGISTRY = new ab.b_2();
    }

    /**
     * The twelve arguments are read as six consecutive key-value pairs, whatever their names say.
     * For example, value1 is the third key and key5 is its value. A repeated key keeps the later
     * value, so the map can end up with fewer than six entries. The caller receives an
     * unmodifiable view.
     */
    public static Map mapOf(Object key1, Object key2, Object key3, Object key4, Object value1, Object key5, Object value2, Object value3, Object key6, Object value4, Object key7, Object value5) {
        ArrayMap map = new ArrayMap(6);
        map.put(key1, key2);
        map.put(key3, key4);
        map.put(value1, key5);
        map.put(value2, value3);
        map.put(key6, value4);
        map.put(key7, value5);
        return Collections.unmodifiableMap(map);
    }

    @Override
    public java.lang.Object b() {
        w1_2<Long> flag = x1_2.b;
        return wb_2.b.a.b().b();
    }

    /**
     * Each dependency is fetched from the container when create is called, so the container must
     * provide all three types.
     */
    @Override
    public java.lang.Object create(ComponentContainer container) {
        // What AnalyticsConnectorRegistrar's component factory (package-private) does.
        return AnalyticsConnectorImpl.getInstance(container.get(FirebaseApp.class), container.get(Context.class), container.get(Subscriber.class));
    }
}
