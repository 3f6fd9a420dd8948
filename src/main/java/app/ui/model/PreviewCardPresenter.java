/*
 * Card presenter for a preview slot that can hold a page block or a content item. The constructor
 * stores a deeplink block for content items and rejects any data that cannot be searched by kind;
 * later methods rely on this when they cast item. findPrimaryEpisode picks the playable preview,
 * and findSession, hasSessionId and toString all go through it. The getters choose a title, title
 * graphic or detail text according to the data's type.
 */
package app.ui.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.PreviewCardView;

import app.account.CachedModel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.PageBlock;
import model.PlaySession;
import app.cards.CardPresenter;
import app.filterdrawer.CardImageSizing;
import app.norvefen.catalog.ContentType;
import app.norvefen.catalog.ItemKind;

public class PreviewCardPresenter extends CardPresenter<CachedModel> implements ImageHelper.ImageSource {
    /**
     * Set from the content item's deeplink, not from the block argument; null for other data, and
     * returned by getArtist.
     */
    public PageBlock block;

    public PreviewCardPresenter(CachedModel data, PageBlock block, CardImageSizing.CardImageType imageSizeType, Resources r, Class<? extends BaseCardView> viewClazz, int width, int padding, boolean landscapeOrPortrait, boolean leftMarginOrGrid) {
        super(
                data,
                block,
                imageSizeType,
                r,
                viewClazz,
                width,
                width,
                padding,
                landscapeOrPortrait,
                leftMarginOrGrid,
                false,
                false,
                false,
                null
        );

        if (data instanceof ContentItem) {
            this.block = ((ContentItem) data).getDeeplinkIntent(r);
        } else {
            this.block = null;
        }

        // The check runs after super, so unsuitable data still reaches the base constructor before
        // the exception is thrown.
        if (!(data instanceof ItemKind.Kinded)) {
            throw new RuntimeException("DEV ERROR " + data);
        }
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return PreviewCardView.class;
    }

    @Override
    public String getImageUrl() {
        String url = null;
        // Takes the first image whose type matches TITLE_GRAPHIC in any letter case; a page block
        // reads an attribute of that name, and other data gives null.
        if (item instanceof ContentItem) {
            for (ContentItem.ImageInfo image : ((ContentItem) item).images) {
                if (image.imageType.equalsIgnoreCase("TITLE_GRAPHIC")) {
                    url = image.url;
                    break;
                }
            }
        } else if (item instanceof PageBlock) {
            url = ((PageBlock) item).getAttributeValue("TITLE_GRAPHIC");
        }
        return url;
    }

    /**
     * Returns a page block's description or a content item's detail, and null for any other type.
     */
    public String getDetailText() {
        String url = null;
        if (item instanceof PageBlock) {
            url = ((PageBlock) item).description;
        } else if (item instanceof ContentItem) {
            url = ((ContentItem) item).detail;
        }
        return url;
    }

    @Override
    public CachedModel getArtist() {
        return block;
    }

    public CatalogContent findPrimaryEpisode() {
        CatalogContent content;
        CatalogContent primary;
        CatalogContent preview;

        content = ((ItemKind.Kinded) this.item).findItemOfType(CatalogContent.class);
        // A preview item declared on a page block takes precedence over every case below.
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

        // Otherwise the first preview of the chosen content is used: a movie with previews A and B
        // gives A, and content with no previews gives null.
        if (primary == null) {
            primary = (preview != null && !preview.getPreviews().isEmpty())
                    ? preview.getPreviews().get(0)
                    : null;
        }

        return primary;
    }

    /**
     * Null when no episode is found or the episode has no play session.
     */
    public PlaySession findSession() {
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
     * Compares the session's media URL with the given id; with no session the result is false.
     */
    public boolean hasSessionId(String brightcoveVideolId) {
        PlaySession session = findSession();
        return session != null && session.getMediaUrl().equals(brightcoveVideolId);
    }

    @Override
    public String toString() {
        // Calls findSession, so each print repeats the full episode lookup.
        StringBuilder sb = new StringBuilder("[");
        sb.append(super.toString());
        sb.append(" , session:");
        sb.append(findSession());
        return sb.append("]").toString();
    }

    @Override
    public CharSequence getTitleText() {
        // A non-empty page block subtitle replaces the item name as the card title.
        return (item instanceof PageBlock) && !TextUtils.isEmpty(((PageBlock) item).subtitle)
                ? ((PageBlock) item).subtitle
                : getItemName();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isFocusable() {
        return true;
    }
}
