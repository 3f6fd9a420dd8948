package detail;

import android.app.Activity;
import android.content.res.Resources;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.view.CardView_Port;

import java.util.ArrayList;
import java.util.List;

import app.account.Artist;
import app.account.BaseModel;
import app.account.CatalogContent;
import app.account.RoleGroup;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.cards.GridCardPresenter;
import app.content.ArtistRequest;
import app.dialog.BaseViewModel;
import app.dialog.WidgetSpec;
import app.ui.model.CardRows;
import app.ui.model.GridCardItem;

/**
 * Model of the artist page: loads the artist, with its filmography (the role groups in contents),
 * through ArtistRequest, then lists the titles as grid cards on phones, or as one swimlane on
 * tablets (getCardFactory).
 */
public class ArtistViewModel extends BaseViewModel {
    /** The artist the page was opened with; set before start. */
    public Artist initialArtist = null;
    /** The loaded artist; null until the request answered. */
    public Artist artist = null;
    /** The request in flight, at most one. */
    public ArtistRequest request = null;
    /** Tablet only: the row holding the filmography. */
    public WidgetSpec cardFactory = null;

    public ResponseListener<List<Artist>> responseListener = new ResponseListener<List<Artist>>() {
        @Override
        public boolean accept(boolean found) {
            // Responses are dropped once the model is cleared.
            return !needsRefresh;
        }

        @Override
        public void onSuccess(List<Artist> response, boolean found, BaseApiRequest.RequestParams params) {
            // partial results are not used
        }

        @Override
        public void onResult(List<Artist> response, boolean found, BaseApiRequest.RequestParams params) {
            request = null;
            // An empty answer keeps the artist the page was opened with.
            artist = response == null || response.isEmpty() ? initialArtist : response.get(0);
            refreshState(false);
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams params) {
            request = null;
            ArtistViewModel.this.onError(error);
        }
    };

    /**
     * Returns true while the artist is being loaded. The first check sends the request; without an
     * initial artist there is nothing to load.
     */
    @Override
    public boolean tryLoadSync(boolean refresh, boolean user) {
        if (request != null) {
            return true;
        }
        if (initialArtist == null || (artist != null && !refresh)) {
            return false;
        }
        request = new ArtistRequest(AppUtils.appContext, responseListener, new ArtistRequest.ArtistRequestParams(initialArtist));
        RequestManager.instance.add(request);
        return true;
    }

    /** Column count of the phone grid. */
    public int spanCount(Resources res) {
        return res.getInteger(R.integer.grid_view_all_col_span);
    }

    public WidgetSpec getCardFactory() {
        return cardFactory;
    }

    /** The titles of the artist's role groups, each once, in the order given. */
    public List<CatalogContent> getFilmography() {
        List<CatalogContent> titles = new ArrayList<>();
        if (artist == null) {
            return titles;
        }
        synchronized (artist.contents) {
            for (RoleGroup group : artist.contents) {
                if (group.mergedSources == null) {
                    continue;
                }
                for (BaseModel source : group.mergedSources) {
                    if (source instanceof CatalogContent && !titles.contains(source)) {
                        titles.add((CatalogContent) source);
                    }
                }
            }
        }
        return titles;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources res, boolean forceReloadData) {
        List<WidgetSpec> newItems = new ArrayList<>();
        List<CatalogContent> titles = getFilmography();
        if (activity == null || res == null || titles.isEmpty()) {
            return newItems;
        }
        if (AppUtils.isTabletDevice(activity)) {
            cardFactory = CardRows.buildSimpleSwimlane(titles, artist.name, "Artist", true,
                    res.getDimensionPixelSize(R.dimen.card_height_home_swimlane), null, activity, res, -1, null, null);
            return newItems;
        }
        int spacing = res.getDimensionPixelSize(R.dimen.playlist_grid_margin);
        int padding = res.getDimensionPixelSize(R.dimen.default_margin);
        int span = spanCount(res);
        int cardHeight = GridCardPresenter.portraitHeight(spacing, activity, padding, padding, span);
        int spare = GridCardPresenter.spareWidth(spacing, activity, padding, padding, span);
        int position = 0;
        for (CatalogContent title : titles) {
            position++;
            newItems.add(new GridCardItem(title, artist, res, CardView_Port.class, cardHeight, true, position, span, spare, spacing / 2, false, null));
        }
        return newItems;
    }
}
