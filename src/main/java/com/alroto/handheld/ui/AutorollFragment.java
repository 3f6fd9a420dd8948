/*
 * Shows a screen of content cards that either counts down to auto-play an item or asks whether the
 * user is still watching, and reports the chosen item to the listener. onCreate reads the content
 * list, the mode and the starting countdown; onViewCreated builds one card per non-null item and
 * may pick a spool-up target; onResume starts an AutorollTimer from counter in auto-play modes.
 * The timer writes counter back on each tick and selects content when it finishes, while a card or
 * button click cancels it. onSaveInstanceState stores counter, and both it and onDestroyView drop
 * the timer so onResume can rebuild it.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.account.CachedModel;
import app.account.RecommenderCarousel;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.analytics.ScreenId;
import app.cards.CardPresenter;
import app.norvefen.catalog.ContentType;
import app.config.AppConfig;
import reporting.ErrorReporter;
import app.dialog.ListenedFragment;
import app.filterdrawer.CardImageSizing;
import app.ui.model.DownloadRow;
import app.update.MetadataBuilder;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.view.SpoolUpCardView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The generic parameters tie the fragment to ContentListener, whose onContentSelected receives the
 * chosen item and the current mode, plus true when a click chose it and false when the timer did.
 */
public class AutorollFragment extends ListenedFragment<AutorollFragment, AutorollFragment.ContentListener> {

    /**
     * Mode values come from the "Mode" argument. DEFAULT_MODE counts as both auto-play and
     * still-watching, SPOOLUP_MODE as auto-play and spool-up, STILL_WATCHING_MODE only as
     * still-watching, and SPOOLUP_MODE_SINGLE_ITEM only as spool-up.
     */
    public static final int DEFAULT_MODE = 0;
    protected static final int STILL_WATCHING_MODE = 1;
    protected static final int SPOOLUP_MODE = 2;
    protected static final int SPOOLUP_MODE_SINGLE_ITEM = 3;

    /**
     * Either the running AutorollTimer or null. Each click listener cancels it before acting.
     */
    public CountDownTimer countDownTimer;
    /**
     * Remaining countdown in milliseconds. -1 means no countdown: onResume starts a timer only when this
     * is 0 or more.
     */
    public int counter = -1;
    /**
     * Stays -1 until onCreate reads the argument. onViewCreated may change SPOOLUP_MODE to
     * SPOOLUP_MODE_SINGLE_ITEM.
     */
    public int mode = -1;

    /**
     * Holds the card views built in onViewCreated. The timer and cancelClickListener look up the
     * spool-up card in it by spoolUpIndex.
     */
    public LinearLayout cardContainer;

    /**
     * Filled from the "lstContent" argument in onCreate. Entries may be null; onViewCreated
     * reports them and skips them.
     */
    public final List<CatalogContent> contents = new ArrayList<>();

    /**
     * Position in contents of the spool-up target, or -1 when there is none. onViewCreated assigns
     * it only while it is still -1, so the first qualifying item wins.
     */
    public int spoolUpIndex = -1;

    public TextView title, modeTitle, singleTitle, singleSubtitle;
    public View seriesDismissButton, playButton, dismissButton;

    public static boolean isAutoPlayMode(int mode) {
        return mode == DEFAULT_MODE || mode == SPOOLUP_MODE;
    }
    public boolean isStillWatching() {
        return isStillWatchingMode(mode);
    }
    public static boolean isStillWatchingMode(int mode) {
        return mode == DEFAULT_MODE || mode == STILL_WATCHING_MODE;
    }
    /**
     * True only for exactly one item that is an episode. In that case the single-item header shows
     * the series name and the episode title.
     */
    public final boolean isSingleEpisode() {
        return contents.size() == 1 && contents.get(0).contentType == ContentType.Episode;
    }
    public boolean isSpoolUpMode() {
        return mode == SPOOLUP_MODE || mode == SPOOLUP_MODE_SINGLE_ITEM;
    }
    public static boolean isSpoolUpMode(int mode) {
        return mode == SPOOLUP_MODE || mode == SPOOLUP_MODE_SINGLE_ITEM;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present. A missing "Mode" reads as 0, which is DEFAULT_MODE.
        final Bundle arguments = getArguments();
        // Clearing first keeps a re-created fragment from appending the list a second time.
        contents.clear();
        final ArrayList<Parcelable> parcelableArrayList = arguments.getParcelableArrayList("lstContent");
        if (null != parcelableArrayList)
            contents.addAll((List) parcelableArrayList);
        mode = arguments.getInt("Mode");
        final int autoRollCountDownStart = AppConfig.getInstance().partnerProperties.getData().getIntAttribute("autoroll_countdown_start", 15);
        // With 15 seconds and no saved state, counter starts at 15000 ms. After a restore it
        // resumes from the saved remaining time, or from -1 if the user had cancelled.
        this.counter = (savedInstanceState != null) ? savedInstanceState.getInt("Counter", autoRollCountDownStart * 1000) : autoRollCountDownStart * 1000;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Objects.toString(contents);
        Objects.toString(listener);
        // The views captured below are later used by onViewCreated, onResume and the timer.
        View v = inflater.inflate(R.layout.autoroll_dialog, container, false);

        modeTitle = (TextView) v.findViewById(R.id.mode_title);
        singleTitle = (TextView) v.findViewById(R.id.single_title);
        singleSubtitle = (TextView) v.findViewById(R.id.single_subtitle);
        title = (TextView) v.findViewById(com.appsflyer.R.id.title);
        cardContainer = (LinearLayout) v.findViewById(R.id.listContent);
        seriesDismissButton = v.findViewById(R.id.series_dismiss);
        playButton = v.findViewById(R.id.btn_play);
        dismissButton = v.findViewById(R.id.dismiss);
        // All three buttons share cardClickListener, which tells the dismiss buttons apart by
        // identity.
        seriesDismissButton.setOnClickListener(cardClickListener);
        playButton.setOnClickListener(cardClickListener);
        dismissButton.setOnClickListener(cardClickListener);
        return v;
    }

