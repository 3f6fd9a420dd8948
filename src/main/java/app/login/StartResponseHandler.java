/*
 * Callback that Leanplum calls once its start request ends; it holds the context given at creation
 * and does not act on the success flag.
 */
package app.login;

import android.content.Context;

import com.leanplum.callbacks.StartCallback;

import java.util.Objects;

/**
 * Receives the outcome of Leanplum's start.
 */
public class StartResponseHandler extends StartCallback {
    public final Context context;

    public StartResponseHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(boolean success) {
        Objects.toString(context);
    }
}
