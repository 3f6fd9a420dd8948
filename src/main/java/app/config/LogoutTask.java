/*
 * Stops playback with reason LOGOUT. AuthCallback.logout posts the shared instance to the main
 * thread.
 */
package app.config;

import player.BasePlayer;

public final class LogoutTask implements Runnable {
	public static final LogoutTask INSTANCE = new LogoutTask();

	@Override
	public final void run() {
		BasePlayer.getInstance().stopWithReason("LOGOUT");
	}
}
