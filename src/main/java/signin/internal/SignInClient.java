/*
 * Drives the sign-in step of a connection, holding the context, a Handler, client settings and the
 * scopes read from them. Once connected, it sends a sign-in request for the configured account, or
 * for a default-named one. If sending throws RemoteException, it posts a kind 0 DispatchTask with
 * a failed response to the handler, so that failure follows the same path as a real response.
 * Other connection events either report a failed outcome to the callbacks or disconnect the
 * session.
 */
package signin.internal;

import accounts.AccountStore;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import auth.SignInBuilders;
import auth.SignInSession;
import auth.SignInSettings;

import base.AccountRequest;
import base.ClientConfig;
import base.RemoteClient;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import connection.ConnectionOutcome;

import java.util.Objects;
import java.util.Set;

import login.LoginCallbacks;
import login.LoginClient;
import login.LoginRequest;
import login.LoginService;
import login.SignInResponse;

public final class SignInClient extends LoginCallbacks
        implements com.google.android.gms.common.api.c_2.a_2,
        com.google.android.gms.common.api.c_2.b_2 {
    /**
     * Taken from SignInBuilders.DEFAULT in the static initializer and copied into each instance's
     * signInApiBuilder.
     */
    public static final com.google.android.gms.common.api.a_2.a_3<? extends SignInSession, SignInSettings> DEFAULT_BUILDER;

    public final Context context;

    public final Handler handler;

    public final ClientConfig clientSettings;

    /**
     * client and callbacks are not set by the constructor and must be assigned before any
     * overridden method runs, since each of those methods dereferences one of them.
     */
    public SignInSession client;
    public SignInCallbacks callbacks;
    public final Set<Scope> scopes;
    public final com.google.android.gms.common.api.a_2.a_3<? extends SignInSession, SignInSettings> signInApiBuilder;

    @Override
    public final void f(ConnectionOutcome outcome) {
        ((ClientConnection) this.callbacks).onSignInFailed(outcome);
    }

    @Override
    public final void t(int cause) {
        ((RemoteClient) this.client).disconnect();
    }

    @Override
    public final void x(Bundle bundle) {
        LoginClient loginClient = (LoginClient) this.client;
        Objects.requireNonNull(loginClient);

        try {
            Account account = loginClient.config.account;
            // With no configured account, an account named <<default account>> of type com.google
            // is used.
            if (account == null) {
                account = new Account("<<default account>>", "com.google");
            }

            GoogleSignInAccount signInAccount = null;
            // Only for that default name is the account saved in AccountStore for the session's
            // context attached to the request; otherwise it stays null.
            if ("<<default account>>".equals(account.name)) {
                signInAccount = AccountStore.forContext(loginClient.context).savedAccount();
            }

            Integer sessionId = loginClient.sessionId;
            // sessionId must already be set on the session; null fails fast here.
            Objects.requireNonNull(sessionId, "null reference");
            int sessionValue = sessionId;
            AccountRequest request = new AccountRequest(account, sessionValue, signInAccount);
            LoginService service = (LoginService) loginClient.getService();
            // The account request is wrapped with code 1 and sent with this object passed
            // alongside it.
            LoginRequest loginRequest = new LoginRequest(1, request);
            service.signIn(loginRequest, this);
        } catch (RemoteException e) {
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                // A failed send becomes a response with outcome code 8, posted to the handler as a
                // kind 0 DispatchTask. That path reports the failure to the callbacks and
                // disconnects.
                ConnectionOutcome outcome = new ConnectionOutcome(8, null);
                SignInResponse response = new SignInResponse(1, outcome, null);
                Object target = this.handler;
                Runnable task = new DispatchTask(this, response, 0);
                ((Handler) target).post(task);
            } catch (RemoteException ignored) {
            }

        }
    }

    public SignInClient(Context context, Handler handler, ClientConfig clientSettings) {
        this.context = context;
        this.handler = handler;
        this.clientSettings = clientSettings;
        // Scopes are read once from the settings at construction.
        scopes = clientSettings.scopes;
        signInApiBuilder = DEFAULT_BUILDER;
    }

    static {
        DEFAULT_BUILDER = SignInBuilders.DEFAULT;
    }
}
