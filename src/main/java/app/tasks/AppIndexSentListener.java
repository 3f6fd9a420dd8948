package app.tasks;

import app.config2.f0_2;

import app.functions.a0;
import app.functions.g0_2;
import app.functions.i0_2;

/**
 * A shared instance with no state that logs once an app index request has been sent.
 */
public final class AppIndexSentListener implements a0.b_2 {
    public static final AppIndexSentListener instance = new AppIndexSentListener();

    @Override
    public void b(g0_2 it) {
        r1.a_2.e(it, "it");
        f0_2.e.b(i0_2.APP_EVENTS, AppIndexer.getTag(), "App index sent to FB!");
    }
}
