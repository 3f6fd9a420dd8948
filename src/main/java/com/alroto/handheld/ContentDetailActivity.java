/*
 * Shows the detail page for one catalog item by placing a fragment, chosen by the item's content
 * type, into the container view. Static launch helpers pack the item, campaign data, opener and an
 * optional navigation selection into an intent, and onCreate and onNewIntent read that intent back
 * and pass the item to showContentFragment. Fragments are committed with their class's simple name
 * as tag, and click handlers compare the sender against that tag or the container's fragment
 * before acting. Episodes and extras are stacked over the current detail with back-stack entries,
 * and back presses and fragment changes both call reloadForUser.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.handheld.ui.view.BaseCardView;

import app.norvefen.catalog.ContentType;
import app.ui.BaseDetailFragment;
import app.ui.EpisodeDetailFragment;
import app.ui.ExtrasDetailFragment;
import app.ui.MainBottomNavController;
import app.ui.MovieDetailFragment;
import app.ui.SeriesDetailFragment;
import app.download.BaseDownloadManager;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.filterdrawer.ToolbarHelper;
import app.login.BaseStarzActivity;

import java.util.ArrayList;
import java.util.Objects;

import reporting.ErrorReporter;

/**
 * This class is the detail view for {@link CatalogContent}<br>
 * The details are shown in a fragment chosen by the content type.
 */
