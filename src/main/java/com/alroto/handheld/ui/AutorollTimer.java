/*
 * Drives AutorollFragment's countdown by reading and writing its public fields directly. Each tick
 * stores the remaining time in fragment.counter, shows the whole seconds left in the mode title
 * and advances the spool-up card's progress bar. On finish it picks content, reports it with false
 * as the last argument and dismisses the fragment. Both callbacks return early once the fragment
 * is no longer alive.
 */
package com.alroto.handheld.ui;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.view.SpoolUpCardView;

import app.account.CatalogContent;

import java.util.Objects;

public class AutorollTimer extends CountDownTimer {

    public final AutorollFragment fragment;

    public AutorollTimer(AutorollFragment f, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        fragment = f;
    }

    @Override
    public void onFinish() {
        // A finish that arrives after the fragment is gone is ignored.
        if (!AppUtils.isFragmentAlive(fragment)) {
            return;
        }
        // SPOOLUP_MODE and DEFAULT_MODE take the spool-up target, or the first item when there is
        // none. Other modes take the last non-null item with previews. An empty list leaves this
        // null, and null is what gets reported.
        CatalogContent selectedContent = null;
        if (!fragment.contents.isEmpty()) {
            if (fragment.mode == AutorollFragment.SPOOLUP_MODE || fragment.mode == AutorollFragment.DEFAULT_MODE) {
                selectedContent = fragment.contents.get(fragment.spoolUpIndex > -1 ? fragment.spoolUpIndex : 0);
            }
            else {
                // the last item that has previews wins
                for(final CatalogContent content: fragment.contents) {
                    if (content != null && !content.getPreviews().isEmpty()) {
                        selectedContent = content;
                    }
                }
            }
            Objects.toString(selectedContent);
        }

        fragment.listener.onContentSelected(selectedContent, fragment.mode, false);
        fragment.stopped = true;
        fragment.dismissDeferred();
    }

    @Override
    public void onTick(long millisUntilFinished) {

        if (!AppUtils.isFragmentAlive(fragment)) {
            return;
        }

        // Storing the remaining time lets a save and restore resume from here.
        fragment.counter = (int) millisUntilFinished;
        if (fragment.isSpoolUpMode() && fragment.spoolUpIndex != -1) {
            // Integer division truncates the seconds, so 9300 ms shows as 9.
            fragment.modeTitle.setText(fragment.getString(R.string.we_think_youll_enjoy) + fragment.getString(R.string.up_next_in) + " " + (millisUntilFinished/1000) + " " + fragment.getString(R.string.seconds_ellipses), TextView.BufferType.NORMAL);
        }
        else  {
            fragment.modeTitle.setText(fragment.getString(R.string.coming_up_in) + " " + (millisUntilFinished/1000) + " " + fragment.getString(R.string.seconds_ellipses), TextView.BufferType.NORMAL);
        }

        // With no target, spoolUpIndex is -1, getChildAt returns null, and no bar moves. Adding
        // 100 per tick matches the 100 ms interval.
        if (fragment.cardContainer.getChildAt(fragment.spoolUpIndex) != null) {
            SpoolUpCardView spoolUpCardView = (SpoolUpCardView) fragment.cardContainer.getChildAt(fragment.spoolUpIndex);
            spoolUpCardView.getProgressBar().setProgress(spoolUpCardView.getProgressBar().getProgress() + 100);
        }

    }
}
