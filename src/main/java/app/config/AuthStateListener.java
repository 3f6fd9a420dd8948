/*
 * Observes a token-refresh result. Once the result has loaded or failed, it refreshes cast info
 * and removes itself from the state that sent the result; other results are ignored.
 */
package app.config;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import java.util.Objects;

import player.CastManager;

/**
 * Wait for auth state refresh to complete
 */
public class AuthStateListener implements Observer {
	public AuthStateListener(AuthManager me) {
	}

	@Override
	public void onChanged(Object object) {
		ContentState.Result result = (ContentState.Result) object;
		AuthManager current = AuthManager.instance;
		Objects.toString(result);
		VolleyError error = result.error;
		if (result.isLoaded()) {
			CastManager.refreshCastInfo();
			result.state.removeObserver(AuthStateListener.this);
		} else if (result.isFailed()) {
			CastManager.refreshCastInfo();
			result.state.removeObserver(AuthStateListener.this);
		}
	}
}
