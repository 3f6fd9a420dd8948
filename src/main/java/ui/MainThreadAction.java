package ui;

import android.widget.Toast;

import app.api.BaseApiRequest;

/**
 * A small action that a request posts to the main thread; kind selects what it does.
 * Kind 4: reports a finished debug delete with its HTTP status.
 */
public final class MainThreadAction implements Runnable {
    public final Object host;
    public final int kind;

    public MainThreadAction(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4: {
                BaseApiRequest<?> request = (BaseApiRequest<?>) host;
                Toast.makeText(request.appContext, "Delete " + request.params + " => " + request.statusCode, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
        }
    }
}
