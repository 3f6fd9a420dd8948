/*
 * Container for the subscription screens, using positions 106 and 107 rather than 0-based indexes.
 * Position 106, the initial one, maps to the detail fragment and 107 to the resume fragment; any
 * other position gets null.
 */
package app.ui;

import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;

public class SubscriptionTabsHost extends BaseContainerFragment {
    @Override
    public String getTitleAt(int index) {
        switch (index) {
            case 106:
                // Both known positions share the subscription details title.
                return getString(R.string.subscription_details);
            case 107:
                return getString(R.string.subscription_details);
            default:
                return null;
        }
    }

    @Override
    public boolean handleFragmentBack(Fragment childFragment) {
        // Returns true only for the detail child; the resume child and any other fragment get
        // false.
        if (childFragment instanceof SubscriptionDetailFragment) {
            return true;
        }
        return false;
    }

    @Override
    public Fragment getFragmentAt(int index) {
        switch (index) {
            case 106:
                return new SubscriptionDetailFragment();
            case 107:
                return new SubscriptionResumeFragment();
            default:
                return null;
        }
    }

    @Override
    public int getFragmentId() {
        return 105;
    }

    @Override
    public int getInitialPosition() {
        return 106;
    }
}
