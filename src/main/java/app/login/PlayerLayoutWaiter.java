/*
 * Defers loading the player's background images for the given content until its loading image has
 * been laid out with a real size.
 */
package app.login;

import android.view.View;

import com.alroto.handheld.AVideoPlayer;

import app.account.CatalogContent;

public class PlayerLayoutWaiter implements View.OnLayoutChangeListener {
    public final AVideoPlayer player;
    public final CatalogContent action;

    public PlayerLayoutWaiter(AVideoPlayer player, CatalogContent action) {
        this.player = player;
        this.action = action;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Both dimensions must be non-zero. Removing the listener first means the images load only
        // on the first such layout pass, not on later resizes.
        if (player.loadingImage.getWidth() != 0 && player.loadingImage.getHeight() != 0) {
            player.loadingImage.removeOnLayoutChangeListener(this);
            player.loadBackgroundImages(action);
        }
    }
}
