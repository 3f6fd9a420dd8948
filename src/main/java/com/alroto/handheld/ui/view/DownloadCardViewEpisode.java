/*
 * Episode variant of the download card that changes only the inflated layout; the parent's init
 * calls layoutId, so all status logic and listeners are inherited.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lionsgate.norvefen.R;

public class DownloadCardViewEpisode extends DownloadCardView {
    public DownloadCardViewEpisode(Context context) {
        super(context);
    }

    public DownloadCardViewEpisode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadCardViewEpisode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int layoutId() {
        return R.layout.card_view_episode_download;
    }
}
