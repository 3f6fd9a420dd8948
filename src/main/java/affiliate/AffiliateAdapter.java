/*
 * Fills list rows for named items, each showing a text label or, when a logo can be fetched, an
 * image loaded with Glide instead. getView inflates or reuses a row, stores its view holder in the
 * shared holder field, sets the label, then decides which view shows. loadLogo works on whatever
 * holder getView last assigned, so it must run right after that assignment.
 */
package affiliate;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;

import java.util.List;

import app.account.NamedItem;

public class AffiliateAdapter extends ArrayAdapter<NamedItem> {
  /**
   * Same list handed to the superclass; getView reads rows from here by position.
   */
  public List<NamedItem> affiliates;
  public ViewHolder holder;

  public static class ViewHolder {
    public TextView title;
    public ImageView logo;
  }

  public AffiliateAdapter(Activity context, List<NamedItem> objects) {
    super(context, R.layout.adobe_affiliate, objects);
    this.affiliates = objects;
  }

  /**
   * Does nothing when offline, which leaves the label visible; otherwise it hides the label and
   * loads the URL into the logo view.
   */
  public final void loadLogo(String url) throws RuntimeException {
    if (AppUtils.isNetworkConnected()) {
      holder.title.setVisibility(View.INVISIBLE);
      holder.logo.setVisibility(View.VISIBLE);
      ImageHelper.loadBitmap(Glide.with(getContext()), url, false).into(holder.logo);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    NamedItem item = this.affiliates.get(position);
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.adobe_affiliate, parent, false);
      holder = new ViewHolder();
      holder.title = convertView.findViewById(R.id.txt_affiliate);
      holder.logo = convertView.findViewById(R.id.img_affiliate);
      convertView.setTag(holder);
    }

    holder = (ViewHolder) convertView.getTag();
    holder.title.setText(item.getName());

    String url = item.getTitle();
    // The ReloadMVPDs entry, matched ignoring case, shows only its label.
    if (item.getId().equalsIgnoreCase("ReloadMVPDs")) {
      holder.title.setVisibility(View.VISIBLE);
      holder.logo.setVisibility(View.INVISIBLE);
    } else {
      // Every other row also starts label-only, since a reused row may still carry the previous
      // item's visibility; the logo replaces the label only when the description is non-empty.
      holder.title.setVisibility(View.VISIBLE);
      holder.logo.setVisibility(View.INVISIBLE);
      if (!TextUtils.isEmpty(item.getDescription())) {
        // A RuntimeException from the first load triggers exactly one more attempt, and a second
        // failure is ignored.
        try {
          loadLogo(url);
        } catch (RuntimeException e) {
          try {
            loadLogo(url);
          } catch (RuntimeException ignored) {
          }
        }
      }
    }
    return convertView;
  }
}
