/*
 * Holds two untyped slots that each callback method casts to its own types, so one class serves as
 * a handler registry, a listener remover, a cache item factory and a bitmap receiver. The
 * constructor decides which methods can work: the no-argument one fills the slots for resolve and
 * register, and the others supply the pairs the remaining methods expect. A method whose casts do
 * not match the stored objects throws ClassCastException.
 */
package app.cast.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.cast.framework.media.MediaNotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.cache.CacheItem;
import app.cache.CacheSettings;
import app.cache.ContextModule;
import app.checks.Checks;
import app.events.Event;
import app.events.Listener;
import app.events.RemovalListener;
import app.imaging.BitmapCallback;
import app.provider.Manager;
import app.provider.Provider;
import app.tagmanager.UserInfo;
import app.tagmanager.functions.CommonHandler;
import app.tagmanager.functions.DefaultHandler;
import app.tagmanager.functions.Entry;
import app.tagmanager.functions.Handler;
import app.tagmanager.functions.Item;
import app.tagmanager.functions.KindHandler;
import app.tagmanager.functions.ModeHandler;
import app.tagmanager.functions.SimpleHandler;
import app.tagmanager.functions.StandardHandler;
import app.tagmanager.functions.Wrapper;

public final class CastCallbacks implements BitmapCallback, Provider, RemovalListener
{
    /**
     * Read as the id-to-handler map by resolve and register, a Manager by onRemoved, a
     * ContextModule by create and a NotificationState by onBitmapLoaded.
     */
    public final Object first;
    /**
     * Read as the fallback DefaultHandler, the Listener to remove, the Provider of cache settings
     * or the notification service, matching the slot above.
     */
    public final Object second;
    
    public CastCallbacks(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }
    
    /**
     * Parameter order is the reverse of the field order: the service goes into second and the
     * state into first.
     */
    public CastCallbacks(final MediaNotificationService second, final NotificationState first)
    {
        this.second = second;
        this.first = first;
    }

    public CastCallbacks() {
        this.first = new HashMap<>();
        this.second = new DefaultHandler();
        // Registration order matters because put replaces earlier values, so an id claimed by both
        // ModeHandler(0) and ModeHandler(1) ends up mapped to ModeHandler(1).
        register(new ModeHandler(0));
        register(new KindHandler(0));
        register(new SimpleHandler());
        register(new StandardHandler());
        register(new CommonHandler());
        register(new ModeHandler(1));
        register(new KindHandler(1));
    }

    public void onRemoved(final Event event) {
        final Manager manager = (Manager)this.first;
        final Listener listener = (Listener)this.second;
        // Removal holds manager.lock for the duration of the remove call.
        synchronized (manager.lock) {
            manager.listeners.remove((Object)listener);
        }
    }
    
    /**
     * Each call asks the second provider for fresh settings and pairs them with the module's
     * context in a new CacheItem.
     */
    public Object create() {
        final Context context = ((ContextModule)this.first).getContext();
        return new CacheItem(context, (CacheSettings)((Provider)this.second).create());
    }

    /**
     * The bitmap is stored on the state before the state is handed to the service and c is called,
     * so the service receives the state with its bitmap already set.
     */
    public void onBitmapLoaded(final Bitmap bitmap) {
        ((NotificationState)this.first).bitmap = bitmap;
        ((MediaNotificationService)this.second).z = (NotificationState) this.first;
        ((MediaNotificationService)this.second).c();
    }
    
    /**
     * Items that are not a Wrapper come back unchanged; a Wrapper is dispatched by its name to the
     * registered handler, or to the default handler when no handler is registered under that name.
     */
    public Item resolve(final UserInfo userInfo, final Item item) {
        Checks.checkNotNull(userInfo);
        if (item instanceof Wrapper) {
            final Wrapper wrapper = (Wrapper)item;
            final ArrayList<Item> args = wrapper.args;
            final String name = wrapper.name;
            return ((Map)this.first).containsKey(name) ? ((Handler)((Map)this.first).get(name)).apply(name, userInfo, args) : ((DefaultHandler)this.second).apply(name, userInfo, args);
        }
        return item;
    }
    
    public void register(final Handler handler) {
        for (final Entry entry : handler.entries) {
            // Keys are the decimal text of each entry id, e.g. id 7 becomes "7", so a Wrapper
            // reaches this handler only when its name is that text.
            final String string = Integer.valueOf(entry.id).toString();
            ((Map)this.first).put(string, handler);
        }
    }
}
