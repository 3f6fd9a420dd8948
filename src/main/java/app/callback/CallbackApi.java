/*
 * Exposes a token, an asynchronous String Task, and listener registration.
 */
package app.callback;

import com.google.android.gms.tasks.Task;

public interface CallbackApi {

    String getToken();
    Task<String> getResult();

    void addListener(Listener listener);

    interface Listener {
    }
}
