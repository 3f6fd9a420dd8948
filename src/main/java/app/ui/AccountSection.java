/*
 * Maps the two tab positions of this account container to titles and fragments. Position 109 is
 * the initial tab and gives account management; position 110 gives parental controls. Any other
 * position yields a null title and a null fragment. handleFragmentBack answers true only while an
 * AccountManagementFragment is passed in.
 */
package app.ui;

import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;

public class AccountSection extends BaseContainerFragment {

    @Override
    public String getTitleAt(int position) {
        switch (position) {
            case 109:
                return getString(R.string.account_management);
            case 110:
                return getString(R.string.parental_controls);
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean handleFragmentBack(Fragment fragment) {
        return fragment instanceof AccountManagementFragment;
    }

    @Override
    public int getFragmentId() {
        // Identifier of this container itself, separate from the positions 109 and 110 that it
        // hosts.
        return 108;
    }

    @Override
    public int getInitialPosition() {
        return 109;
    }

    @Override
    public Fragment getFragmentAt(int position) {
        Fragment fragment = null;
        switch (position) {
            case 109:
                fragment = new AccountManagementFragment();
                break;
            case 110:
                // The 1000 and null arguments are passed through unchanged to
                // ParentalControlsFragment.newInstance.
                fragment = ParentalControlsFragment.newInstance(1000, null);
                break;
        }

        return fragment;
    }

}
