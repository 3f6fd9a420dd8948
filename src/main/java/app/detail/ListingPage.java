/*
 * Picks the block loader for a catalog tab from its type string, and folds that loader's loading
 * state into the home row builder's loading check.
 */
package app.detail;

import java.util.List;

import app.account.PageBlock;
import app.config.ContentLoaders;
import app.config.ContentState;
import app.content.BlockRequest;

/**
 * Base class for all catalog tabs (featured/series/movies/home)
 */

public class ListingPage extends HomeRowBuilder {
    public String type = null;

    @Override
    public String getPageName() {
        return type;
    }

    @Override
    public boolean shouldShowTitles() {
        return false;
    }

    public final ContentState<List<PageBlock>, BlockRequest> getCatalog() {
        // Matching ignores case. Any other type, including null, throws.
        if ("featured".equalsIgnoreCase(type)) {
            return ContentLoaders.instance.featuredBlockLoader;
        } else if ("series".equalsIgnoreCase(type)) {
            return ContentLoaders.instance.seriesBlockLoader;
        } else if ("movies".equalsIgnoreCase(type)) {
            return ContentLoaders.instance.moviesBlockLoader;
        } else if ("home".equalsIgnoreCase(type)) {
            return ContentLoaders.instance.homeBlockLoader;
        } else {
            throw new RuntimeException("DEV ERROR");
        }
    }

    @Override
    public boolean tryLoadSync(boolean refresh, boolean user) {
        boolean needsRefresh = user;
        if (refresh) {
            // A refresh reloads the catalog with liveDataObserver attached.
            getCatalog().load(liveDataObserver, null, true);
        } else {
            getCatalog().addObserver(liveDataObserver);
            // The page waits while the catalog is pending and not yet loaded, or when user is set.
            // The result is passed to super as its user flag.
            needsRefresh = (!getCatalog().isLoaded() && getCatalog().isPending()) || user;
        }
        return super.tryLoadSync(refresh, needsRefresh);
    }

}
