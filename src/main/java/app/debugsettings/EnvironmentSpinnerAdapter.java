/*
 * Spinner adapter over the supported languages from LocaleManager, showing each item's base name
 * as red 14sp text in both the closed view and the dropdown. The list is taken once when the
 * adapter is created, and positions index straight into it.
 */
package app.debugsettings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lionsgate.norvefen.R;

import java.util.List;

import app.update.LocaleManager;

import player.CodecName;

public class EnvironmentSpinnerAdapter extends BaseAdapter {

    public Context context;
    public List<CodecName> items = LocaleManager.instance.getSupportedLanguages();

    public EnvironmentSpinnerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);

    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the item id, so ids only stay stable while the list order does.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call and convertView is not reused; the closed and
        // dropdown views differ only in their id.
        TextView txt = new TextView(context);
        txt.setPadding(15, 8, 8, 8);
        txt.setTextSize(14);
        txt.setText(items.get(position).getBaseName());
        txt.setTextColor(Color.RED);
        txt.setId(R.id.environment_spinner_item_selected);
        return txt;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView txt = new TextView(context);
        txt.setPadding(15, 8, 8, 8);
        txt.setTextSize(14);
        txt.setText(items.get(position).getBaseName());
        txt.setTextColor(Color.RED);
        txt.setId(R.id.environment_spinner_item_dropdown);
        return txt;
    }

}
