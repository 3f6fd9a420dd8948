/*
 * Binds settings rows held in items. Each row shows a title, description, icon and a focus marker.
 * The row with id 104 also gets a MorePill showing the count of unseen downloads from AppPrefs.
 * Because rows are recycled, the pill is added or removed on every bind.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.WidgetSpec;
import app.update.AppPrefs;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.specialcomponent.MorePill;

import java.util.ArrayList;
import java.util.List;

public class SettingsListAdapter extends BaseAdapter {

    /**
     * Filled from outside; no method in this class adds to it.
     */
    public final List<SettingsItem> items = new ArrayList<SettingsItem>();
    public Context context;

    public SettingsListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public SettingsItem getItem(int pos) {
        // Positions at or past the end give null instead of throwing; negative positions still
        // reach List.get.
        if (pos >= getCount()) {
            return null;
        }
        return items.get(pos);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pos) {
        if (pos >= getCount()) {
            // Past the end the id is -1.
            return -1;
        }
        return items.get(pos).id;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        convertView =  (convertView != null) ? convertView : inflater.inflate(R.layout.settings_list_item, null);

        TextView title = (TextView)convertView.findViewById(R.id.setting_title);
        TextView description = (TextView)convertView.findViewById(R.id.setting_description);
        ImageView icon = (ImageView)convertView.findViewById(R.id.setting_icon);
        View focus = convertView.findViewById(R.id.focus_view);

        // Assumes pos is valid, since getItem returns null past the end.
        title.setText(getItem(pos).title);
        description.setText(getItem(pos).description);
        icon.setImageDrawable(getItem(pos).icon);

        focus.setVisibility(getItem(pos).focused ? View.VISIBLE : View.GONE);

        // the downloads entry shows a pill with the number of unseen downloads
        if (getItemId(pos) == 104L) {
            String[] downloads = AppPrefs.getUnseenDownloads(context);
            if (downloads != null && downloads.length > 0) {
                MorePill pill = (MorePill) convertView.findViewById(R.id.more_pill);
                if (pill == null) {
                    pill = new MorePill(convertView.getContext());
                    ((ViewGroup) convertView).addView(pill);
                }
                pill.setNumberStatus(downloads.length);
            } else {
                // No unseen downloads: the pill is taken off the downloads row.
                View pill = convertView.findViewById(R.id.more_pill);
                ((ViewGroup)convertView).removeView(pill);
            }
        } else {
            // Other rows drop any pill left over from a recycled downloads row.
            View pill = convertView.findViewById(R.id.more_pill);
            if (pill != null) {
                ((ViewGroup) convertView).removeView(pill);
            }
        }

        return convertView;
    }

    public static class SettingsItem extends WidgetSpec {

        public final String title;
        public final String description;
        public final Drawable icon;
        public final int id;
        public boolean focused;

        /**
         * The position argument is stored as the focused flag.
         */
        public SettingsItem(String title, String description, Drawable icon, boolean position, int id) {
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.id = id;
            this.focused = position;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SettingsItem[");
            sb.append(id);
            sb.append(",");
            sb.append(title);
            sb.append(",");
            sb.append(description);
            sb.append(",");
            // The icon must be non-null here, or toString throws.
            sb.append(icon.toString());
            sb.append("]");
            return sb.toString();
        }

        @Override
        public Class<? extends WidgetCardView> getViewClass() {
            return null;
        }
    }
}
