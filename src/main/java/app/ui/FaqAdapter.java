/*
 * Lists FAQ entries by name for a ListView. The entry equal to selected is coloured color06 and
 * the rest color04; the owner sets selected and calls notifyDataSetChanged to repaint.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.account.Questionnaire;

import com.lionsgate.norvefen.R;

import java.util.List;

public class FaqAdapter extends BaseAdapter {

    public Context context;
    public List<Questionnaire> faqs;
    public Questionnaire selected;

    public FaqAdapter(Context context, List<Questionnaire> faqs) {
        this.context = context;
        this.faqs = faqs;
    }

    @Override
    public int getCount() {
        return faqs.size();
    }

    @Override
    public Object getItem(int pos) {
        return faqs.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is just the position, so ids shift if the list changes.
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        Questionnaire questionnaire = faqs.get(pos);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Recycled rows are reused; new ones are inflated without a parent.
        convertView = (convertView != null) ? convertView : inflater.inflate(R.layout.faq_list_item, null);
        TextView title = (TextView) convertView.findViewById(R.id.faq_title);
        // A null entry leaves a recycled row's old text and colour in place.
        if (questionnaire != null) {
            title.setText(questionnaire.name);
            if(questionnaire.equals(selected)){
                title.setTextColor(context.getResources().getColor(R.color.color06));
            }else{
                title.setTextColor(context.getResources().getColor(R.color.color04));
            }
        }
        return convertView;
    }
}
