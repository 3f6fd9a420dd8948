package player;

import com.android.volley.VolleyError;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;

import app.account.CatalogContent;
import app.api.BaseApiRequest;
import app.api.ResponseListener;

/**
 * Receives the content the cast device plays, then its parent, and hands each result back to
 * CastManager.processContentChange. The first answer passes FALSE, so a missing parent is asked
 * for next; the parent's answer passes TRUE, which ends the lookup.
 */
public final class ContentLoadCallback implements ResponseListener<List<CatalogContent>> {
    public final CastManager manager;
    public final RemoteMediaClient remoteMediaClient;
    public final boolean sessionEnding;
    public final String reason;
    public final int contentId;

    public ContentLoadCallback(CastManager manager, RemoteMediaClient remoteMediaClient, boolean sessionEnding, String reason, int contentId) {
        this.manager = manager;
        this.remoteMediaClient = remoteMediaClient;
        this.sessionEnding = sessionEnding;
        this.reason = reason;
        this.contentId = contentId;
    }

    @Override
    // Only the deliveries on the main thread are wanted, not the call made while parsing.
    public boolean accept(boolean parsing) {
        return !parsing;
    }

    @Override
    public void onResult(List<CatalogContent> response, boolean found, BaseApiRequest.RequestParams params) {
    }

    @Override
    public void onSuccess(List<CatalogContent> response, boolean found, BaseApiRequest.RequestParams params) {
        final CatalogContent current = this.manager.currentContent;
        final boolean parentAnswer = current != null && current.getCacheKey(false) == this.contentId;
        if (!parentAnswer && response != null) {
            for (CatalogContent item : response) {
                if (item != null && item.getCacheKey(false) == this.contentId) {
                    this.manager.currentContent = item;
                    break;
                }
            }
        }
        this.manager.processContentChange(parentAnswer, this.remoteMediaClient, this.sessionEnding, this.reason, this.contentId);
    }

    @Override
    public void onError(VolleyError error, BaseApiRequest.RequestParams params) {
        this.manager.processContentChange(true, this.remoteMediaClient, this.sessionEnding, this.reason, this.contentId);
    }
}
