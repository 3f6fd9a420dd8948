package app.norvefen.catalog;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.Curator;

/**
 * What a catalog entry (carousel item, swim lane item, page block) points at. Tags are the values
 * the backend sends in "type" fields; the first tag is the one written back.
 */
public enum ItemKind {
    NA(null, "NA"),
    ContentItem(CatalogContent.class, "CONTENT", "contentId"),
    CuratorItem(Curator.class, "CURATOR", "curatorId"),
    Deeplink(null, "DEEPLINK", "DEEP_LINK"),
    ItemList(null, "ITEM_LIST", "LIST"),
    ItemListPlaceholder(null, "ITEM_LIST_PLACEHOLDER"),
    ItemListUnderlyingORPlaceholder(null, "ITEM_LIST_UNDERLYING_OR_PLACEHOLDER"),
    Placeholder(null, "PLACEHOLDER");

    /** Model class an entry of this kind resolves to in the registry; null when none. */
    public final Class<? extends CachedModel> modelClass;
    public final String[] tags;

    ItemKind(Class<? extends CachedModel> modelClass, String... tags) {
        this.modelClass = modelClass;
        this.tags = tags;
    }

    /**
     * Matches any tag ignoring case; unknown or null gives NA.
     */
    public static ItemKind fromTag(String tag) {
        if (tag == null) {
            return NA;
        }
        for (ItemKind kind : values()) {
            for (String t : kind.tags) {
                if (t.equalsIgnoreCase(tag)) {
                    return kind;
                }
            }
        }
        return NA;
    }

    /**
     * Matches the constant name ignoring case, then the tags; unknown or null gives NA.
     */
    public static ItemKind fromName(String name) {
        if (name == null) {
            return NA;
        }
        for (ItemKind kind : values()) {
            if (kind.name().equalsIgnoreCase(name)) {
                return kind;
            }
        }
        return fromTag(name);
    }

    /** An entry that can name the model it stands for. */
    public interface Kinded {
        <T extends CachedModel> T findItemOfType(Class<T> type);
    }

    /** An entry that can be viewed as another model. */
    public interface Castable {
        <T> T getAs(Class<T> type);
    }
}
