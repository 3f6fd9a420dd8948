/*
 * Forwards a tap on a row to the fragment registered as the adapter's listener, passing the
 * affiliate captured when the row was bound.
 */
package affiliate;

import android.view.View;

import app.account.NamedItem;

import app.ui.ProviderSearchFragment;

public class ItemClickListener implements View.OnClickListener{
    public final AffiliateListAdapter adapter;
    public final NamedItem affiliate;
    public ItemClickListener(AffiliateListAdapter adapter, NamedItem affiliate){
        this.adapter = adapter;
        this.affiliate = affiliate;
    }
    /**
     * The adapter's listener must be a ProviderSearchFragment, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onClick(View v) {
        ((ProviderSearchFragment) adapter.listener).selectAffiliate(affiliate);
    }
}
