/*
 * Task tied to a BaseAffiliateFragment that returns the result holder it was built with. On
 * execute, it hands the holder's loader to the fragment and then queues action 4.
 */
package app.ui;

import app.config.ContentState;
import app.update.PausableExecutor;
import app.tasks.ActionRunnable;

public class DetailSectionItem extends ContentState.Task {
    public final BaseAffiliateFragment owner;
    public final ContentState.Result data;

    public DetailSectionItem(BaseAffiliateFragment owner, String name, ContentState.Result holder) {
        super(name);
        this.owner = owner;
        this.data = holder;
    }

    @Override
    public ContentState.Result getResult() {
        return this.data;
    }

    @Override
    public void execute(ContentState.Result holder) {
        // The loaded state goes to handleAuthResult first, then ActionRunnable code 4 is
        // dispatched on the helper's own queue.
        this.owner.handleAuthResult(holder.loader);
        // Used as an AuthFormFragment so that its helper executor can receive the follow-up
        // ActionRunnable.
        AuthFormFragment authFormFragment = this.owner;
        PausableExecutor helper = authFormFragment.helper;
        helper.dispatch(new ActionRunnable(authFormFragment, 4), helper.owner, false, -1L);
    }
}
