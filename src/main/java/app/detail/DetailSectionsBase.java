/*
 * Builds the list of widgets for a content detail page, choosing the layout by content type. For a
 * series, it emits the selected season's row with its episode cards, the more-like-this row, the
 * extras rows and a series info footer. It then scans the result and records in the index fields
 * where each part starts and ends. Movies get the more-like row, cast, extras and one swimlane per
 * stunt category. Episodes get one swimlane for the season of their parent, followed by cast. The
 * two text providers supply card titles for the extras rows and the episode rows.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;

import com.lionsgate.norvefen.R;
import com.alroto.handheld.ui.view.RowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.account.CachedModel;
import app.account.RecommenderCarousel;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.cards.CardPresenter;
import app.cards.PresenterRow;
import app.norvefen.catalog.ContentType;
import app.dialog.DetailPresenter;
import app.dialog.WidgetSpec;
import app.filterdrawer.CardImageSizing;
import app.ui.model.CardRows;
import app.ui.model.CastCrewRow;
import app.ui.model.EpisodeCardItem;
import app.ui.model.SeasonRow;
import app.ui.model.SeriesInfoRow;
import app.update.MetadataBuilder;
import models.MediaGroup;

/**
 * Builds the rows of a content detail page.
 */
public abstract class DetailSectionsBase extends DetailPresenter {
    /**
     * Each index is -1 when its part is absent. The indexes are recomputed only when a series page
     * is built; other content types leave them unchanged.
     */
    public int resumeIndex = -1;
    public int footerIndex = -1;
    public int firstRowIndex = -1;
    public int rowEndIndex = -1;
    public int moreLikeIndex = -1;
    public int episodeEndIndex = -1;
    /**
     * Holds the last more-like row built, or null when there are no recommendations. The indexing
     * scan compares it by identity.
     */
    public PresenterRow moreLikeRow;

    public final void addExtrasRows(List<WidgetSpec> sections, Activity activity, Resources r) {
        List<CatalogContent> items;
        // A seasoned series collects extras from each of its children; any other type collects
        // them only from itself.
        if (ContentType.SeriesSeasoned == item.contentType) {
            items = item.getChildren();
        } else {
            items = Arrays.asList(item);
        }
        // Extras rows follow the children's index order.
        Collections.sort(items, CatalogContent.indexComparator);
        for (final CatalogContent item : items) {
            final List<CatalogContent> extraMaterials = item.getBonusMaterials();
            Collections.sort(extraMaterials, CatalogContent.indexComparator);
            String extrasTitle = item.title + " " + r.getString(R.string.extras);

            PresenterRow extrasRow = CardRows.buildSwimlane(extraMaterials, null, null,
                    extrasTitle, null, "Detail-Extras-" + item.getName(),
                    CardImageSizing.CardImageType.Extra, null, RowView.class, -1, false, false, false, false, false, false,
                    false,
                    r.getDimensionPixelSize(R.dimen.card_height_details_extra),
                    extrasCardStyle, activity, r, -1, null, true, false, null);
            // A null row is skipped.
            if (extrasRow != null) {
                sections.add(extrasRow);
            }
        }
    }

