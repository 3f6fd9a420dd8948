package user;

import android.widget.Toast;

import app.config.ContentState;

public final class FailureToast implements Runnable {
    public final ContentState host;
    public final int code;
    public final int subCode;
    public final String detail;

    public FailureToast(ContentState host, int code, int subCode, String detail) {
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
