/*
 * Player overlay toolbar with four optional controls: an add-to-playlist button, a previewing
 * label, a skip button and an info button. A Builder finds the toolbar in the activity, attaches
 * the listener and lifecycle owner, and hides it. The caller then sets the public flags and calls
 * build(), which shows or hides each control and wires its click handler. showOverlay hides the
 * toolbar and schedules a task that applies a visibility after a delay. fadeRunnable fades out the
 * playlist button and the label.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.login.CloseClick;

import app.norvefen.catalog.ContentType;

import app.dialog2.MenuActionListener;
import app.dialog2.SettingsActionListener;

import app.update.PausableExecutor;

import player.PlayerTaskRunnable;

import anim.AppRegistry;

/**
 * The player overlay toolbar
 */

public class PlayerToolbar extends LinearLayout {

	/**
	 * Callback interface used to execute various toolbar actions
	 */
	public interface ToolbarListener {

	}


	/**
	 * Initializes the toolbar with a specific configuration
	 */
	public static class Builder {
		/**
		 * The flags default to every optional control hidden. Set them before build(), which reads
		 * each one once.
		 */
		public String previewText = null;
		public boolean showAddPlaylist = false;
		public boolean showSkip = false;
		public ContentType infoType = null;

		public PlayerToolbar toolbar;
		public Activity activity;

		/**
		 * Constructor
		 */
		public Builder(LifecycleOwner owner, Activity activity, ToolbarListener listener) {
			this.activity = activity;
			// The activity layout must contain a PlayerToolbar with this id. The toolbar stays
			// hidden after construction, because build() changes only its child views, not its own
			// visibility.
			toolbar = (PlayerToolbar)activity.findViewById(R.id.player_toolbar);
			toolbar.setListener(listener);
			toolbar.setOwner(owner);
			toolbar.setVisibility(GONE);
		}
		/**
		 * Builds the toolbar given the current configuration
		 *
		 * @return the toolbar
		 */
		public PlayerToolbar build() {
			// The label appears only for non-empty preview text, formatted into the previewing
			// string; null or empty text hides it.
			if (!TextUtils.isEmpty(previewText)) {
				String format = activity.getString(R.string.previewing_preroll);
				toolbar.previewingText.setText(String.format(format, previewText));
				toolbar.previewingText.setVisibility(View.VISIBLE);
			}
			else {
				toolbar.previewingText.setVisibility(View.GONE);
			}

			// Each shown control gets a new click handler made from this builder and a fixed
			// numeric code. A hidden control keeps whatever handler it had before.
			if (showAddPlaylist) {
				toolbar.addPlaylistButton.setAlpha(1);
				Drawable d = activity.getResources().getDrawable(R.drawable.player_toolbar_add_playlist_icon);
				toolbar.addPlaylistButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

				toolbar.addPlaylistButton.setOnClickListener(new MenuActionListener(this, 5));

				toolbar.addPlaylistButton.setVisibility(View.VISIBLE);
			}
			else {
				toolbar.addPlaylistButton.setVisibility(View.GONE);
			}

			if (showSkip) {
				toolbar.skipButton.setOnClickListener(new CloseClick(this, 7));
				toolbar.skipButton.setVisibility(View.VISIBLE);
			}
			else {
				toolbar.skipButton.setVisibility(View.GONE);
			}
			if (infoType != null) {
				toolbar.parentInfoButton.setOnClickListener(new SettingsActionListener(this, 4));
				toolbar.parentInfoButton.setVisibility(View.VISIBLE);
				// Only movies relabel the button as info; other content types keep the layout's
				// text.
				if (infoType == ContentType.Movie) {
					toolbar.parentInfoButton.setText(R.string.info);
				}

			}
			else {
				toolbar.parentInfoButton.setVisibility(View.GONE);
			}
			return toolbar;

		}

	}

	public ToolbarListener listener;
	public LifecycleOwner owner;
	public Button addPlaylistButton;
	public TextView previewingText;
	public Button skipButton;
	public Button parentInfoButton;

	/**
	 * Fades only the playlist button and the previewing label, not the skip or info buttons.
	 */
	public Runnable fadeRunnable = new Runnable() {
		@Override
		public void run() {
			fadeOut(PlayerToolbar.this, addPlaylistButton);
			fadeOut(PlayerToolbar.this, previewingText);
		}
	};


	public PlayerToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.player_toolbar, this);

		addPlaylistButton = (Button)findViewById(R.id.add_playlist_button);
		previewingText = (TextView)findViewById(R.id.previewing_text);
		skipButton = (Button)findViewById(R.id.skip_button);
		parentInfoButton = (Button)findViewById(R.id.parent_info_button);
	}

	public static void fadeOut(final PlayerToolbar playerToolbar, final View view) {
		// Animates opacity from 1 to 0 over 500 ms. The AppRegistry animation listener receives
		// both the toolbar and the faded view.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500);
		anim.setAnimationListener(new AppRegistry(playerToolbar, view));
		view.startAnimation(anim);
	}


	public void setListener(ToolbarListener listener) {
		this.listener = listener;
	}

	public void setOwner(LifecycleOwner owner) {
		this.owner = owner;
	}


	public void showOverlay(int hideDelayInSeconds, int visibility) {
		// The toolbar is hidden at once. The requested visibility is applied only when the
		// scheduled task runs after hideDelayInSeconds.
		setVisibility(GONE);

		PlayerTaskRunnable runVisibility = new PlayerTaskRunnable(this, visibility, 1);

		// the hosting fragment or activity may supply an executor to run the task on
		PausableExecutor.PausableExecutorOwner onOff = null;
		// The fragment is checked before the activity, so a fragment's executor wins when both
		// supply one.
		Fragment fragment = AppUtils.findFragmentForView(this);
		if (fragment instanceof PausableExecutor.PausableExecutorOwner) {
			onOff = (PausableExecutor.PausableExecutorOwner)fragment;
		}
		else {
			FragmentActivity fragmentActivity = AppUtils.getHostFromView(this);
			if (fragmentActivity instanceof PausableExecutor.PausableExecutorOwner) {
				onOff = (PausableExecutor.PausableExecutorOwner)fragmentActivity;
			}
		}

		if (onOff != null) {
			PausableExecutor runner = onOff.getExecutor();
			runner.dispatch(runVisibility, runner.owner, true, hideDelayInSeconds);
		}
		else {
			// With no executor owner, the same task is posted to the main thread with the same
			// delay.
			AppUtils.runOnMainThreadDelayed(runVisibility, hideDelayInSeconds, false);
		}
	}
}