public class ContentDetailActivity extends BaseStarzActivity implements SpecialExceptionHandler.Callback {
    /**
     * Item read from the launch intent; it stays null when the intent carries none, and
     * onActivityResult may fill it from a returned intent.
     */
    public CatalogContent content;
    /**
     * Null content is reported but the activity still starts, and showContentFragment then
     * finishes it. The extras bundle goes in first, so the content, opener and campaign keys put
     * afterwards overwrite any same-named entries in it. Always returns true.
     */
    public static boolean launchContentDetail(CatalogContent content, Context context, IntegrationActivity.CampaignData campaignData, String opener, Bundle extras) {
        Objects.toString(content);
        Objects.toString(campaignData);
        Objects.toString(context);
        Intent intent = new Intent(context, ContentDetailActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (content != null) {
            intent.putExtra("com.lionsgate.starz.ContentDetails.Content", content);
        } else {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("ContentDetailActivity", "ContentDetail.launchMe NO CONTENT"));
        }
        if(opener != null) {
            intent.putExtra("com.lionsgate.starz.ContentDetails.opener", opener);
        }

        intent.putExtra("IntegrationActivity.link", campaignData);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Without a navigator no extras are sent; campaign data is always null on this path. Always
     * returns true.
     */
    public static boolean launchWithExtras(CatalogContent item, Context context, String opener, MainBottomNavController navigator) {
        // Pass the navigation selection on to the launched screen.
        Bundle sourceExtras = null;
        if (navigator != null) {
             sourceExtras = new Bundle();
             navigator.saveSelection(sourceExtras);
        }
        ContentDetailActivity.launchContentDetail(item, context, null, opener, sourceExtras);
        return true;
    }

    @Override
    public ToolbarHelper createDialogHelper() {
        // A fragment that provides its own toolbar supplies the helper; otherwise a default helper
        // with no title is built.
        Fragment f = findContentFragment(true, false);
        Objects.toString(f);
        if (f instanceof ToolbarHelper.ToolbarProvider) {
            return ((ToolbarHelper.ToolbarProvider) f).getToolbarBuilder();
        }
        ToolbarHelper helper = new ToolbarHelper(this, true);
        helper.title = null;
        return helper;
    }

    @Override
    public String getDebugTag() {
        return "ContentDetail-" + content;
    }

    public void onContentClicked(CachedModel itemIn, BaseDetailFragment sender, IntegrationActivity.CampaignData params) {
        // Fragments are committed with their simple class name as tag, so a sender no longer
        // registered under that tag is stale and its click is dropped.
        if (getSupportFragmentManager().findFragmentByTag(sender.getClass().getSimpleName()) != sender) {
            Objects.toString(itemIn);
            Objects.toString(sender);
            return;
        }
        CatalogContent item = itemIn instanceof CatalogContent ? (CatalogContent) itemIn : null;
        Objects.toString(itemIn);
        sender.toString();
        Objects.toString(item);
        Objects.toString(content);
        // Any other item, including a model that is not catalog content and so arrives here as
        // null, goes through the shared card click handling below.
        if (item!=null && (item.contentType == ContentType.Bonus || item.contentType == ContentType.Episode)) {
            // An extra or an episode opens its own detail page instead of the media detail.
            ContentDetailActivity.this.showContentFragment(item, params, null);
            return;
        }
        BaseCardView.helperCardClick(itemIn, null, -1, this, "ContentDetailActivity", true);
    }

    /** inset: the detail fragment; menu: the toolbar provider; neither: the fragment in the container. */
    public final Fragment findContentFragment(boolean menu, boolean inset) {
        // The two lookups exclude each other, so asking for both is a programming error.
        if (menu && inset) {
            throw new RuntimeException("DEV ERROR");
        }
        return inset ? AppUtils.findFragmentMatching(this, BaseDetailFragment.class, null, 0) :
                menu ? (Fragment)AppUtils.findFragmentMatching(this, ToolbarHelper.ToolbarProvider.class, null, 0) : AppUtils.findFragmentMatching(this, null,null, R.id.container);
    }

    /**
     * Acts only when the sender is the fragment in the container. With back-stack entries, going
     * back reveals the underlying detail, and if it is a series detail its series_info tab is
     * selected and scrolled into view; a missing view, tab layout or tab just skips the selection.
     * With an empty back stack the parent item opens as a new detail screen, or its absence is
     * reported.
     */
    public void handleParentInfoClick(Fragment sender) {
        // Make sure the call is appropriate
        if (findContentFragment(false, false) != sender) {
            // Ignore click
            return;
        }
        // With a back stack, go back and select the series info tab
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            onBackPressed();
            Fragment content = findContentFragment(false, true);
            if (content instanceof SeriesDetailFragment) {
                SeriesDetailFragment tabController = (SeriesDetailFragment) content;
                TabLayout tabs = (tabController.getView()!= null) ? (TabLayout)tabController.getView().findViewById(R.id.tabs) : null;
                if (tabs != null) {
                    int tabIndex = tabController.findTabIndex(tabs, "series_info");
                    // A result of -1 is treated as no matching tab, which leaves the selection
                    // unchanged.
                    if (tabIndex > -1) {
                        TabLayout.Tab tab = tabs.getTabAt(tabIndex);
                        if (tab != null) {
                            tab.select();
                            tabController.scrollToSelectedTab(true);
                        }
                    }
                }
            }
        } else {
            // Open the parent content
            if (this.content.getTopContent() != null) {
                launchWithExtras(this.content.getTopContent(), this, "onParentInfoClicked", this.navigator);
            } else {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("ContentDetailActivity", "onParentInfoClicked NO TopContent ! " + this.content +  " , " + content.topId));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back press may pop a stacked episode or extras fragment, so the screen reloads for
        // the user after it.
        super.onBackPressed();
        reloadForUser("onBackPressed", true);
    }

    /** Create the view, set the content, create details and attempt to display immediately. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // When the app check redirects, nothing is read from the intent and no fragment is shown.
        if (StarzApplication.redirectIfInvalidApp(this)) return;
        // A non-null saved state means the fragment manager restores the earlier fragments, so
        // showing one again is skipped.
        readContentFromIntent(getIntent(), savedInstanceState != null);
    }

    /**
     * The series_info extra, when present, is handed to a series detail fragment. Always returns
     * true.
     */
    public final boolean readContentFromIntent(Intent intent, boolean stateRestored) {
        content = (CatalogContent) intent.getParcelableExtra("com.lionsgate.starz.ContentDetails.Content");
        IntegrationActivity.CampaignData campaignData = (IntegrationActivity.CampaignData) intent.getParcelableExtra("IntegrationActivity.link");
        String seriesID = intent.getStringExtra("series_info");
        Objects.toString(content);
        isTaskRoot();
        if (!stateRestored) {
            this.showContentFragment(content, campaignData, seriesID);
        }
        return true;
    }

    /**
     * Chooses between adding over the current fragment with a back-stack entry and replacing it,
     * from the new item's type, the detail fragment already shown and the back-stack depth.
     */
    public final void showContentFragment(CatalogContent newContent, IntegrationActivity.CampaignData campaignData, String seriesInfo) {
        // We might receive an Episode, Movie, SeriesSeasoned or Bonus.  Otherwise, show the top content.
        Fragment fragment;
        Fragment existingContent = findContentFragment(false, true);
        int count = this.getSupportFragmentManager().getBackStackEntryCount();
        // With no content there is nothing to show, so the screen finishes. Otherwise its type
        // chooses the fragment.
        if (newContent == null) {
            finish();
            return;
        }
        ContentType type = newContent.contentType;
        if (type == ContentType.Movie) {
            fragment = new MovieDetailFragment();
        } else if (type == ContentType.SeriesSeasoned) {
            fragment = new SeriesDetailFragment();
        } else if (type == ContentType.Episode) {
            fragment = new EpisodeDetailFragment();
        } else if (type == ContentType.Bonus) {
            fragment = new ExtrasDetailFragment();
        } else {
            // Any other type is shown through its top-level item by recursing; without one the
            // screen finishes.
            CatalogContent topItem = newContent.getTopContent();
            if (topItem != null) {
                showContentFragment(topItem, campaignData, seriesInfo);
            } else {
                newContent.toString();
                finish();
            }
            return;
        }

        // params for fragment setup
        Bundle fragArguments = new Bundle();
        fragArguments.putParcelable("com.lionsgate.starz.ContentDetails.Content", newContent);
        fragArguments.putParcelable("IntegrationActivity.link", campaignData);
        boolean bonus = fragment instanceof ExtrasDetailFragment;
        // for the extras experience we should send in the parent content's bonus materials.
        if (bonus) {
            // Extras get the bonus list of their season or parent; with neither, an empty list is
            // passed, so the key is always set for an extras fragment.
            fragArguments.putParcelableArrayList("com.lionsgate.starz.ContentDetails.Content.Extra",
                    newContent.getSeasonOrParent() == null ? new ArrayList<CatalogContent>() : (ArrayList) newContent.getSeasonOrParent().getBonusMaterials());
        }
        // PUSH series info data into fragment if needed...
        if (fragment instanceof SeriesDetailFragment) {
            fragArguments.putString("series_info", seriesInfo);
        }
        fragment.setArguments(fragArguments);

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Example: from a series detail with an empty back stack, an episode gives count 0 but a
        // series detail as existing fragment, so addToStack is true; nothing is popped and the
        // episode is added over it with a back-stack entry. Extras are always stacked.
        boolean addToStack = (fragment instanceof EpisodeDetailFragment && (count > 0 || existingContent instanceof SeriesDetailFragment)) || bonus;

        // When an episode is stacked over something other than a series detail, the top back-stack
        // entry is popped first.
        if (!(existingContent instanceof SeriesDetailFragment) && !bonus && addToStack) {
            fm.popBackStack();
        }
        // Adding needs an existing fragment to sit over; with none, or when not stacking, the
        // container's fragment is replaced and no back-stack entry is made.
        if (addToStack && existingContent != null) {
            // Add on top and save to backstack
            transaction.add(R.id.container, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(null);
        } else {
            transaction.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
        }
        transaction.commit();

        // The shown item changed, so the screen reloads for the user and the download expiration
        // warning is rescheduled.
        this.reloadForUser("putFragment", true);
        BaseDownloadManager.instance.scheduleExpirationWarning();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        AppUtils.describeIntent(returnIntent);
        // Request code 1 carries the played item under the player's content key; a non-extra item
        // that is neither the same object as this screen's item nor has it as top item opens a
        // level-2 detail screen and skips the rest.
        if (requestCode == RequestCodes.of(1) && returnIntent != null) {
            CatalogContent item = (CatalogContent) returnIntent.getParcelableExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content");
            if (item != null && item != this.content && item.getTopContent() != this.content && item.contentType != ContentType.Bonus) {
                // Another title was played; open its details on the second level.
                Integer resultCodeInteger = resultCode;
                Bundle lastExtras = null;
                if (navigator != null) {
                    lastExtras = new Bundle();
                    navigator.saveSelection(lastExtras);
                }
                // The boxed code is never null, so the result code and played item always go into
                // the extras, which the level-2 screen replays through handlePlaybackResult.
                boolean justWatched = resultCodeInteger != null;
                if (justWatched) {
                    if (lastExtras == null) {
                        lastExtras = new Bundle();
                    }
                    lastExtras.putInt("PLAY_RES_CODE", resultCodeInteger);
                    lastExtras.putParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content", item);
                }
                ContentDetailActivityLevel2.launchContentDetail(item, this, null, "ContentDetailActivity-justWatched", lastExtras);
                return;
            }
        }
        // On a successful result for request code 8, playback starts for this screen's item, taken
        // from the returned intent when the screen had none.
        if (requestCode == RequestCodes.of(8) && resultCode == RESULT_OK) {
            if (content == null && returnIntent != null) {
                content = (CatalogContent) returnIntent.getParcelableExtra("com.lionsgate.starz.ContentDetails.Content");
            }
            CatalogContent item = content;
            if (item != null) {
                OperationPlayback.playFromButton(this, item, "Movie-Detail");
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Runs on each return to the foreground and passes false, unlike the true used after back
        // presses and fragment changes.
        reloadForUser("onResumeFragments", false);
        BaseDownloadManager.instance.scheduleExpirationWarning();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads the new intent with stateRestored false, so its item is always shown in this
        // existing instance.
        this.readContentFromIntent(intent, false);
    }
}