    @Override
    public boolean supportsRefresh() {
        // Series and seasoned series report no refresh support; all other types do.
        return item.contentType != ContentType.SeriesSeasoned && item.contentType != ContentType.Series;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources r, boolean force) {
        ArrayList<WidgetSpec> sections = new ArrayList<>();
        RecommenderCarousel carousel = RecommenderCarousel.CarouselType.MoreLike.getOrCreate(item, null);
        // A missing carousel is treated as empty, which leaves moreLikeRow null.
        List<CatalogContent> moreLike = (carousel == null) ? Collections.emptyList() : carousel.getContentItems();
        moreLikeRow = (moreLike.isEmpty()) ? null : CardRows.buildSwimlane(moreLike, null, null,
                r.getString(R.string.others_watched).toUpperCase(),
                null, "Detail_MoreLikeThis", CardImageSizing.CardImageType.Swimlane, null, RowView.class,
                -1, false, false, false, false, false, false, false,
                r.getDimensionPixelSize(R.dimen.card_height_details_swimlane),
                plainTitleProvider, activity, r, -1, null, true, false, null);
        ContentType contentType = item.contentType;
        // Series pages get no cast row. The movie and episode branches add it when present.
        CastCrewRow castRow = (contentType == ContentType.SeriesSeasoned || contentType == ContentType.Series)
                ? null : new CastCrewRow(item);
        if (contentType == ContentType.SeriesSeasoned || contentType == ContentType.Series) {
            SeasonRow seasonRow = null;
            CatalogContent selectedSeason = null;
            List<CatalogContent> episodes = null;
            synchronized (items) {
                // reuse the current season row unless the list is empty or starts with something else
                if (!(!items.isEmpty() && !force) && !force || items.isEmpty() || !(items.get(0) instanceof SeasonRow)) {
                    seasonRow = new SeasonRow(item);
                } else {
                    seasonRow = (SeasonRow) items.get(0);
                }
            }

            boolean hasEpisodes = false;
            // Without season data there is no selected season, so no episodes are shown.
            selectedSeason = (seasonRow.season == null) ? null : seasonRow.season.findSeason(seasonRow.selectedNumber, true);
            if (selectedSeason != null) {
                episodes = selectedSeason.getChildren();
                if (!episodes.isEmpty()) {
                    hasEpisodes = true;
                } else {
                    // When the season has no direct children, its Episode-typed children are used
                    // instead.
                    episodes = selectedSeason.getChildrenOfType(ContentType.Episode);
                    if (!episodes.isEmpty()) {
                        hasEpisodes = true;
                    }
                }
            }

            // The season row is added only when the selected season has episodes. Without
            // episodes, the list starts with the more-like or extras rows.
            if (hasEpisodes) {
                sections.add(seasonRow);
                for (Iterator<CatalogContent> it = episodes.iterator(); it.hasNext(); ) {
                    CatalogContent episode = it.next();
                    EpisodeCardItem card = new EpisodeCardItem(episode, r, activity);
                    if (!it.hasNext()) {
                        // last item in list gets extra bottom padding
                        card.cachedPosition = Math.round(r.getDisplayMetrics().density * 39.0F);
                    }
                    sections.add(card);
                }
            }
            if (moreLikeRow != null && !moreLikeRow.isEmpty()) {
                sections.add(moreLikeRow);
            }

            addExtrasRows(sections, activity, r);
            sections.add(new SeriesInfoRow(item, activity, r, plainTitleProvider));
            // Reset before scanning, so indexes from an earlier build do not survive.
            footerIndex = moreLikeIndex = rowEndIndex = firstRowIndex = episodeEndIndex = resumeIndex = -1;
            WidgetSpec previous = null;
            // Example: for [SeasonRow, Ep, Ep, moreLike, extras, info], resumeIndex becomes 1 and
            // episodeEndIndex 2, set when moreLike follows an episode. moreLikeIndex becomes 3 and
            // firstRowIndex 4.
            for (int i = 0; i < sections.size(); i++) {
                final WidgetSpec current = sections.get(i);
                // Marks the last episode card at the first non-episode entry that follows it.
                if (!(current instanceof EpisodeCardItem) && previous instanceof EpisodeCardItem) {
                    episodeEndIndex = i - 1;
                }
                final boolean isPresenterRow = (current instanceof PresenterRow);

                if (!isPresenterRow && previous instanceof PresenterRow) {
                    // Records the last row other than moreLikeRow that is followed by a non-row
                    // entry. If several rows qualify, the last one wins.
                    if (previous != moreLikeRow) {
                        rowEndIndex = i - 1;
                    }
                }
                if (current instanceof SeasonRow) {
                    resumeIndex = i + 1;
                } else if (isPresenterRow) {
                    if (current == moreLikeRow) {
                        moreLikeIndex = i;
                    } else if (firstRowIndex == -1) {
                        firstRowIndex = i;
                    }
                } else if (current instanceof SeriesInfoRow) {
                    footerIndex = i;
                }
                previous = current;
            }
        } else if (contentType == ContentType.Movie) {
            if (moreLikeRow != null && !moreLikeRow.isEmpty()) {
                sections.add(moreLikeRow);
            }
            if (castRow != null) {
                sections.add(castRow);
            }

            addExtrasRows(sections, activity, r);

            // stunt movie rows
            final List<MediaGroup> mediaCategories = item
                    .getStuntCategories();
            for (MediaGroup category : mediaCategories) {
                final List<CatalogContent> carouselItems = category.getItems(ContentType.Movie);
                // Removal matches by CatalogContent.equals.
                carouselItems.remove(item); // don't add current item
                Collections.sort(carouselItems, CatalogContent.popularityComparator);
                PresenterRow row = CardRows.buildSimpleSwimlane(carouselItems, category.name,
                        "Detail-Swimlane-" + category.name, false, r.getDimensionPixelSize(R.dimen.card_height_details_swimlane),
                        null, activity, r, -1, null, null);
                if (row != null) {
                    sections.add(row);
                }
            }
        } else if (contentType == ContentType.Episode) {
            final List<CatalogContent> seasons;
            if (contentType == ContentType.Episode) {
                seasons = Arrays.asList(item.getSeasonOfParent());
            } else {
                seasons = item.getChildren();
            }
            Collections.sort(seasons, CatalogContent.indexComparator);
            for (CatalogContent s : seasons) {
                // Null entries and children that are not seasons are skipped.
                if (s == null || s.contentType != ContentType.Season) {
                    continue;
                }
                List<CatalogContent> episodes;
                List<CatalogContent> children = s.getChildren();
                // A season with neither direct children nor Episode-typed children adds no row.
                if (children.isEmpty()) {
                    children = s.getChildrenOfType(ContentType.Episode);
                    if (children.isEmpty()) {
                        // invalid season, try next one
                        continue;
                    }
                }
                episodes = children;

                Collections.sort(episodes, CatalogContent.indexComparator);
                PresenterRow episodeRow = CardRows.buildSwimlane(episodes, null, null,
                        s.title, null, "Detail-Swimlane-" + s.getName(),
                        CardImageSizing.CardImageType.Swimlane, null, RowView.class, -1, false, false, true, false, false, false,
                        false,
                        r.getDimensionPixelSize(R.dimen.card_height_details_swimlane),
                        episodeCardStyle, activity, r, -1, null, true, false, null);
                // Null or empty rows are skipped.
                if (episodeRow != null && !episodeRow.isEmpty()) {
                    sections.add(episodeRow);
                }
            }
            if (castRow != null) {
                sections.add(castRow);
            }
        }
        return sections;
    }

