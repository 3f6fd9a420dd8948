package events;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/**
 * Shrinker lambda: attaches an observer to a LiveData without a lifecycle (kind 5). Posted to the
 * main thread, where observeForever must run. A content state's observer hears the results that come after it.
 */
public final class ObserveTask implements Runnable {
    public final LiveData liveData;
    public final Observer observer;
    public final int kind;

    public ObserveTask(LiveData liveData, Observer observer, int kind) {
        this.liveData = liveData;
        this.observer = observer;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (liveData instanceof app.config.ContentState) {
            ((app.config.ContentState) liveData).addObserver(observer);
        } else {
            liveData.observeForever(observer);
        }
    }
}
