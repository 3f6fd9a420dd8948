/*
 * Full-width presenter for the top preview on a detail screen, built from a page block or a
 * content item. Like PreviewCardPresenter, it stores a deeplink block, requires data that can be
 * searched by kind, and resolves the playable preview through findPrimaryEpisode. getSessionInfo,
 * hasSessionId and toString all use that method. Unlike that card, it is selectable and not
 * focusable.
 */
package app.ui.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.PreviewDetailView;

import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.CachedModel;
import app.account.PageBlock;
import model.PlaySession;
import app.cards.CardPresenter;
import app.filterdrawer.CardImageSizing;
import app.norvefen.catalog.ContentType;
import app.norvefen.catalog.ItemKind;

public class PreviewDetailPresenter extends CardPresenter<CachedModel> {
    public PageBlock block;

    public PreviewDetailPresenter(CachedModel data, Resources r, int screenWidth) {
        // The screen width fills both size arguments, and no page block is passed to the base
        // class.
        super(
                data,
                null, /* PageBlock */
                CardImageSizing.CardImageType.TopPreview,
                r,
                PreviewDetailView.class,
                screenWidth,
                screenWidth,
                0,
                false,
                false,
                false,
                true,
                false,
                null
        );

        // Set from the content item's deeplink and left null for page blocks or other data.
        if (data instanceof ContentItem) {
            block = ((ContentItem) data).getDeeplinkIntent(r);
        } else {
            block = null;
        }

        if (!(data instanceof ItemKind.Kinded)) {
            throw new RuntimeException("DEV ERROR " + data);
        }
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return PreviewDetailView.class;
    }

    /**
     * Returns the first catalog content found by the kind search; the constructor check makes the
     * cast hold.
     */
    public CatalogContent getContentKey() {
        return ((ItemKind.Kinded) item).findItemOfType(CatalogContent.class);
    }

    /**
     * Returns a page block's description or a content item's detail text, and null otherwise.
     */
    public String getDetailImageUrl() {
        String url = null;
        if (item instanceof PageBlock) {
            url = ((PageBlock) item).description;
        } else if (item instanceof ContentItem) {
            url = ((ContentItem) item).detail;
        }
        return url;
    }

    public CatalogContent findPrimaryEpisode() {
        CatalogContent content;
        CatalogContent primary;
        CatalogContent preview;

        // Order of choice: a page block's own preview item, then preview or bonus content itself,
        // then the first preview of the content, or of its top content when it has no previews and
        // a top id.
        content = ((ItemKind.Kinded) this.item).findItemOfType(CatalogContent.class);
        primary = (this.item instanceof PageBlock) ? ((PageBlock) this.item).getPreviewItem() : null;
        if (primary == null && content != null
                && (content.contentType == ContentType.Preview || content.contentType == ContentType.Bonus)) {
            // a preview or bonus item is played itself
            preview = content;
            primary = content;
        } else {
            if (primary == null && content != null && content.getPreviews().isEmpty() && content.topId != null) {
                // without previews of its own, look at the top level content
                content = content.getTopContent();
            }
            preview = content;
        }

        // For example, content with previews A and B and no block preview yields A; no previews
        // anywhere yields null.
        if (primary == null) {
            primary = (preview != null && !preview.getPreviews().isEmpty())
                    ? preview.getPreviews().get(0)
                    : null;
        }

        return primary;
    }

    /**
     * Uses a non-empty page block subtitle, otherwise the item name.
     */
    public String getDisplayTitle() {
        if ((item instanceof PageBlock) && !TextUtils.isEmpty(((PageBlock) item).subtitle)) {
            return ((PageBlock) item).subtitle;
        } else {
            return getItemName();
        }
    }

    public PlaySession getSessionInfo() {
        CatalogContent episode = findPrimaryEpisode();
        if (episode != null) {
            PlaySession session = episode.getPlaySession();
            if (session != null) {
                return session;
            }
        }
        return null;
    }

    /**
     * False when no session exists; otherwise the session's media URL must equal the id exactly.
     */
    public boolean hasSessionId(String brightcoveVideolId) {
        PlaySession session = getSessionInfo();
        return session != null && session.getMediaUrl().equals(brightcoveVideolId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(super.toString());
        sb.append(" , session:");
        sb.append(getSessionInfo());
        return sb.append("]").toString();
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isFocusable() {
        return false;
    }
}
