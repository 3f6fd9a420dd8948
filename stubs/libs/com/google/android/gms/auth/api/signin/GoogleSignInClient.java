// Stand-in for play-services-auth's GoogleSignInClient (play-services-auth is not served). There is no Google sign-in service: only a still valid saved account signs in silently, and the sign-in screen intent names no implementation.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    public GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** Intent for the sign-in screen; no implementation is available. */
    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.NO_IMPL");
        intent.setPackage(context.getPackageName());
        intent.putExtra("config", options);
        return intent;
    }

    /** Reuses a saved, unexpired sign-in made with compatible options; otherwise SIGN_IN_REQUIRED. */
    public Task<GoogleSignInAccount> silentSignIn() {
        Storage storage = Storage.getInstance(context);
        GoogleSignInOptions saved = storage.getSavedDefaultGoogleSignInOptions();
        GoogleSignInAccount account = storage.getSavedDefaultGoogleSignInAccount();
        if (saved != null && account != null && !account.isExpired()
                && (saved.getAccount() == null ? options.getAccount() == null : saved.getAccount().equals(options.getAccount()))
                && !options.isServerAuthCodeRequested()
                && (!options.isIdTokenRequested() || (saved.isIdTokenRequested()
                        && java.util.Objects.equals(options.getServerClientId(), saved.getServerClientId())))
                && new HashSet<Scope>(saved.getScopes()).containsAll(new HashSet<Scope>(options.getScopes()))) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        Storage.getInstance(context).clear();
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        Storage.getInstance(context).clear();
        return Tasks.forResult(null);
    }
}
