/*
 * Card presenter for an episode in a series list. Its title provider styles the episode name in
 * two parts, and the constructor builds a one-line metadata label from the same content. The card
 * is selectable but does not take focus.
 */
package app.ui.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;

import com.lionsgate.norvefen.R;
import com.alroto.handheld.ui.view.EpisodeCardView;

import app.account.CatalogContent;
import app.cards.CardPresenter;
import app.account.CachedModel;
import app.filterdrawer.CardImageSizing;
import app.filterdrawer.TextAppearance;
import app.update.MetadataBuilder;

public class EpisodeCardItem extends CardPresenter<CatalogContent> {

    public final String label;

    public EpisodeCardItem(CatalogContent content, Resources r, Context context) {
        // Both size arguments use the series episode image height dimension, with no margin.
        super(
                content,
                null, /* PageBlock */
                CardImageSizing.CardImageType.Swimlane,
                r,
                EpisodeCardView.class,
                r.getDimensionPixelSize(R.dimen.series_episode_image_height),
                r.getDimensionPixelSize(R.dimen.series_episode_image_height),
                0,
                false,
                false,
                true,
                true,
                false,
                new TextProvider() {

                    @Override
                    public CharSequence getPrimaryTitle(CachedModel data, Resources r) {
                        // Appearances are loaded from the context on every call and applied as
                        // spans over the name. In "Pilot - Part 2" the index is 5, so characters 0
                        // to 5 get the heading style and the rest, separator included, get the
                        // paragraph style. A name with no separator, or one that starts with it,
                        // is styled entirely as heading.
                        SpannableString text = new SpannableString(data.getName());

                        // the part after " - " gets its own style
                        int index = data.getName().indexOf(" - ");

                        TextAppearance.Appearance appearance_p1_a_left_w = TextAppearance.loadAppearance(context, R.style.h4_a_left);
                        TextAppearance.Appearance appearance_P1_A_LEFT_GRAY = TextAppearance.loadAppearance(context, R.style.p1_a_left);
                        if (index > 0) {
                            appearance_p1_a_left_w.applySpans(text, 0, index);
                            appearance_P1_A_LEFT_GRAY.applySpans(text, index, text.length());
                        } else {
                            appearance_p1_a_left_w.applySpans(text, 0, text.length());
                        }

                        return text;
                    }

                    @Override
                    public CharSequence getSecondaryTitle(CachedModel data, Resources r) {
                        return null;
                    }

                    @Override
                    public boolean hasFallbackTitle() {
                        return false;
                    }
                });

        // Label parts are added in a fixed order: certificate, duration, genres, episode range and
        // tagline; build then produces the text.
        MetadataBuilder builder = new MetadataBuilder(content, r);
        builder.addCertificate();
        builder.addDuration();
        builder.addGenres(2);
        builder.addEpisodeRange(false);
        builder.addTagline();
        label = builder.build();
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
