package app.dialog;

import android.app.Activity;
import android.content.res.Resources;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

import app.account.Questionnaire;
import app.config.ContentLoaders;
import app.config.ContentState;

public class ListViewModel extends BaseViewModel {
    public final List<Questionnaire> sourceItems = new ArrayList<>();

    /**
     * Copies the questions synchronously and returns false, so startPopulate moves straight to
     * populateNeeded.
     */
    @Override
    public boolean loadDataAsync(LifecycleOwner lifecycleOwner, boolean force) {
        sourceItems.clear();
        sourceItems.addAll(ContentLoaders.instance.faqLoader.getData());
        return false;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources res, boolean forceReloadData) {
        return null;
    }

    public Observer<ContentState.Result> observer = new StateObserver(this);

    @Override
    public void onCleared() {
        super.onCleared();
        ContentLoaders.instance.unobserve(observer);
    }

    /**
     * On the startDataLoad path this starts the loader and returns true. The observer's
     * refreshState then advances from dataLoading. Otherwise it is true (keep loading) only while
     * the loader is not ready yet or whileLoadSync is set.
     */
    @Override
    public boolean tryLoadSync(boolean populateOnLoad, boolean whileLoadSync) {
        if (populateOnLoad)
            ContentLoaders.instance.faqLoader.load(observer, null, false);
        return populateOnLoad || !ContentLoaders.instance.faqLoader.isLoaded() || whileLoadSync;
    }
}
