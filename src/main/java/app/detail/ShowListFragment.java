/*
 * Builds the parental controls screen, either as a list of profiles or as the rating controls of
 * the profile held in repository. createItems turns that profile's locked items into detail rows.
 * filterItems then groups the rows by the repository's control groups, keeps rows only for the
 * first two group keys and records them in firstGroupItems and secondGroupItems. getGroupKeyAt and
 * getGroupKey read those groups back, and getPlaylistEntries collects the ratings of the detail
 * rows in items. In any mode but the profile list, repository must be set before createItems or
 * filterItems run.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.account.ParentalControl;
import app.account.UserProfile;
import app.account.UserProfileParentalControls;
import app.api.ParentalControlRequest;
import app.config.UserCache;
import app.dialog.ObservingFragment;
import app.dialog.WidgetSpec;
import app.ui.model.ParentalControlsDetailItem;
import app.ui.model.ParentalControlsListItem;

public class ShowListFragment extends ObservingFragment {

    public UserProfile repository;
    public int viewMode;

    /**
     * Reads items under its lock and returns a new list of each detail row's rating in row order;
     * rows of other kinds are skipped.
     */
    public List<ParentalControlRequest.ParentalRating> getPlaylistEntries() {
        List<ParentalControlRequest.ParentalRating> items = new ArrayList<>();
        synchronized (this.items) {
            for (WidgetSpec spec : this.items) {
                if (spec instanceof ParentalControlsDetailItem) {
                    items.add(((ParentalControlsDetailItem) spec).control);
                }
            }
        }

        return items;
    }

    public final List<String> groupKeys = new ArrayList<>();
    public final List<WidgetSpec> firstGroupItems = new ArrayList<>();
    public final List<WidgetSpec> secondGroupItems = new ArrayList<>();

    /**
     * Returns the subtitle of the last row in the leading run of enabled rows in the chosen group.
     * pos 0 reads the first group, any other pos below groupKeys.size() reads the second, and a
     * larger pos gives null. Example: enabled, enabled, disabled, enabled gives the second row's
     * subtitle; a disabled first row or an empty group gives null.
     */
    public String getGroupKeyAt(int pos) {
        synchronized (items) {
            List<WidgetSpec> groupItems;
            if (groupKeys.size() <= pos) {
                groupItems = Collections.emptyList();
            } else if (pos == 0) {
                groupItems = firstGroupItems;
            } else {
                groupItems = secondGroupItems;
            }

            String groupKey = null;
            for (int i = 0; i < groupItems.size(); i += 1) {
                // The cast holds because filterItems fills both groups only with
                // ParentalControlsDetailItem rows.
                ParentalControlsDetailItem item = ((ParentalControlsDetailItem) groupItems.get(i));
                Boolean enabled = item.control != null && item.control.enabled;
                if (enabled) {
                    groupKey = item.getSubtitle();
                } else {
                    break;
                }
            }

            return groupKey;
        }
    }

    /**
     * Null when pos is at or past the number of group keys.
     */
    public String getGroupKey(int pos) {
        return (groupKeys.size() > pos) ? groupKeys.get(pos) : null;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources r, boolean fresh) {
        List<WidgetSpec> newItems = new ArrayList<>();

        List<UserProfile> profileList = UserCache.getInstance().profileList.getData();

        // An empty profile list gives no rows in either mode.
        if (profileList.size() == 0) {
            return newItems;
        }

        newItems.clear();
        // mode 1000 lists the profiles themselves
        if (this.viewMode == 1000) {
            for (UserProfile profile : profileList) {
                newItems.add(new ParentalControlsListItem(profile));
            }
        } else {
            // Only locked items that have a control become rows, each wrapped together with its
            // enabled flag.
            List<ParentalControl> lockedItems = this.repository.getLockedItems(null, false);

            ArrayList<ParentalControlRequest.ParentalRating> filteredItems = new ArrayList<>();
            for (ParentalControl lockedItem : lockedItems) {
                if (lockedItem.control != null) {
                    filteredItems.add(new ParentalControlRequest.ParentalRating(lockedItem.control, lockedItem.enabled));
                }
            }

            for (ParentalControlRequest.ParentalRating filteredItem : filteredItems) {
                newItems.add(new ParentalControlsDetailItem(filteredItem));
            }
        }

        return newItems;
    }

    @Override
    public List<WidgetSpec> filterItems(List<WidgetSpec> list, Activity activity, Resources r) {
        if (this.viewMode == 1000) {
            return list;
        } else {
            List<WidgetSpec> groupedItems = new ArrayList<>();

            // Group keys are rebuilt from the control.group of each control in the repository's
            // parentalControls, read under that list's lock. Without parentalControls there are no
            // keys, so no rows survive the grouping below.
            this.groupKeys.clear();
            UserProfileParentalControls parentalControls = this.repository.parentalControls;
            Set<String> keys;
            if (parentalControls != null) {
                HashSet<String> keySet = new HashSet<>();
                keys = keySet;
                synchronized (parentalControls.controls) {
                    for (ParentalControl item : parentalControls.controls) {
                        keySet.add(item.control.group);
                    }
                }
            } else {
                keys = Collections.emptySet();
            }
            // The keys come from a HashSet, so which group is first follows its iteration order,
            // not the order of the controls.
            this.groupKeys.addAll(keys);

            // The previous groups are kept before clearing so that equal rows can be matched
            // against them below.
            List<WidgetSpec> previousItems = new ArrayList<>(this.firstGroupItems);
            previousItems.addAll(this.secondGroupItems);
            this.firstGroupItems.clear();
            this.secondGroupItems.clear();

            for (int i = 0; i < list.size(); i += 1) {
                ParentalControlsDetailItem item = ((ParentalControlsDetailItem) list.get(i));
                // Rows are matched on control.rating.group; a row whose group is neither of the
                // first two keys is left out of the result.
                if (this.groupKeys.size() > 0 && item.control.rating.group.equals(this.groupKeys.get(0))) {
                    // The group lists are rebuilt on each call. An item equal to a cached one is
                    // replaced by the cached instance, so that instance is reused across rebuilds.
                    if (previousItems.contains(item)) {
                        WidgetSpec cached = previousItems.get(previousItems.indexOf(item));
                        this.firstGroupItems.add(cached);
                        groupedItems.add(cached);
                    } else {
                        this.firstGroupItems.add(item);
                        groupedItems.add(item);
                    }
                } else if (this.groupKeys.size() > 1 && item.control.rating.group.equals(this.groupKeys.get(1))) {
                    if (previousItems.contains(item)) {
                        WidgetSpec cached = previousItems.get(previousItems.indexOf(item));
                        this.secondGroupItems.add(cached);
                        groupedItems.add(cached);
                    } else {
                        this.secondGroupItems.add(item);
                        groupedItems.add(item);
                    }
                }
            }

            return groupedItems;
        }
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean supportsRefresh() {
        return true;
    }

}
