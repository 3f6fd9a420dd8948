package app.filterdrawer;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the values that steer the A/B flows and layout choices from the default preferences: the
 * debug flow override (0 none, 1 forces A, 2 forces B), the grid/list choice of the browse pages
 * and the emails remembered by the sign-up and login forms.
 */
public final class AbTestManager {
    public static final String KEY_AB_TEST_VARIANT = "com.alroto.mobile.debug.ab_test_variant";
    public static final String KEY_GRID_LIST_SELECTION = "com.alroto.mobile.grid_list_selection";
    public static final String KEY_VERIFIED_EMAIL = "com.alroto.androidtv.flow.c.purchase.create.verified.email";

    public static int abVersion = 0;

    public static void setAbTestVariant(Context context, int variant) {
        abVersion = variant;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_AB_TEST_VARIANT, variant).commit();
    }

    public static int getAbTestIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_AB_TEST_VARIANT, 0);
    }

    public static int getFlowOverride(Context context) {
        return getAbTestIndex(context);
    }

    // 1 means the list layout, 0 (default) the grid
    public static int getGridListSelection(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_GRID_LIST_SELECTION, 0);
    }

    public static int getViewMode(Context context) {
        return getGridListSelection(context);
    }

    public static int getLayoutMode(Context context) {
        return getGridListSelection(context);
    }

    // The email verified in the create-account step, kept until the flow ends
    public static String getSavedEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VERIFIED_EMAIL, null);
    }

    public static String getPrefilledEmail(Context context) {
        return getSavedEmail(context);
    }

    public static String getTestGroup(Context context) {
        return getSavedEmail(context);
    }
}
