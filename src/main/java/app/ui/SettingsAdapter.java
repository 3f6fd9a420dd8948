/*
 * Backs a settings list with SettingsItem entries, each holding a title and an integer id. getItem
 * and getItemId answer positions past the end with null and -1, and findPositionById maps an id
 * back to its position, or -1 when no item has it. getView inflates or reuses a row and sets its
 * title. For the item with id 104 it shows the unseen downloads count, a warning pill when
 * showWarning is set, or neither, and every other row hides both pills.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.specialcomponent.MorePill;

import app.dialog.WidgetSpec;
import app.update.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {

    /**
     * getViewClass returns null, so the entry supplies no card view of its own.
     */
    public static class SettingsItem extends WidgetSpec {
        public final String title;
        public final int itemId;

        public SettingsItem(String title, int itemId) {
            this.title = title;
            this.itemId = itemId;
        }

        @Override
        public String toString() {
            return "SettingsItem[" + itemId + "," + title + "]";
        }

        @Override
        public Class<? extends WidgetCardView> getViewClass() {
            return null;
        }
    }

    /**
     * The list is typed as WidgetSpec, but every read casts to SettingsItem. Adding any other
     * WidgetSpec makes getItem, getItemId, findPositionById and getView throw ClassCastException.
     */
    public final List<WidgetSpec> items = new ArrayList<>();

    public boolean showWarning = false;

    public Context context;

    public SettingsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public SettingsItem getItem(int position) {
        if (position >= getCount()) {
            return null;
        } else {
            return (SettingsItem) items.get(position);
        }
    }

    public int findPositionById(int id) {
        for (int i = 0; i < items.size(); i++) {
            SettingsItem item = (SettingsItem) items.get(i);
            if (id == item.itemId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        if (position >= getCount()) {
            return -1;
        } else {
            return ((SettingsItem) items.get(position)).itemId;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LayoutInflater inflater = LayoutInflater.from(context);

        if (v == null) {
            v = inflater.inflate(R.layout.more_list_item, null);
        }

        View setting_android = v.findViewById(R.id.settings_bttn);
        TextView setting_title = (TextView) v.findViewById(R.id.setting_title);
        setting_title.setText(getItem(position).title);
        setting_title.setTextColor(context.getResources().getColor(R.color.color06));

        setting_android.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        long id = getItemId(position);

        // downloads entry shows the unseen downloads count
        if (id == 104L) {
            // Both pills start hidden (8 is View.GONE) because a reused convertView may still
            // carry a pill shown for an earlier row.
            v.findViewById(R.id.warning_pill).setVisibility(8);
            v.findViewById(R.id.more_pill).setVisibility(8);

            // The count wins over the warning. With 3 unseen downloads, the count pill shows 3
            // even when showWarning is true.
            String[] unseenDownloads = AppPrefs.getUnseenDownloads(context);
            if (unseenDownloads != null && 0 < unseenDownloads.length) {
                MorePill morePill = (MorePill) v.findViewById(R.id.more_pill);
                morePill.setNumberStatus(unseenDownloads.length);
                morePill.setVisibility(View.VISIBLE);
            } else if (showWarning) {
                v.findViewById(R.id.warning_pill).setVisibility(0);
            } else {
                v.findViewById(R.id.warning_pill).setVisibility(8);
            }
        } else {
            // Rows reused from the downloads entry may still show a pill, so both are hidden here.
            v.findViewById(R.id.more_pill).setVisibility(8);
            v.findViewById(R.id.warning_pill).setVisibility(8);
        }
        return v;
    }
}
