/*
 * Shows a three-button tab strip (all, movies, series) that picks one ContentType and pushes the
 * choice into a FilterDrawer. The constructor tags each button with a ContentFilterTag carrying
 * its ContentType, then selects the "all" state. Clicks go through onClick, which calls
 * updateSelection to restyle the buttons. Only when the type really changed does onClick store the
 * clicked button's tag on the drawer and refresh its clear-all state. setContentType also uses
 * updateSelection, but it only restyles and never touches the drawer.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;

import app.norvefen.catalog.ContentType;
import app.filtertag.ContentFilterTag;
import app.filterdrawer.FilterDrawer;

public class ContentTypeFilter extends FrameLayout implements View.OnClickListener {

	/**
	 * Currently selected type; null until the constructor's setContentType call, which is what
	 * lets that first updateSelection pass its change check and highlight "all".
	 */
	public ContentType contentType;

	public ContentTypeFilterListener listener;
	public Button allButton;
	public Button moviesButton;
	public Button seriesButton;

	public ContentTypeFilter(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(getContext(), R.layout.content_type_filter, this);

		allButton = (Button) findViewById(R.id.filter_all_btn);
		// Each tag pairs a reporting tag with kind Content and the button's ContentType; onClick
		// hands this object to the drawer as it is.
		allButton.setTag(new ContentFilterTag(EventStreamProperty.content_type_filter_all.getTag(), ContentFilterTag.ContentFilterKind.Content, ContentType.NA));
		allButton.setOnClickListener(this);

		moviesButton= (Button) findViewById(R.id.filter_movies_btn);
		moviesButton.setTag(new ContentFilterTag(EventStreamProperty.content_type_filter_movies.getTag(), ContentFilterTag.ContentFilterKind.Content, ContentType.Movie));
		moviesButton.setOnClickListener(this);

		seriesButton = (Button) findViewById(R.id.filter_series_btn);
		seriesButton.setTag(new ContentFilterTag(EventStreamProperty.content_type_filter_series.getTag(), ContentFilterTag.ContentFilterKind.Content, ContentType.SeriesSeasoned));
		seriesButton.setOnClickListener(this);

		setContentType(ContentType.NA);
	}

	/**
	 * Does nothing when the type is unchanged. Otherwise it resets all three buttons to the
	 * unselected color and background, then highlights only the matching one. A type other than
	 * NA, Movie or SeriesSeasoned is stored but leaves every button unselected.
	 */
	public final void updateSelection(ContentType contentType) {
		if (contentType != this.contentType) {
			this.contentType = contentType;
			allButton.setTextColor(getResources().getColor(R.color.color06));
			moviesButton.setTextColor(getResources().getColor(R.color.color06));
			seriesButton.setTextColor(getResources().getColor(R.color.color06));

			allButton.setBackgroundResource(R.drawable.filter_tab_selector_background);
			moviesButton.setBackgroundResource(R.drawable.filter_tab_selector_background);
			seriesButton.setBackgroundResource(R.drawable.filter_tab_selector_background);

			if (contentType == ContentType.NA) {
				allButton.setBackgroundColor(getResources().getColor(R.color.color05));
				allButton.setTextColor(getResources().getColor(R.color.color01));
			} else if (contentType == ContentType.Movie) {
				moviesButton.setBackgroundColor(getResources().getColor(R.color.color05));
				moviesButton.setTextColor(getResources().getColor(R.color.color01));
			} else if (contentType == ContentType.SeriesSeasoned) {
				seriesButton.setBackgroundColor(getResources().getColor(R.color.color05));
				seriesButton.setTextColor(getResources().getColor(R.color.color01));
			}
		}
	}

	public ContentType getContentType() {
		return contentType;
	}

	@Override
	public void onClick(View v) {
		// Captured before updateSelection overwrites the field, so a repeated click on the
		// already-selected button is detected below and changes nothing in the drawer.
		ContentType oldContentType = contentType;
		if (v == allButton) {
			updateSelection(ContentType.NA);
		} else if (v == moviesButton) {
			updateSelection(ContentType.Movie);
		} else if (v == seriesButton) {
			updateSelection(ContentType.SeriesSeasoned);
		} else {
			// Views other than the three buttons are ignored without touching the drawer.
			return;
		}

		if (oldContentType != contentType) {
			ContentFilterTag tag = (ContentFilterTag) v.getTag();
			// The listener must be a FilterDrawer, set through setListener before any click, since
			// it is cast and used directly.
			FilterDrawer filterDrawer = (FilterDrawer) listener;
			filterDrawer.selectedContentType = tag;
			// Clear-all is enabled only while the drawer reports at least one selected filter.
			filterDrawer.setClearAllEnabled(filterDrawer.hasSelectedFilters());
		}
	}

	public void setContentType(ContentType contentType) {
		this.updateSelection(contentType);
	}

	public void setListener(ContentTypeFilterListener listener) {
		this.listener = listener;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ContentTypeFilter{");
		sb.append("contentType=").append(contentType);
		sb.append('}');
		return sb.toString();
	}

	public interface ContentTypeFilterListener {
	}
}
