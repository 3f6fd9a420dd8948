package com.alroto.handheld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.backend.BackendServer;

/** Runs the app as Android would under Robolectric: launcher activity first, then each activity it starts. */
public final class AppDriver {
    public final List<String> log = new ArrayList<>();
    public Activity current;
    private ActivityController<? extends Activity> controller;
    private final java.util.ArrayDeque<ActivityController<? extends Activity>> backStack = new java.util.ArrayDeque<>();

    /** Starts the backend stand-in on this machine and makes the app's JVM trust its certificate. */
    public static void startBackend() throws Exception {
        BackendServer.trustInProcess();
        BackendServer.start();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's Play services, which the splash asks for before it loads anything. */
    public static void installPlayServices() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.google.android.gms";
        info.setLongVersionCode(Integer.MAX_VALUE / 2);
        info.versionName = "device";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The activity that the manifest's MAIN/LAUNCHER intent resolves to, started and followed. */
    public Activity launch() throws Exception {
        installPlayServices();
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            System.setProperty("backend.log", "true");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
        return follow(20000);
    }

    private void start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (controller != null && !current.isFinishing()) {
            controller.pause().stop();
            backStack.push(controller);
        }
        controller = Robolectric.buildActivity(type, intent);
        current = controller.setup().get();
    }

    /** Lets the app run (main looper and its background threads) and starts each activity it asks for, until it is quiet. */
    public Activity follow(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        long quietSince = System.currentTimeMillis();
        String shown = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                if (Boolean.getBoolean("start.log")) System.out.println("driver: start " + next);
                start(next);
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (current.isFinishing() && !backStack.isEmpty()) {
                if (Boolean.getBoolean("start.log")) System.out.println("driver: finished " + current.getClass().getSimpleName());
                // the finished activity's caller comes back to the front
                controller.pause().stop().destroy();
                controller = backStack.pop();
                current = controller.get();
                controller.start().resume();
                quietSince = System.currentTimeMillis();
                continue;
            }
            String now = describe(current);
            if (!now.equals(shown)) {
                shown = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 3000) {
                break;
            }
            Thread.sleep(20);
        }
        log.add(shown);
        return current;
    }

    /** The activity, its fragments and the texts on screen. */
    public static String describe(Activity activity) {
        if (activity == null) {
            return "(no activity)";
        }
        StringBuilder sb = new StringBuilder("activity: ").append(activity.getClass().getName()).append('\n');
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                sb.append("  fragment: ").append(f.getClass().getName()).append(f.isVisible() ? "" : " (hidden)").append('\n');
            }
        }
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  text: ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Clicks the visible view that shows the text, as a person would, and follows what it starts. */
    public Activity click(String text) throws Exception {
        View v = find(current.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + screen());
        }
        CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : null;
        android.text.style.ClickableSpan[] links = shown instanceof android.text.Spanned
                ? ((android.text.Spanned) shown).getSpans(0, shown.length(), android.text.style.ClickableSpan.class) : null;
        if (links != null && links.length > 0) {
            links[0].onClick(v);
        } else {
            v.performClick();
        }
        return follow(15000);
    }

    /** From the start as a new user: the consent panel's Ok, "Log in", the e-mail form, then what the code leads to. */
    public Activity signIn(String email, String password) throws Exception {
        launch();
        if (screen().contains("text: Ok")) {
            click("Ok");
        }
        click("Log in");
        type("email_et", email);
        type("password_et", password);
        return click("Log in");
    }

    /** Types into the text field with the given id name. */
    public void type(String idName, String text) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        ((TextView) current.findViewById(id)).setText(text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View clickable = v;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All visible texts of the current screen, for assertions. */
    public String screen() {
        return describe(current);
    }

    public void savePng(File file) throws Exception {
        View decor = current.getWindow().getDecorView();
        int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
    /** The dialog fragments showing over the current activity (nested ones included), with their texts. */
    public String dialogs() {
        StringBuilder sb = new StringBuilder();
        for (androidx.fragment.app.DialogFragment d : showingDialogs()) {
            sb.append("dialog: ").append(d.getClass().getName()).append('\n');
            texts(d.getDialog().getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    /** Clicks the view showing the text in the topmost dialog that has it, and follows what it starts. */
    public Activity clickInDialog(String text) throws Exception {
        List<androidx.fragment.app.DialogFragment> shown = showingDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = find(shown.get(i).getDialog().getWindow().getDecorView(), text);
            if (v != null) {
                v.performClick();
                return follow(15000);
            }
        }
        throw new AssertionError("no \"" + text + "\" in a dialog:\n" + dialogs() + screen());
    }

    private List<androidx.fragment.app.DialogFragment> showingDialogs() {
        List<androidx.fragment.app.DialogFragment> out = new ArrayList<>();
        if (current instanceof FragmentActivity) {
            collectDialogs(((FragmentActivity) current).getSupportFragmentManager(), out);
        }
        return out;
    }

    private static void collectDialogs(androidx.fragment.app.FragmentManager fm, List<androidx.fragment.app.DialogFragment> out) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing()) {
                out.add((androidx.fragment.app.DialogFragment) f);
            }
            if (f.isAdded()) {
                collectDialogs(f.getChildFragmentManager(), out);
            }
        }
    }

    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();

    /** Delivers each intent the app started a service of its own with, as Android would: created once, then a start command per intent. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            if (Boolean.getBoolean("start.log")) System.out.println("driver: service " + intent);
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** The device on a working Wi-Fi network (connected and validated), with its battery charged. */
    public static void onWifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf((android.os.BatteryManager) app().getSystemService(android.content.Context.BATTERY_SERVICE))
                .setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    /** The device's back key, then what follows. */
    public Activity back() throws Exception {
        current.onBackPressed();
        return follow(15000);
    }
}
