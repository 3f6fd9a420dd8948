package app.callback;

import config.ConfigResult;

/**
 * Gives a token and a string config result, and registers listeners.
 */
public interface CallbackApi {

    String getToken();
    ConfigResult<String> getResult();

    void addListener(Listener listener);

    /**
     * Declares no methods.
     */
    interface Listener {
    }
}
