package login;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.SpoolUpActivity;

import app.filterdrawer.CardImageSizing;

/**
 * Layout listener of the spool-up background when there is a single item: once the background
 * has its size, the item's spool-up image is loaded into it at that height (one time).
 */
public final class SingleItemLayoutListener implements View.OnLayoutChangeListener {
    public final SpoolUpActivity activity;

    public SingleItemLayoutListener(SpoolUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom - top <= 0 || activity.items == null || activity.items.isEmpty() || activity.isFinishing()) {
            return;
        }
        v.removeOnLayoutChangeListener(this);
        String url = ImageHelper.getImageUrl(activity.items.get(0), bottom - top,
                CardImageSizing.CardImageType.Player_Spoolup, activity.getResources());
        ImageHelper.loadImage(Glide.with(activity), url).into((ImageView) v);
    }
}
