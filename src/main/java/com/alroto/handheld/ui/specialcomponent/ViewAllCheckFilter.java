/*
 * A checkbox-style row used in the filter drawer for release-year and runtime filters. It reads
 * its initial checked state and label from XML attributes and keeps its ContentFilterTag on the
 * inner clickable container. Each click toggles the check mark and adds or removes that tag in the
 * FilterDrawer's matching selection list.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lionsgate.norvefen.R;

import java.util.ArrayList;

import app.filtertag.ContentFilterTag;
import app.filterdrawer.FilterDrawer;

public class ViewAllCheckFilter extends FrameLayout implements View.OnClickListener {
	/**
	 * The order matters: the constructor reads position 0 as the checked state and position 1 as
	 * the label.
	 */
	public static final int[] CHECKED_TEXT_ATTRS = new int[] {
			android.R.attr.checked,
			android.R.attr.text
	};

	public ViewAllCheckFilterListener listener;

	public View filterContainer;
	public TextView labelView;
	public ImageView checkView;
	public boolean checked;

	public ViewAllCheckFilter(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(getContext(), R.layout.view_all_check_filter, this);

		filterContainer = findViewById(R.id.filter_container);
		filterContainer.setOnClickListener(this);

		labelView = (TextView) findViewById(R.id.filter_label);
		checkView = (ImageView) findViewById(R.id.filter_check);

		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, CHECKED_TEXT_ATTRS);

			try {
				for (int i=0; i < typedArray.getIndexCount(); i++) {
					int attr = typedArray.getIndex(i);
					// getIndex returns the position within CHECKED_TEXT_ATTRS, so 0 is checked and
					// 1 is text; attributes not set in XML are not visited.
					if (attr == 0) {
						setChecked(typedArray.getBoolean(attr, false));
					} else if (attr == 1) {
						labelView.setText(typedArray.getString(attr));
					}
				}
			} finally {
				// Recycled in finally, so the typed array is released even if a setter throws.
				typedArray.recycle();
			}
		}
	}

	/**
	 * Can only check the row: a tag with the same kind and an equal int value sets it checked,
	 * while no match leaves the current state as it is.
	 */
	public void checkMatching(ContentFilterTag.ContentFilterKind filterKind, int filterValue, ArrayList<ContentFilterTag> tags) {
		for (ContentFilterTag tag : tags) {
			if (tag.kind == filterKind &&
					tag.value == filterValue) {
				setChecked(true);
			}
		}
	}

	/**
	 * Tag reads and writes go to filterContainer, which is the view passed to onClick, so the tag
	 * set on this row is the one read there.
	 */
	@Override
	public Object getTag() {
		return filterContainer.getTag();
	}

	@Override
	public void onClick(View v) {
		ContentFilterTag tag = (ContentFilterTag) v.getTag();
		// The mark and the field are flipped before the drawer is touched; a null tag still
		// toggles the mark but changes no list.
		boolean nowChecked = !checked;
		checkView.setVisibility(nowChecked ? View.VISIBLE : View.INVISIBLE);
		checked = nowChecked;
		// The listener must be a FilterDrawer set before any click; it is used even when the tag
		// is null.
		FilterDrawer filterDrawer = (FilterDrawer) listener;
		if (tag != null) {
			ContentFilterTag.ContentFilterKind kind = tag.kind;
			if (kind == ContentFilterTag.ContentFilterKind.ReleaseYear) {
				if (nowChecked) {
					// The contains check keeps each tag at most once in the list, and unchecking
					// removes it. Tags of other kinds only toggle the mark.
					if (!filterDrawer.selectedReleaseYears.contains(tag)) {
						filterDrawer.selectedReleaseYears.add(tag);
					}
				} else {
					filterDrawer.selectedReleaseYears.remove(tag);
				}
			} else if (kind == ContentFilterTag.ContentFilterKind.RunTime) {
				if (nowChecked) {
					if (!filterDrawer.selectedRuntimes.contains(tag)) {
						filterDrawer.selectedRuntimes.add(tag);
					}
				} else {
					filterDrawer.selectedRuntimes.remove(tag);
				}
			}
		}
		// Clear-all follows whether the drawer still has any filter selected.
		filterDrawer.setClearAllEnabled(filterDrawer.hasSelectedFilters());
	}

	public void setChecked(boolean checked) {
		checkView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
		this.checked = checked;
	}

	public void setListener(ViewAllCheckFilterListener listener) {
		this.listener = listener;
	}

	@Override
	public void setTag(Object tag) {
		filterContainer.setTag(tag);
	}

	public void setText(String label) {
		labelView.setText(label);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ViewAllCheckFilter{");
		sb.append("label=").append(labelView.getText());
		sb.append(", checked=").append(checked);
		sb.append('}');
		return sb.toString();
	}

	public interface ViewAllCheckFilterListener {
	}
}
