/*
 * Shows the SpoolUp recommender items in one of two modes chosen by how many items there are. A
 * single catalog item shows its titles with play and dismiss buttons; several items become a row
 * of image tiles loaded with Glide, each tagged with its content and index. clickListener plays
 * the chosen content through OperationPlayback or just dismisses, and finishes the activity either
 * way. The activity finishes at once when nothing could be shown.
 */
package com.alroto.handheld;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;

import java.util.List;

import app.account.RecommenderCarousel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.filterdrawer.CardImageSizing;
import login.SingleItemLayoutListener;
import reporting.ErrorReporter;
import app.update.LocaleManager;
import app.update.PausableExecutor;

public class SpoolUpActivity extends FragmentActivity implements PausableExecutor.PausableExecutorOwner {
    /**
     * Returned by getExecutor for the PausableExecutorOwner interface.
     */
    public PausableExecutor presenter = new PausableExecutor(this);


    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context so resources resolve in the locale chosen by LocaleManager.
        super.attachBaseContext(LocaleManager.instance.wrapContext(base));
    }

    public String logTag = "SpoolUpActivity";
    public android.widget.ImageView backgroundImage;
    public List<ContentItem> items;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spool_up);
        backgroundImage = findViewById(R.id.background_image);
        RecommenderCarousel.CarouselType spooItems = RecommenderCarousel.CarouselType.SpoolUp;

        // Works on a copy from a newly created SpoolUp carousel. clickListener reads from this
        // list later.
        items = spooItems.create().getItemsCopy();


        android.widget.ImageView container =  backgroundImage;
        // With one item the background is set by a layout listener once layout happens; otherwise
        // it is the fixed main_back drawable.
        if (items.size() == 1)
        {
            container.addOnLayoutChangeListener(new SingleItemLayoutListener(this));
        }
        else
        {
            container.setImageResource(R.drawable.main_back);
        }

        android.widget.LinearLayout listContainer = (android.widget.LinearLayout) findViewById(R.id.listContent);
        boolean configure = false;

        if (items.size() == 1)
        {
            final CatalogContent cActual = items.get(0).getContentAs(CatalogContent.class);
            // A single item that is not a CatalogContent leaves configure false, so the activity
            // finishes.
            if (cActual != null)
            {
                final View btnPlay = findViewById(R.id.btn_play_single);
                findViewById(R.id.multiple_mode).setVisibility(View.GONE);
                findViewById(R.id.single_mode).setVisibility(View.VISIBLE);
                btnPlay.setOnClickListener(clickListener);
                findViewById(R.id.btn_dismiss_single).setOnClickListener(clickListener);
                // For episodic content the series name is the title and the episode title is the
                // subtitle; otherwise the content title and description are used.
                String title = cActual.contentType.isEpisodic() ? cActual.seriesName : cActual.title;
                android.widget.TextView seasonTxt = (android.widget.TextView) findViewById(R.id.single_title);
                seasonTxt.setText(title);

                TextView descTxtView = (TextView) findViewById(R.id.single_subtitle);
                String desc = cActual.contentType.isEpisodic() ? cActual.titleProper : cActual.getDescription();
                descTxtView.setText(desc);
                // Always true here, because this branch requires exactly one item.
                configure = items.size() == 1 || listContainer.getChildCount() > 0;
            }
        }
        else if (items.size() <= 1)
        {
            // Reached only with an empty list, since one item is handled above. The report is made
            // and configure stays false, so the activity finishes.
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior(logTag, "configure found no items !! " + items));
        }
        else
        {
            findViewById(R.id.multiple_mode).setVisibility(View.VISIBLE);
            findViewById(R.id.single_mode).setVisibility(View.GONE);
            findViewById(R.id.btn_dismiss_multiple).setOnClickListener(clickListener);
            findViewById(R.id.btn_dismiss_single).setOnClickListener(clickListener);
            // Items that do not convert to CatalogContent get no tile, so the index stored on each
            // tile can skip numbers, for example tiles tagged 0 and 2.
            for (int i = 0; i < items.size(); i++)
            {
                final CatalogContent cActual = items.get(i).getContentAs(CatalogContent.class);
                if (cActual != null)
                {
                    ImageView itemView = (ImageView) getLayoutInflater().inflate(R.layout.autoroll_item, listContainer, false);
                    // The image URL is sized to the tile's inflated layout height.
                    String imgUrl = ImageHelper.getImageUrl(cActual, itemView.getLayoutParams().height, CardImageSizing.CardImageType.SpoolUp, getResources());

                    itemView.setTag(R.id.single_title, cActual);
                    itemView.setTag(R.id.position_indicator, i);
                    itemView.setOnClickListener(clickListener);
                    itemView.setNextFocusDownId(View.NO_ID);
                    listContainer.addView(itemView);
                    ImageHelper.loadImage(Glide.with(this), imgUrl).into(itemView);

                }
            }

            if (listContainer.getChildCount() > 0)
            {
                ImageView lastItem = (ImageView)listContainer.getChildAt(listContainer.getChildCount()-1);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lastItem.getLayoutParams();
                // Zeroes the last tile's right margin so the row ends without a trailing gap.
                mlp.rightMargin = 0;
                lastItem.setLayoutParams(mlp);
            }
            // False when no item converts, e.g. three items with none a CatalogContent.
            configure =  items.size() == 1 || listContainer.getChildCount() > 0;
        }
        // An activity with nothing to show closes immediately.
        if(!configure)
            finish();
    }

    /**
     * The single play button plays the first item, and a tagged tile plays the content stored on
     * it. Any other view, such as the dismiss buttons, only finishes. Both play paths finish after
     * handing off to playback.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CatalogContent c = null;
            if (view.getId() == R.id.btn_play_single)
            {
                c = items.get(0).getContentAs(CatalogContent.class);
            }
            else if (view.getTag(R.id.single_title) != null)
            {
                int index = (int) view.getTag(R.id.position_indicator);
                c = (CatalogContent) view.getTag(R.id.single_title);
            }
            else
            {
                finish();
                return;
            }
            OperationPlayback.playFromButton(SpoolUpActivity.this, c, "SpoolUpAutoRoll");
            finish();
        }
    };

    @NonNull
    @Override
    public PausableExecutor getExecutor() {
        return presenter;
    }
}
