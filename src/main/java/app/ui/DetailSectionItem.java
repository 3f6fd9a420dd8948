package app.ui;

import options.OptionList;
import app.update.PausableExecutor;
import app.tasks.ActionRunnable;

public class DetailSectionItem extends OptionList.Entry {
    public final BaseAffiliateFragment.Owner owner;
    public final OptionList.Holder data;

    public DetailSectionItem(BaseAffiliateFragment.Owner owner2, String str, OptionList.Holder holder) {
        super(str);
        this.owner = owner2;
        this.data = holder;
    }

    @Override
    public OptionList.Holder getData() {
        return this.data;
    }

    @Override
    public void onItemSelected(OptionList.Holder holder) {
        // The selected value goes to handleAuthResult first, then ActionRunnable code 4 is
        // dispatched on the helper's own queue.
        this.owner.fragment.handleAuthResult(holder.value);
        AuthFormFragment authFormFragment = this.owner.fragment;
        PausableExecutor helper = authFormFragment.helper;
        helper.dispatch(new ActionRunnable(authFormFragment, 4), helper.owner, false, -1L);
    }
}
