package user;

import android.widget.Toast;

import app.api.BaseApiRequest;

/**
 * When run, shows a long toast with the failing request's params, code, subCode and detail.
 * Toast.makeText needs a thread with a Looper, such as the main thread.
 */
public final class FailureToast implements Runnable {
    public final BaseApiRequest<?> host;
    public final int code;
    public final int subCode;
    public final String detail;

    public FailureToast(BaseApiRequest<?> host, int code, int subCode, String detail) {
        this.host = host;
        this.code = code;
        this.subCode = subCode;
        this.detail = detail;
    }

    @Override
    public final void run() {
        Toast.makeText(host.appContext, "Failure Delete " + host.params + " => " + code + "[" + subCode + "] " + detail, Toast.LENGTH_LONG).show();
    }
}
