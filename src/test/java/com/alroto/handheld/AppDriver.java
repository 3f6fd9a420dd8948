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
    public static void startBackend() {
        try {
            BackendServer.trustInProcess();
            BackendServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // what an earlier run of the program asked for is gone with it
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
        return follow(20000, true);
    }

    private void start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (deliverToExisting(intent)) {
            return;
        }
        if (controller != null && !current.isFinishing()) {
            controller.pause().stop();
            backStack.push(controller);
        }
        controller = Robolectric.buildActivity(type, intent);
        current = controller.setup().get();
    }

    /** Lets the app run (main looper and its background threads) and starts each activity it asks for, until it is quiet. */
    public Activity follow(long timeoutMs) throws Exception {
        return follow(timeoutMs, false);
    }

    /** As follow, and with awaitRequests it is not quiet while a request to the backend is out (the start's loaders, one after another). */
    private Activity follow(long timeoutMs, boolean awaitRequests) throws Exception {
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
                // the finished activity's caller comes back to the front, with the result when it asked for one
                Activity finished = current;
                controller.pause().stop().destroy();
                controller = backStack.pop();
                current = controller.get();
                controller.start();
                try {
                    shadowOf(current).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    // started without asking for a result
                }
                controller.resume();
                quietSince = System.currentTimeMillis();
                continue;
            }
            String now = describe(current);
            if (!now.equals(shown) || awaitRequests && apiRequestsPending()) {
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

    /** Whether the app still waits on a request to its backend (the sets its queues' finishers empty). */
    private static boolean apiRequestsPending() {
        app.api.RequestManager requests = app.api.RequestManager.instance;
        if (requests == null) {
            return false;
        }
        synchronized (requests.pendingRequests) {
            if (!requests.pendingRequests.isEmpty()) {
                return true;
            }
        }
        synchronized (requests.pendingCachedRequests) {
            return !requests.pendingCachedRequests.isEmpty();
        }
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
        clickOnly(text);
        return follow(15000);
    }

    /** Clicks the visible view that shows the text; the app runs for as long as a tap takes (a playing title plays on only that long). */
    public Activity press(String text) throws Exception {
        clickOnly(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return current;
    }

    private void clickOnly(String text) {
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
    }

    /** From the start as a new user: the consent panel's Ok, "Log in", the e-mail form, then what the code leads to. */
    public Activity signIn(String email, String password) throws Exception {
        launch();
        return logIn(email, password);
    }

    /** From the start, signed in (the sign-in form unless the start lands signed in), the landing's consent panel answered. */
    public Activity onLanding(String email, String password) throws Exception {
        launch();
        if (!(current instanceof LandingActivity)) {
            logIn(email, password);
        }
        if (screen().contains("text: Ok")) {
            click("Ok");
        }
        return current;
    }

    /** On the welcome screen: its consent panel's Ok, "Log in", the e-mail form, then what the code leads to. */
    public Activity logIn(String email, String password) throws Exception {
        if (screen().contains("text: Ok")) {
            click("Ok");
        }
        click("Log in");
        type("email_et", email);
        type("password_et", password);
        return click("Log in");
    }

    /** Asserts that each text stands on the current screen as a whole text. */
    public void assertShows(String... texts) {
        String shown = screen();
        for (String t : texts) {
            org.junit.Assert.assertTrue("no " + t + " in\n" + shown, shown.contains("text: " + t + "\n"));
        }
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
    /** The windows of the dialogs shown over the current screen (dialog fragments of the activity and of its fragments). */
    public List<View> dialogWindows() {
        List<View> out = new ArrayList<>();
        if (current instanceof FragmentActivity) {
            dialogWindows(((FragmentActivity) current).getSupportFragmentManager(), out);
        }
        return out;
    }

    private static void dialogWindows(androidx.fragment.app.FragmentManager fm, List<View> out) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment) {
                android.app.Dialog d = ((androidx.fragment.app.DialogFragment) f).getDialog();
                if (d != null && d.isShowing()) {
                    out.add(d.getWindow().getDecorView());
                }
            }
            if (f.isAdded()) {
                dialogWindows(f.getChildFragmentManager(), out);
            }
        }
    }

    /** Clicks the view with that text in the topmost shown dialog that has it, and follows what it starts. */
    public Activity clickInDialog(String text) throws Exception {
        return clickInDialog(w -> find(w, text), "\"" + text + "\"");
    }

    /** Clicks the view that finder picks in the topmost shown dialog that has one, and follows what it starts. */
    private Activity clickInDialog(java.util.function.Function<View, View> finder, String what) throws Exception {
        List<View> windows = dialogWindows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = finder.apply(windows.get(i));
            if (v != null) {
                v.performClick();
                return follow(15000);
            }
        }
        throw new AssertionError("no " + what + " in a dialog:\n" + dialogs() + screen());
    }

    /** Sets a checkable view (switch, check box) with the given id name as a user's tap would leave it. */
    public void check(String idName, boolean checked) throws Exception {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        android.widget.CompoundButton b = current.findViewById(id);
        if (b.isChecked() != checked) {
            b.performClick();
        }
        follow(5000);
    }

    /** Taps the list row that shows the text (in the activity, else in a dialog), as a person would, and follows what it starts. */
    public Activity clickItem(String text) throws Exception {
        List<View> windows = dialogWindows();
        windows.add(0, current.getWindow().getDecorView());
        for (int i = windows.size() - 1; i >= 0; i--) {
            View row = findText(windows.get(i), text);
            while (row != null && !(row.getParent() instanceof android.widget.AdapterView) && row.getParent() instanceof View) {
                row = (View) row.getParent();
            }
            if (row != null && row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return follow(15000);
            }
        }
        throw new AssertionError("no row \"" + text + "\" on screen:\n" + screen() + dialogs());
    }

    /** The system back key on the current activity, then what follows. */
    public Activity back() throws Exception {
        current.onBackPressed();
        return follow(10000);
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the text field with the given id name in a dialog shown over the current screen. */
    public void typeInDialog(String idName, String text) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        for (View w : dialogWindows()) {
            View v = w.findViewById(id);
            if (v instanceof TextView) {
                ((TextView) v).setText(text);
                return;
            }
        }
        throw new AssertionError("no field " + idName + " in a dialog:\n" + dialogs());
    }

    /** Ends every activity the driver started (front first), so a later test's program starts on its own. */
    public void finishAll() {
        while (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused, stopped or destroyed by the app itself
            }
            controller = backStack.isEmpty() ? null : backStack.pop();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A catalog title loaded through the app's own content request, as its screens load it. */
    public app.account.CatalogContent content(String id) throws Exception {
        final java.util.List<app.account.CatalogContent> got = new ArrayList<>();
        app.content.ContentRequest.QueryParams params = new app.content.ContentRequest.QueryParams();
        params.addParam(app.content.ContentRequest.QueryKey.idKey, Long.parseLong(id), false);
        app.api.RequestManager.instance.enqueue(null, new app.content.ContentRequest(app(), new app.api.ResponseListener<java.util.List<app.account.CatalogContent>>() {
            public boolean accept(boolean found) { return true; }
            public void onResult(java.util.List<app.account.CatalogContent> r, boolean found, app.api.BaseApiRequest.RequestParams p) { }
            public void onSuccess(java.util.List<app.account.CatalogContent> r, boolean found, app.api.BaseApiRequest.RequestParams p) { got.addAll(r); }
            public void onError(com.android.volley.VolleyError e, app.api.BaseApiRequest.RequestParams p) { throw new AssertionError("content " + id, e); }
        }, params));
        for (int i = 0; i < 200 && got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return got.isEmpty() ? null : got.get(0);
    }

    /** The device's network: Wi-Fi, or cellular data. */
    public static void network(boolean wifi) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                wifi ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** The device's compositor: each SurfaceView on screen gets its surface (surfaceCreated/Changed), then the app runs. */
    public Activity surfaces(long followMs) throws Exception {
        List<View> all = new ArrayList<>();
        collect(current.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof android.view.SurfaceView) {
                org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder();
                for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                    cb.surfaceCreated(holder);
                    cb.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1));
                }
            }
        }
        return follow(followMs);
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A single tap in the middle of the screen, as a finger would give it; the app runs for as long as a tap takes to be confirmed. */
    public Activity tap() throws Exception {
        View content = current.findViewById(android.R.id.content);
        float x = content.getWidth() / 2f, y = content.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        current.getWindow().getDecorView().dispatchTouchEvent(down);
        current.getWindow().getDecorView().dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return current;
    }

    /**
     * Opens a link as Android does: a VIEW intent from a browser, resolved through the manifest's intent filters, into
     * the running app (not its task's root) or, with no app running, into a new task; then follows what it starts.
     */
    public Activity openLink(String uri) throws Exception {
        boolean cold = current == null;
        if (cold) {
            installPlayServices();
            if (Boolean.getBoolean("start.log")) {
                org.robolectric.shadows.ShadowLog.stream = System.out;
                System.setProperty("backend.log", "true");
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no activity of the manifest takes " + uri);
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        if (!cold && !current.isFinishing()) {
            controller.pause().stop();
            backStack.push(controller);
        }
        controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setIsTaskRoot(cold);
        if (cold) {
            // an activity that finishes in onCreate (a trampoline) is neither started nor resumed, but destroyed
            current = controller.create().get();
            if (current.isFinishing()) {
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
            }
        } else {
            current = controller.setup().get();
        }
        return follow(20000);
    }

    /**
     * An intent with CLEAR_TOP or SINGLE_TOP for an activity already in the task reaches that instance through
     * onNewIntent, as Android delivers it; with CLEAR_TOP the activities above it are finished.
     */
    private boolean deliverToExisting(Intent intent) {
        int flags = intent.getFlags();
        if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) == 0 || controller == null) {
            return false;
        }
        String name = intent.getComponent().getClassName();
        if (!current.isFinishing() && current.getClass().getName().equals(name)) {
            controller.newIntent(intent);
            return true;
        }
        ActivityController<? extends Activity> target = null;
        for (ActivityController<? extends Activity> c : backStack) {
            if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) {
                target = c;
                break;
            }
        }
        if (target == null || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return false;
        }
        if (current.isFinishing()) {
            controller.pause().stop().destroy();
        } else {
            current.finish();
            controller.pause().stop().destroy();
        }
        while (backStack.peek() != target) {
            ActivityController<? extends Activity> above = backStack.pop();
            above.get().finish();
            above.destroy();
        }
        controller = backStack.pop();
        current = controller.get();
        controller.newIntent(intent);
        controller.restart().resume();
        return true;
    }

    /** Clicks the item at that position of the list or grid (AdapterView or RecyclerView) with the given id name, and follows what it starts. */
    public Activity clickItem(String idName, int position) throws Exception {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View list = current.findViewById(id);
        if (list instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) list;
            View item = av.getAdapter().getView(position, null, av);
            av.performItemClick(item, position, av.getAdapter().getItemId(position));
        } else if (list instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) list;
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            throw new AssertionError("no list " + idName + " on screen:\n" + screen());
        }
        return follow(15000);
    }

    /** The dialogs shown over the current screen (dialog fragments, nested ones too): their tags and visible texts. */
    public String dialogs() {
        StringBuilder sb = new StringBuilder();
        for (androidx.fragment.app.DialogFragment d : shownDialogs()) {
            sb.append("dialog: ").append(d.getClass().getName()).append(" ").append(d.getTag()).append('\n');
            texts(d.getDialog().getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private List<androidx.fragment.app.DialogFragment> shownDialogs() {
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

    /** Lets the device's clock run on by the given time (in 100 ms steps, the app's threads keeping up), then follows. */
    public Activity elapse(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            if (shadowOf(app()).peekNextStartedActivity() != null || current.isFinishing()) {
                follow(3000);
            }
        }
        return follow(3000);
    }

    /** The device's Play Store with its in-app billing service, which the app's billing check asks for. */
    public static void installPlayStore() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.android.vending";
        info.versionName = "device";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(info);
        android.content.ComponentName service = new android.content.ComponentName(info.packageName, "com.android.vending.billing.InAppBillingService");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForService(service,
                    new android.content.IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // the advertising-id service, which an analytics library binds once a store is present, is not on this device
        shadowOf(app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** Clicks the last visible view with the given id name (e.g. the last card of a list), or its nearest ancestor that listens for clicks, and follows what it starts. */
    public Activity clickLast(String idName) throws Exception {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        List<View> found = new ArrayList<>();
        withId(current.getWindow().getDecorView(), id, found);
        if (found.isEmpty()) {
            throw new AssertionError("no view " + idName + " on screen:\n" + screen());
        }
        View v = found.get(found.size() - 1);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        return follow(15000);
    }

    private static void withId(View v, int id, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                withId(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    /** The program's running services: one instance each for the whole run, whichever driver started it. */
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();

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

    /** The last intent the current activity started for a result (e.g. a system chooser the driver cannot show), or null. */
    public Intent askedForResult() {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(current).peekNextStartedActivityForResult();
        return asked == null ? null : asked.intent;
    }

    /** Answers that last intent as the app the user picked would (result code and data), and follows what comes next. */
    public Activity answer(int resultCode, Intent data) throws Exception {
        shadowOf(current).receiveResult(askedForResult(), resultCode, data);
        return follow(15000);
    }

    /** A device app that handles the intent action (e.g. a camera for MediaStore.ACTION_IMAGE_CAPTURE). */
    public static void installAppFor(String packageName, String action) {
        android.content.ComponentName activity = new android.content.ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        try {
            android.content.IntentFilter filter = new android.content.IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs out through the app as a user does: the landing's consent answered, More, "Log out". */
    public Activity logOut() throws Exception {
        if (screen().contains("GdprConsentFragment")) {
            click("Ok");
        }
        click("More");
        return clickItem("Log out");
    }

    /** The app's own Firebase measurement service, bound when the app's measurement client asks for it, with the
     *  permissions it runs under and its verbose log (tags FA, FA-SVC) on. */
    public static void measureLocally() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        org.robolectric.shadows.ShadowLog.setLoggable("FA", android.util.Log.VERBOSE);
        org.robolectric.shadows.ShadowLog.setLoggable("FA-SVC", android.util.Log.VERBOSE);
        Intent bind = new Intent("com.google.android.gms.measurement.START");
        android.os.IBinder binder = Robolectric.buildService(com.google.android.gms.measurement.AppMeasurementService.class, bind).create().get().onBind(bind);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app(), com.google.android.gms.measurement.AppMeasurementService.class), binder);
    }

    /** A long press on the visible view that shows the text (its first long-clickable holder), as a person would, and follows what it starts. */
    public Activity longClick(String text) throws Exception {
        View v = find(current.getWindow().getDecorView(), text);
        while (v != null && !v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        if (v == null || !v.isLongClickable()) {
            throw new AssertionError("no long-clickable \"" + text + "\" on screen:\n" + screen());
        }
        v.performLongClick();
        return follow(15000);
    }

    /** The app's task as the launcher started it (the task list the app asks ActivityManager for), so the app can start screens into it. */
    public static void launcherTask() {
        android.app.ActivityManager am = (android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.AppTask task = org.robolectric.shadows.ShadowAppTask.newInstance();
        android.app.ActivityManager.RecentTaskInfo info = new android.app.ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ((org.robolectric.shadows.ShadowAppTask) org.robolectric.shadow.api.Shadow.extract(task)).setTaskInfo(info);
        shadowOf(am).setAppTasks(java.util.Collections.singletonList(task));
    }

    /** Clicks the view with the given id name (e.g. an icon button without text) in the topmost shown dialog that has it, and follows what it starts. */
    public Activity clickInDialogId(String idName) throws Exception {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        return clickInDialog(w -> {
            View v = w.findViewById(id);
            return v != null && v.isShown() ? v : null;
        }, idName);
    }

    /** From the start, signed in on the home tab (as onLanding), then the More tab. */
    public Activity onMore(String email, String password) throws Exception {
        onLanding(email, password);
        return click("More");
    }
}
