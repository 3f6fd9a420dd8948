package callbacks;

import androidx.lifecycle.Observer;

import app.config.ContentState;

/**
 * Shrinker lambda: hands an observer a result with the given status and no state, for example 3
 * (failed) when a refresh cannot start because nobody is signed in.
 */
public final class CallbackTask implements Runnable {
    public final Observer observer;
    public final int status;

    public CallbackTask(Observer observer, int status) {
        this.observer = observer;
        this.status = status;
    }

    @Override
    public void run() {
        observer.onChanged(new ContentState.Result(null, status, null, false));
    }
}
