/*
 * Switches a screen between its normal toolbar and an edit toolbar that holds cancel, delete and
 * select-all controls and a selection counter. bind finds and caches those views from the given
 * toolbar, so it must run before any method that touches them. Clicks and select-all changes come
 * back through this object. It updates the visibility state first and then forwards the event to
 * the optional listener. applyEditState keeps the editing flag and the two toolbars' visibility in
 * step.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

public class EditToolbarController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public View editToolbar;
    public Toolbar toolbar;
    public View editToolbarView;
    public AppCompatCheckBox selectAllCheckBox;
    public TextView counterText;
    public Button deleteButton;
    public Button cancelButton;
    public EditToolbarListener listener;
    public boolean editing;

    public void bind(Context context, Toolbar toolbar) {
        // The views are looked up only when a different toolbar is passed. Rebinding the same
        // toolbar reuses the cached views but still reattaches the listeners and resets to
        // non-editing.
        if (this.toolbar != toolbar) {
            this.toolbar = toolbar;
            editToolbarView = toolbar.getRootView().findViewById(R.id.edit_toolbar);
            deleteButton = (Button) editToolbarView.findViewById(R.id.delete);
            cancelButton = (Button) editToolbarView.findViewById(R.id.cancel);
            selectAllCheckBox = (AppCompatCheckBox) editToolbarView.findViewById(R.id.select_all);
            editToolbar = toolbar.findViewById(R.id.toolbar_edit);
            // Phones, and any device in offline mode, get 16 dp of right padding on the edit
            // trigger, converted to pixels for the current density.
            if (!AppUtils.isTabletDevice(context) || AppUtils.isOfflineMode()) {
                editToolbar.setPadding(0, 0, AppUtils.dpToPx(16.0F, context.getResources()), 0);
            }
            // On tablets the counter is taken from inside the edit toolbar; on other devices it is
            // looked up from the root view.
            if (AppUtils.isTabletDevice(context)) {
                counterText = (TextView) editToolbarView.findViewById(R.id.counter_toolbar);
            } else {
                counterText = (TextView) toolbar.getRootView().findViewById(R.id.counter_fragment);
            }
        }

        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectAllCheckBox.setOnCheckedChangeListener(this);
        editToolbar.setVisibility(View.VISIBLE);
        editToolbar.setOnClickListener(this);
        // Every bind ends outside edit mode, with select-all unchecked.
        applyEditState(false);
    }

    public void applyEditState(boolean editToggle) {
        editing = editToggle;
        // INVISIBLE rather than GONE keeps the space of both toolbars reserved, so swapping them
        // does not change their layout size.
        this.toolbar.setVisibility(editToggle ? View.INVISIBLE : View.VISIBLE);
        editToolbarView.setVisibility(editToggle ? View.VISIBLE : View.INVISIBLE);
        counterText.setVisibility(editToggle ? View.VISIBLE : View.INVISIBLE);
        //do not change the toggle ara when we are in "editing state"
        if (!editToggle) {
            // Unchecking fires onCheckedChanged, and so onSelectAllChanged(false), only if the box
            // was checked.
            selectAllCheckBox.setChecked(editToggle);
        }
    }

    public boolean isInEditMode() {
        // True only after bind, with the flag set and the edit views actually visible.
        return hasToolbar() && editing && editToolbarView.getVisibility() == View.VISIBLE;
    }

    public boolean hasToolbar() {
        return toolbar != null;
    }

    /**
     * dispatchNotification is unboxed, so it must be non-null. When it is false, the listener is
     * detached around setChecked so the change is silent.
     */
    public void setSelectAllChecked(boolean checked, Boolean dispatchNotification) {
        if (!dispatchNotification) {
            selectAllCheckBox.setOnCheckedChangeListener(null);
        }
        selectAllCheckBox.setChecked(checked);
        if (!dispatchNotification) {
            selectAllCheckBox.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Showing only reveals the edit trigger. Hiding also leaves edit mode and disables delete.
     */
    public void setEditToolbarVisible(boolean active) {
        editToolbar.setVisibility(active ? View.VISIBLE : View.GONE);
        if (!active) {
            applyEditState(active);
            deleteButton.setEnabled(active);
        }
    }

    public void setSelectedCount(int itemsCount) {
        // The count picks the plural form and is then formatted into it; for example, 3 selects
        // the quantity form for 3 and substitutes 3.
        counterText.setText(String.format(counterText.getResources().getQuantityString(R.plurals.selected_item_count, itemsCount), itemsCount));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (listener != null) {
            listener.onSelectAllChanged(b);
        }
    }

    @Override
    public void onClick(View view) {
        // Cancel and edit change the state before notifying, so the listener already sees the new
        // isInEditMode value. Delete changes no state.
        if (view == cancelButton) {
            applyEditState(false);
            if (listener != null) {
                listener.onCancelClick();
            }
        } else if (view == editToolbar) {
            applyEditState(true);
            if (listener != null) {
                listener.onEditClick();
            }
        } else if (view == deleteButton) {
            if (listener != null) {
                listener.onDeleteClick();
            }
        }
    }

    /**
     * onSelectAllChanged fires for user taps, when applyEditState unchecks the box, and for
     * setSelectAllChecked unless dispatch is turned off.
     */
    public interface EditToolbarListener {
        public void onCancelClick();

        public void onDeleteClick();

        public void onSelectAllChanged(Boolean isChecked);

        public void onEditClick();

    }
}
