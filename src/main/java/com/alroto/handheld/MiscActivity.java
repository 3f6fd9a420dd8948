/*
 * Hosts one of several secondary screens at a time, chosen by an integer id. launch puts the id in
 * the "FragmentId" extra, and onPostCreate (on first creation) or onNewIntent passes it to
 * showFragment. showFragment maps the id to a fragment and places it in item_container with the id
 * as its tag. createDialogHelper reads that id back from the current fragment, through
 * FragmentIdProvider or by parsing the tag, to choose the toolbar title, so both switches must use
 * the same ids. Back presses can be consumed by a fragment implementing EligibilityCheck, and the
 * wait overlay follows the PanelVisibilityListener callbacks.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.reporting.EventStream;

import java.util.List;
import java.util.Objects;

import app.dialog.PanelVisibilityListener;

import app.filterdrawer.ToolbarHelper;

import app.login.BaseStarzActivity;

import app.ui.ContactUsFragment;
import app.ui.CookiePreferencesFragment;
import app.ui.DebugFragment;
import app.ui.DebugSettingsFragment;
import app.ui.DownloadsFragment;
import app.ui.FaqFragment;
import app.ui.MainBottomNavController;
import app.ui.MoreFragment;
import app.ui.MyListFragment;
import app.ui.SettingsFragment;

import app.download.BaseDownloadManager;
import app.update.AppPrefs;
import app.update.EligibilityCheck;

public class MiscActivity extends BaseStarzActivity implements PanelVisibilityListener  {

   /**
    * Lets a fragment report its id directly, so its tag need not be numeric.
    */
   public interface FragmentIdProvider {
      public int getFragmentId();
   }

   @Override
   public ToolbarHelper createDialogHelper() {
      String title = null;
      Fragment fragment = AppUtils.findFragmentMatching(this, null, null, 0);

      // the fragment tag holds the fragment id
      Integer fragmentId = null;
      // Example: DownloadsFragment added by showFragment(104, ...) has tag "104", so the title
      // becomes the downloads string. A non-numeric tag makes parseInt throw, leaving fragmentId
      // and the title null.
      String tag = (fragment == null) ? null : fragment.getTag();
      if (tag != null) {
         try {
            if (fragment instanceof FragmentIdProvider) {
               fragmentId = ((FragmentIdProvider) fragment).getFragmentId();
            } else {
               fragmentId = Integer.parseInt(tag);
            }
         } catch (Exception e) {
            Objects.toString(fragment);
         }
      }

      if (fragmentId != null) {
         switch (fragmentId) {
            case 101: {
               // For 101, a fragment that supplies its own toolbar builder replaces this one
               // entirely.
               if (fragment instanceof ToolbarHelper.ToolbarProvider) {
                  return ((ToolbarHelper.ToolbarProvider)fragment).getToolbarBuilder();
               }
               title = getString(R.string.settings);
               break;
            }
            case 108: {
               title = getString(R.string.account_management);
               break;
            }
            case 114: {
               title = getString(R.string.download_quality);
               break;
            }
            case 115: {
               title = getString(R.string.preferred_language);
               break;
            }
            case 113: {
               title = getString(R.string.cellular_playback);
               break;
            }
            case 117: {
               title = getString(R.string.faq);
               break;
            }
            case 116: {
               // An empty title, unlike the null title left for ids not listed here, such as 102
               // and 110.
               title = "";
               break;
            }
            case 103: {
               title = getString(R.string.playlist);
               break;
            }
            case 104: {
               title = getString(R.string.downloads);
               break;
            }
            case 118: {
               title = getString(R.string.contact_us);
               break;
            }
            case 125: {
               title = getString(R.string.debug);
               break;
            }
            case 105:
            case 106:
            case 107: {
               title = getString(R.string.subscription_details);
               break;
            }
            case 121: {
               title = getString(R.string.environment);
               break;
            }
            case 111: {
               title = getString(R.string.application_settings);
               break;
            }
         }
      }

      ToolbarHelper dialogHelperBuilder = new ToolbarHelper(this, true);

      dialogHelperBuilder.title = title;
      return dialogHelperBuilder;
   }

   public View waitLayout;

   /**
    * CLEAR_TOP with SINGLE_TOP reuses an existing MiscActivity in the task. Activities above it
    * are closed, and the new id arrives through onNewIntent rather than a fresh onCreate.
    */
   public static void launch(int fragmentId, MainBottomNavController navController, Activity activity) {
      Intent intent = new Intent(activity, MiscActivity.class);
      intent.putExtra("FragmentId", fragmentId);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      if (navController != null) {
         // Passes the caller's selected bottom-navigation item along when a controller is given.
         intent.putExtra("selected_item_id", navController.selectedItemId);
      }
      activity.startActivity(intent);
   }

   public void showFragment(int defaultFragmentId, boolean addToBackstack) {

      Fragment fragment = AppUtils.findFragmentMatching(this, null, null, 0);

      Fragment newFragment = null;
      switch (defaultFragmentId) {
         case 102: {
            EventStream.getInstance().sendNavigatedEvent(EventStreamProperty.navigation_item_more);
            newFragment = new MoreFragment();
            break;
         }
         case 101: {
            // No break: after the settings navigation event, 101 falls into the shared
            // SettingsFragment case.
            EventStream.getInstance().sendNavigatedEvent(EventStreamProperty.navigation_item_settings);
         }
         // the settings fragment opens these sections itself
         case 105:
         case 106:
         case 107:
         case 108:
         case 110:
         case 111:
         case 113:
         case 114:
         case 115: {
            newFragment = new SettingsFragment();
            Bundle args = new Bundle();
            // Example: showFragment(114, ...) gives SettingsFragment an openAt of 114, while 101
            // gives it no openAt.
            if (defaultFragmentId > 0 && defaultFragmentId != 101) {
               args.putInt("openAt", defaultFragmentId);
            }
            newFragment.setArguments(args);
            break;
         }
         case 103: {
            EventStream.getInstance().sendNavigatedEvent(EventStreamProperty.navigation_item_my_list);
            newFragment = new MyListFragment();
            break;
         }
         case 104: {
            EventStream.getInstance().sendNavigatedEvent(EventStreamProperty.navigation_item_downloads);
            newFragment = new DownloadsFragment();
            break;
         }
         case 117: {
            newFragment = new FaqFragment();
            break;
         }
         case 118: {
            newFragment = new ContactUsFragment();
            break;
         }
         case 116: {
            newFragment = new CookiePreferencesFragment();
            break;
         }
         case 121: {
            newFragment = new DebugSettingsFragment();
            break;
         }
         case 125: {
            newFragment = new DebugFragment();
            break;
         }
      }

      // Ids not in the switch, including the default 0 from a missing extra, leave newFragment
      // null and change nothing. A fragment of the current fragment's class is also skipped, so
      // asking for 114 while SettingsFragment is showing keeps the old one and drops the new
      // openAt.
      if (newFragment != null && (fragment == null || !newFragment.getClass().equals(fragment.getClass()))) {
         FragmentManager fragmentManager = getSupportFragmentManager();
         FragmentTransaction ft = fragmentManager.beginTransaction();
         // When true, every fragment in the manager is removed in this same transaction and no
         // back-stack entry is added; onNewIntent passes true.
         if (addToBackstack) {
            newFragment.toString();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            for (Fragment f : fragmentList) {
               ft.remove(f);
            }
         }

         if (newFragment instanceof DownloadsFragment) {
            // Opening downloads clears this preference and notifies the download manager before
            // the fragment is attached.
            AppPrefs.setDisplayComplete(this, false);
            BaseDownloadManager.instance.notifyChanged("showFragment");
         }

         // The id string as tag is what createDialogHelper parses back.
         ft.replace(R.id.item_container, newFragment, "" + defaultFragmentId);
         List<Fragment> fragmentList = fragmentManager.getFragments();
         // When false, a back-stack entry named after the id is added only if fragments already
         // exist. The first fragment shown from onPostCreate therefore gets none.
         if (fragmentList.size() >= 1 && !addToBackstack) {
            ft.addToBackStack("" + defaultFragmentId);
         }
         ft.commit();
         // Called only when a transaction was committed.
         reloadForUser("open ", true);
      }
   }

   @Override
   public void onShown() {
      waitLayout.setVisibility(View.GONE);
   }

   @Override
   public void onHidden() {
      waitLayout.setVisibility(View.VISIBLE);
   }

   @Override
   public void onBackPressed() {
      boolean skipDefault = false;

      Fragment fragment = AppUtils.findFragmentMatching(this, null, null, 0);
      if (fragment instanceof EligibilityCheck) {
         EligibilityCheck eligibilityCheck = (EligibilityCheck)fragment;

         // isEligible() returning true consumes the back press: the fragment stays, and
         // reloadForUser is not called.
         boolean action = eligibilityCheck.isEligible();
         skipDefault = action;
      }

      if (!skipDefault) {
         super.onBackPressed();
         reloadForUser("onBackPressed ", true);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

     // When the check reports true, the method returns before the layout and waitLayout are set.
     if (StarzApplication.redirectIfInvalidApp(this)) {
         return;
      }

      setContentView(R.layout.item_detail_activity);
      waitLayout = findViewById(R.id.wait_layout);

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Returning false keeps an options menu from being shown.
      return false;
   }

   @Override
   public void onNewIntent(final Intent intent) {
      AppUtils.describeIntent(intent);

      if (intent != null) {
         // The switch is handed to modeViewModel.dispatch instead of running at once. A missing
         // extra yields 0, which showFragment ignores.
         modeViewModel.dispatch(() -> {
            showFragment(intent.getIntExtra("FragmentId", 0), true);
         }, modeViewModel.owner, false, -1L);
      }
      super.onNewIntent(intent);
   }

   @Override
   public void onPostCreate(Bundle savedInstanceState) {
      AppUtils.bundleToMap(savedInstanceState).toString();
      super.onPostCreate(savedInstanceState);

      // On recreation, the fragment manager restores the previous fragments itself, so the id is
      // applied only on first creation.
      if (savedInstanceState == null) {
         showFragment(getIntent().getIntExtra("FragmentId", 0), false);
      }
   }

   @Override
   public void onResume() {
      super.onResume();

      // Runs on every resume, after any fragment change made by showFragment or a back press.
      reloadForUser("onResume ", true);
   }
}
