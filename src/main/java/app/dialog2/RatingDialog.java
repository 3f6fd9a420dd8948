/*
 * Shows the content just watched, with its art and a star bar, and turns the chosen star count
 * into a follow-up confirm dialog. onCreateView reads the content from the arguments, sizes the
 * art to 16:9 across the window, and wires one click listener for submit, close and the checkbox.
 * The star bar keeps rating current. On submit, a tagged ConfirmDialog is shown; confirmCallback,
 * handed out by provideListener, later reads that tag to choose the app store or contact us.
 */
package app.dialog2;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.account.CatalogContent;
import app.dialog.BaseMessageDialog;
import app.dialog.DelayedClickListener;
import app.filterdrawer.CardImageSizing;
import app.filterdrawer.UiHelpers;
import app.norvefen.catalog.ContentType;
import app.update.AppPrefs;
import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.ContentDetailActivity;

/**
 * Asks the user to rate the watched content; a rating of 3 or more offers the app store, a lower one offers feedback.
 */
public class RatingDialog extends BaseMessageDialog<RatingDialog, RatingDialog.RatingDialogListener>
        implements BaseMessageDialog.ListenerProvider, RatingBar.OnRatingBarChangeListener {

    /**
     * CONTENT_KEY is the argument key for the CatalogContent; built from the simple class name, it
     * reads "RatingDialog.Content".
     */
    public static final String TAG = RatingDialog.class.getSimpleName();
    public static final String CONTENT_KEY = TAG + ".Content";

    public Activity activity;
    public CheckBox doNotShowCheckBox;

    public CatalogContent content;

    /**
     * Holds whole stars. It resets to 0 each time the view is created, so submitting without
     * touching the bar takes the lower branch.
     */
    public int rating;

    public interface RatingDialogListener extends DismissListener<RatingDialog> {

    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.rating_main_dialog, null);
    }

    /**
     * Wrapped in DelayedClickListener; the three clickable views share it and are told apart by
     * id.
     */
    public View.OnClickListener clickListener = new DelayedClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rating_checkbox_do_not_show:
                    String.valueOf(doNotShowCheckBox.isChecked());
                    // Stores the checkbox state on every click, so unchecking the box clears the
                    // preference again.
                    AppPrefs.putBool(activity, null, "com.lg.ratings.do.not.show", doNotShowCheckBox.isChecked());
                    break;
                case R.id.rating_submit_button:
                    // The tag is what confirmCallback checks later: "dlgGoToGoogle" for 3 stars or
                    // more, "dlgRatingHelpUs" below that.
                    if (rating >= 3) {
                        ConfirmDialog.show(getActivity(), getString(R.string.care_to_share), getString(R.string.thanks_it_looks_like_the_hard_work_paid_off), getString(R.string.rate_now),
                                getString(R.string.cancel), "dlgGoToGoogle");
                    } else {
                        ConfirmDialog.show(getActivity(), getString(R.string.help_us_do_better), getString(R.string.our_goal_is_a_fantastic_brand_experience_what_can_do_to_achieve_that, getString(R.string.app_name)), getString(R.string.submit_feedback),
                                getString(R.string.cancel), "dlgRatingHelpUs");
                    }
                    break;
                case R.id.rating_close_btn:
                    dismiss();
                    break;
            }
        }
    });

    /**
     * Confirming closes the confirm dialog and this one before acting on the tag, which is matched
     * ignoring case. Any tag other than the store tag opens contact us, and only when the host is
     * a ContentDetailActivity.
     */
    public ConfirmDialog.ConfirmListener confirmCallback = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm(ConfirmDialog d) {
            dismissPending = true;
            d.dismiss();
            dismiss();
            if ("dlgGoToGoogle".equalsIgnoreCase(d.getTag())) {
                AppUtils.openAppStore(getActivity(), 0);
            } else {
                if (getActivity() instanceof ContentDetailActivity) {
                    UiHelpers.openContactUs(getContext());
                }
            }
        }

        @Override
        public void onDismissed(ConfirmDialog d) {
            d.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();

        final ImageView imageForContentPlay = rootView.findViewById(R.id.rating_play_content);
        final TextView contentTitleTextView = rootView.findViewById(R.id.rating_play_content_title);
        final ImageView close = rootView.findViewById(R.id.rating_close_btn);
        final View submitRate = rootView.findViewById(R.id.rating_submit_button);
        doNotShowCheckBox = rootView.findViewById(R.id.rating_checkbox_do_not_show);
        final RatingBar rateBar = rootView.findViewById(R.id.rating_bar);
        // In the bar's layer drawable, layer 0 is the star background and layer 2 the filled
        // progress, tinted separately.
        final LayerDrawable stars = (LayerDrawable)rateBar.getProgressDrawable();
        stars.getDrawable(2).setTint(ContextCompat.getColor(getContext(), R.color.color06));
        stars.getDrawable(0).setTint(ContextCompat.getColor(getContext(),  R.color.color03));
        submitRate.setOnClickListener(clickListener);
        doNotShowCheckBox.setOnClickListener(clickListener);
        close.setOnClickListener(clickListener);

        rateBar.setOnRatingBarChangeListener(this);

        rating = 0;

        content = getArguments().getParcelable(CONTENT_KEY);

        // The art width is the window width minus both margins on each side. A 1080 px window with
        // margins of 40 and 16 gives 1080 - 2*56 = 968 px, and the height follows 16:9.
        int scrWidth = AppUtils.getWindowSize(activity).x;
        int heightWidth = getResources().getDimensionPixelSize(R.dimen.rating_margin) + getResources().getDimensionPixelSize(R.dimen.rating_image_margin);
        int imageWidth = scrWidth - (heightWidth << 1);
        ViewGroup.LayoutParams params = imageForContentPlay.getLayoutParams();
        params.height = ImageHelper.AspectRatio.Landscape_16_9.heightForWidth(imageWidth);
        params.width = imageWidth;

        imageForContentPlay.setLayoutParams(params);

        ImageHelper.loadImage(Glide.with(this), ImageHelper.getImageUrl(content, ImageHelper.getInstance().getTargetSize(CardImageSizing.CardImageType.Background, getResources(), -1), CardImageSizing.CardImageType.Background, getResources())).into(imageForContentPlay);
        if (content != null) {
            // Movies name the content itself; any other type names its top content, and the title
            // stays unset when there is none.
            if (content.contentType == ContentType.Movie ) {
                contentTitleTextView.setText(String.format(getString(R.string.love_content), content.title));
            } else {
                CatalogContent topItem = content.getTopContent();
                if (topItem != null) {
                    contentTitleTextView.setText(String.format(getString(R.string.loving_content), topItem.title));
                }
            }
        }

        return rootView;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rate, boolean fromUser) {
        // The cast truncates, so 2.5 stars count as 2.
        rating = (int)rate;
    }

    @Override
    public DismissListener<?> provideListener(BaseMessageDialog d) {
        if (d instanceof ConfirmDialog) {
            return confirmCallback;
        }
        return null;
    }

    @Override
    public int getBackgroundRes() {
        return R.color.color01_80;
    }

}