    /**
     * Extras cards show the item's name, with duration and episode range as the second line.
     */
    public CardPresenter.TextProvider extrasCardStyle = new CardPresenter.TextProvider() {
        @Override
        public boolean hasFallbackTitle() {
            return false;
        }

        @Override
        public CharSequence getPrimaryTitle(CachedModel o, Resources r) {
            CatalogContent item = EntityHelper.toEntity(o);
            // Null when the model does not map to a CatalogContent.
            return (item != null) ? item.getName() : null;
        }

        @Override
        public CharSequence getSecondaryTitle(CachedModel o, Resources r) {
            CatalogContent item = EntityHelper.toEntity(o);
            // Models that do not map to a CatalogContent get no second line.
            if (item != null) {
                MetadataBuilder info = new MetadataBuilder(item, r);
                info.addDuration();
                info.addEpisodeRange(false);
                return info.build();
            }
            return null;
        }
    };

    /**
     * Episode cards show the proper title, with rating, duration and episode range passed to
     * MetadataBuilder for the second line.
     */
    public CardPresenter.TextProvider episodeCardStyle = new CardPresenter.TextProvider() {
        @Override
        public boolean hasFallbackTitle() {
            return false;
        }

        @Override
        public CharSequence getPrimaryTitle(CachedModel o, Resources r) {
            // The model must be a CatalogContent, or the cast throws ClassCastException.
            return ((CatalogContent) o).titleProper;
        }

        @Override
        public CharSequence getSecondaryTitle(CachedModel o, Resources r) {
            MetadataBuilder info = new MetadataBuilder(EntityHelper.toEntity(o), r);
            info.addRating();
            info.addDuration();
            info.addEpisodeRange(false);
            return info.build();
        }
    };
}