    /**
     * Handles taps on cards, on the cards' play buttons and on the layout buttons. Dismiss buttons
     * close the screen without selecting anything. Any other view reports the item tagged on it.
     * When either tag is missing, as on the layout play button, it falls back to the first item.
     */
    public View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancelling first keeps onFinish from also selecting content after the user has
            // chosen.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            if (view == seriesDismissButton || view == dismissButton) {
                dismissDeferred();
                return;
            }
            CatalogContent selectedContent = (CatalogContent) view.getTag(R.id.single_title);
            Integer position = (Integer) view.getTag(R.id.position_indicator);
            if (selectedContent == null || position == null) {
                selectedContent = contents.get(0);
            }
            listener.onContentSelected(selectedContent, mode, true);
            stopped = true;
            dismissDeferred();
        }
    };

    /**
     * Attached only to the cancel buttons of badged cards. It stops the countdown and strips the
     * overlay controls from the spool-up card, but leaves the screen open.
     */
    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            // There is a card to clean up only when onViewCreated found a spool-up target.
            if (spoolUpIndex != -1) {
                SpoolUpCardView spoolUpCardView = (SpoolUpCardView) cardContainer.getChildAt(spoolUpIndex);
                spoolUpCardView.getCancelButton().setVisibility(View.GONE);
                spoolUpCardView.getProgressBar().setVisibility(View.GONE);
                spoolUpCardView.getPlayButton().setVisibility(View.GONE);
                spoolUpCardView.getGradientOverlay().setVisibility(View.GONE);
            }

            modeTitle.setText(getString(R.string.we_think_youll_enjoy), TextView.BufferType.NORMAL);
            // With -1 saved and restored, onResume will not start the countdown again.
            counter = -1;
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the timer keeps ticks from touching the views. onResume builds a new one from the
        // remaining counter.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * The screen-view event goes out as spool_up or autoroll, depending on the mode.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isSpoolUpMode()) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.spool_up);

            //Send to GA
            GoogleAnalytics.getInstance().sendScreenViewEvent(ScreenId.spool_up, false);
        }
        else {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.autoroll);

            //Send to GA
            GoogleAnalytics.getInstance().sendScreenViewEvent(ScreenId.autoroll, false);
        }

        // Resumes the countdown only in auto-play modes while counter is 0 or more. After a cancel
        // (counter -1), DEFAULT_MODE falls through to the still-watching title and SPOOLUP_MODE to
        // the enjoy title.
        if (isAutoPlayMode(mode) && counter >= 0) {
            // counts down from the remaining time, ticking every 100 ms
            if (countDownTimer != null) {
                // Cancelling any earlier timer keeps two countdowns from running at once.
                countDownTimer.cancel();
            }
            // With counter at 9300, this runs for 9.3 s with 100 ms ticks, and each tick writes
            // the remaining time back into counter.
            countDownTimer = new AutorollTimer(this, this.counter, 100).start();
        }
        else if (isStillWatchingMode(mode)) {
            modeTitle.setText(getString(R.string.are_you_still_watching), TextView.BufferType.NORMAL);

        }
        else {
            modeTitle.setText(getString(R.string.we_think_youll_enjoy), TextView.BufferType.NORMAL);
        }
    }

    /**
     * Saves the remaining countdown for onCreate to restore. The timer is cancelled and dropped so
     * that onResume builds a fresh one from counter.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Counter", this.counter);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public interface ContentListener extends ListenedFragment.FragmentListener<AutorollFragment> {
        void onContentSelected(CatalogContent content, int modeId, boolean autoRoll);
    }

    /**
     * Supplies card text only in spool-up modes. Both titles return null otherwise, or when the
     * data does not convert to a CatalogContent.
     */
    public CardPresenter.TextProvider textProvider = new CardPresenter.TextProvider() {
        @Override
        public boolean hasFallbackTitle() {
            return false;
        }

        @Override
        public CharSequence getSecondaryTitle(CachedModel data, Resources resources) {
            if (isSpoolUpMode()) {
                final CatalogContent content = EntityHelper.toEntity(data);
                if (content != null) {
                    final MetadataBuilder b = new MetadataBuilder(content, resources);
                    // The metadata line varies by type. Movie gets rating, episode range and
                    // genres; SeriesSeasoned gets rating, season count and genres; Episode gets
                    // rating, duration and episode range; Bonus gets duration and episode range;
                    // any other type builds with nothing added.
                    if (content.contentType == ContentType.Movie) {
                        b.addRating();
                        b.addEpisodeRange(false);
                        b.addGenres(-1);
                    }
                    else if (content.contentType == ContentType.SeriesSeasoned) {
                        b.addRating();
                        b.addSeasonCount();
                        b.addGenres(-1);
                    }
                    else if (content.contentType == ContentType.Episode) {
                        b.addRating();
                        b.addDuration();
                        b.addEpisodeRange(false);
                    }
                    else if (content.contentType == ContentType.Bonus) {
                        b.addDuration();
                        b.addEpisodeRange(false);
                    }

                    return b.build();
                }
            }

            return null;
        }

        @Override
        public CharSequence getPrimaryTitle(CachedModel data, Resources resources) {
            if (isSpoolUpMode()) {
                final CatalogContent content = EntityHelper.toEntity(data);
                if (content != null) {
                    final CatalogContent parent = content.getTopContent();
                    final ContentType contentType = content.contentType;
                    final boolean isEpisodeOrTrailer = contentType == ContentType.Bonus || contentType == ContentType.Episode;
                    // Episodes and bonus items are prefixed with their top-level parent's title.
                    // For example, parent "Show" and titleProper "Pilot" give "Show - Pilot".
                    // Other types use getName.
                    final CharSequence title = isEpisodeOrTrailer
                            ? new StringBuilder().append(parent != null ? "" + parent.title + " - " : "").append(content.titleProper).toString()
                            : content.getName();
                    return title;
                }
            }

            return null;
        }
    };

    public String selectedTitle = ""; //the looked up title of the selectedContent

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Objects.toString(contents);
        Objects.toString(listener);
        // Clearing first keeps a re-created view from stacking a second set of cards.
        cardContainer.removeAllViews();
        final ArrayList<DownloadRow> lstContentRows = new ArrayList<>();
        final Resources resources = AppUtils.getResourcesFor(this);
        final FragmentActivity activity = AppUtils.getFragmentHost(this);
        final int imageMaxHeight = resources.getDimensionPixelSize(R.dimen.autoroll_image_height);
        final int desiredMaxWidth = (int) (1f * imageMaxHeight / imageMaxHeight); //Specific for autoroll card so will always be 1 height / 1 width
        int desiredMinWidth = Integer.MAX_VALUE;
        int index = 0;
        for(final CatalogContent contentItem: contents) {
            // index counts from 1 over every entry, including nulls.
            index += 1;
            if (contentItem == null) {
                // A null entry is reported along with the current mode flags, and no row is built
                // for it.
                RecommenderCarousel c = RecommenderCarousel.CarouselType.SpoolUp.create();
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("AutorollFragment", "loadPresenters NullContentEncountered episodeMode?"+isStillWatching()+",singleEpisode?"+isSingleEpisode()+",spoolup?"+isSpoolUpMode()+",autoPlay?"+isAutoPlayMode(mode)+",spoolUpFor"+ (c == null ? null : c.parent)+" ,, lstContent:"+contents));
                continue;
            }

            CardImageSizing.CardImageType imageType = isSpoolUpMode() ? CardImageSizing.CardImageType.SpoolUpAutoRoll : CardImageSizing.CardImageType.EpisodeAutoRoll;

            final int itemWidth = ImageHelper.getAspectRatio(contentItem, imageType, resources).widthForHeight(imageMaxHeight);
            desiredMinWidth = itemWidth < desiredMinWidth ? itemWidth : desiredMinWidth;
            boolean spoolUpTarget = false;
            // Every entry after the first passes true for markWatched.
            final boolean markWatched = index > 1;
            // Check to see if this is the episode we want to spool-up (ie. the next one to watch)
            if (mode == SPOOLUP_MODE && spoolUpIndex == -1) {
                // The first item not flagged by isNotInPlan becomes the target. For [A flagged, B
                // not flagged], spoolUpIndex is 1. If the last item is reached with no target, the
                // switch to SPOOLUP_MODE_SINGLE_ITEM means onResume will not start auto-play.
                if (!EntityHelper.isNotInPlan(contentItem)) {
                    spoolUpIndex = index - 1;
                    spoolUpTarget = true;
                }
                else if (index == contents.size()) {
                    mode = SPOOLUP_MODE_SINGLE_ITEM;
                }
            }


            final DownloadRow row = new DownloadRow(contentItem, imageType, activity, resources, SpoolUpCardView.class, imageMaxHeight, desiredMaxWidth, 5, markWatched, true, false, spoolUpTarget, false, false, textProvider);
            lstContentRows.add(row);
        }

        if (lstContentRows.size() > 0) {
            for(int i=0; i < lstContentRows.size(); i++) {
                try {
                    // Each card is built through its class's (Context) constructor and then
                    // init(). A reflection failure skips that card silently.
                    final Constructor<?> c = lstContentRows.get(i).cardViewClass.getConstructor(Context.class);
                    final SpoolUpCardView pv = (SpoolUpCardView) ((com.alroto.android.starzcommon.util.ui.WidgetCardView) c.newInstance(getContext())).init();
                    pv.setOnClickListener(cardClickListener);
                    pv.update(lstContentRows.get(i));
                    // Badged cards wire their cancel button to cancelClickListener. Their play
                    // button gets the same item and position tags as the card, so tapping it
                    // selects this card's item.
                    if (lstContentRows.get(i).hasBadge) {
                        pv.getCancelButton().setOnClickListener(cancelClickListener);
                        pv.getPlayButton().setOnClickListener(cardClickListener);
                        pv.getPlayButton().setTag(R.id.single_title, lstContentRows.get(i).item);
                        pv.getPlayButton().setTag(R.id.position_indicator, i);
                    }
                    // These tags are what cardClickListener reads: the item under single_title and
                    // the row index under position_indicator.
                    pv.setTag(R.id.single_title, lstContentRows.get(i).item);
                    pv.setTag(R.id.position_indicator, i);
                    cardContainer.addView(pv);
                }
                catch (NoSuchMethodException | java.lang.InstantiationException | IllegalAccessException | InvocationTargetException ignore) {}
            }
        }

        // Builds selectedTitle the same way getPrimaryTitle builds a spool-up card's title.
        if (lstContentRows.size() > 0 && spoolUpIndex != -1) { // just a safety / touch-up on the title
            CatalogContent ci = lstContentRows.get(spoolUpIndex).item;

            if (ci.contentType == ContentType.Bonus || ci.contentType == ContentType.Episode) {
                final CatalogContent parent = ci.getTopContent();
                selectedTitle = parent != null ? ("" + parent.title + " - ") : "";
                selectedTitle += ci.titleProper;
            } else {
                selectedTitle = lstContentRows.get(spoolUpIndex).item.getName();
            }
        }

        // Still-watching modes show the first item's name, a play button and a series dismiss
        // button. Other modes show only the plain dismiss button.
        if (isStillWatchingMode(mode)) {
            title.setText(contents.isEmpty() ? "" : contents.get(0).getName());
            playButton.setVisibility(View.VISIBLE);
            seriesDismissButton.setVisibility(View.VISIBLE);
            dismissButton.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            seriesDismissButton.setVisibility(View.GONE);
            dismissButton.setVisibility(View.VISIBLE);
        }
        // With one item, the header shows series name and episode title for an episode, and title
        // and description for anything else.
        if (contents.size() == 1) {
            singleTitle.setText(isSingleEpisode() ? contents.get(0).seriesName : contents.get(0).title);
            singleSubtitle.setText(isSingleEpisode() ? contents.get(0).titleProper : contents.get(0).getDescription());
        } else {
            singleTitle.setVisibility(View.GONE);
            singleSubtitle.setVisibility(View.GONE);
        }

        // Focus the first card, or report and dismiss when no card could be shown
        if (cardContainer.getChildCount() > 0) cardContainer.getChildAt(0).requestFocus();
        else {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("AutorollFragment", "configure EmptyUI episodeMode?"+isStillWatching()+",singleEpisode?"+isSingleEpisode()+",spoolup?"+isSpoolUpMode()+",autoPlay?"+isAutoPlayMode(mode)+" ,, lstContent:"+contents));
            dismissDeferred();
        }

    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Moves focus back to the first card whenever the fragment becomes visible.
        if (visible && cardContainer.getChildCount() > 0) cardContainer.getChildAt(0).requestFocus();
    }
}
