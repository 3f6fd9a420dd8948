/*
 * Shows a web page in a dialog. show stores the URL in the arguments and displays the dialog;
 * onCreateView reads the URL back and passes it, with the application context, to
 * configureAndLoad, which sets the WebView's cache and file-access options and loads the page.
 * createContentView wires two buttons to click handlers built with this dialog.
 */
package app.dialog2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog.BaseMessageDialog;
import app.login.ProfileClick;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.BaseApplication;

public class WebDialog extends BaseMessageDialog<WebDialog, WebDialog.Listener> {
	public final static int DEFAULT_GRAVITY = 0;

	public interface Listener extends BaseMessageDialog.DismissListener<WebDialog> {
	}


	@SuppressWarnings("deprecation")
	public static void configureAndLoad(@NonNull WebView view, @NonNull Context context, String url) {
		// A null or empty URL returns before any setting changes, so the WebView stays blank.
		if (TextUtils.isEmpty(url))
			return;

		view.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
		view.getSettings().setAllowFileAccess(true);
		view.getSettings().setAppCacheEnabled(true);
		// When offline, cached content is used even if stale and the network is tried only when
		// nothing is cached; when online, the normal cache rules apply. The application context
		// must be a BaseApplication, or this cast throws.
		if (((BaseApplication) context.getApplicationContext()).isOffline()) {
			view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} else {
			view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		view.toString();
		context.toString();
		view.loadUrl(url);

	}

	public static void show(String url, androidx.lifecycle.LifecycleOwner web) {
		WebDialog dialog = BaseMessageDialog.createDialog(WebDialog.class, WebDialog.Listener.class, null, null, R.style.BASE_INFO_DIALOG);
		dialog.getArguments().putString("URL", url);
		BaseMessageDialog.show(dialog, "WEB_DIALOG", web, null);
	}

	/**
	 * content view
	 */
	public View rootView;
	@Override
	public View createContentView(LayoutInflater inflater) {
		rootView = inflater.inflate(R.layout.web_dialog, null, false);
		rootView.findViewById(R.id.dismiss_button).setOnClickListener(new NavClickListener(this, 1));
		rootView.findViewById(R.id.dialog_close).setOnClickListener(new ProfileClick(this, 2));

		return rootView;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();

		WebView web = v.findViewById(R.id.dialog_webview);
		// Missing arguments or a missing URL give null, which configureAndLoad treats as nothing
		// to load.
		String url = args != null ? args.getString("URL") : null;
		configureAndLoad(web, requireContext().getApplicationContext(), url);

		return v;
	}

	@Override
	public int getBackgroundRes() {
		return R.color.base_info_dialog_overlay;
	}

}
