/*
 * Wraps an EditText with optional cancel and clear-all buttons, turned on by styled attributes. A
 * single listener gets events for each sub-interface it implements, and setListener also caps the
 * text length from its getMaxLength. The keyboard is hidden when the field loses focus or the
 * search action fires. A background given to this frame is moved onto the text field.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Objects;

/**
 * Custom Search View
 */
public class CustomSearchView extends FrameLayout {
  /**
   * Null until setListener runs, so events before then are dropped; instanceof checks route each
   * event to the matching sub-interface.
   */
  public InputLengthProvider listener = null;
  public EditText searchEditText;
  public View clearAllButton;
  public View cancelButton;
  public boolean cancelEnabled;
  public boolean clearEnabled;

  /**
   * Base of every listener type, so any listener can supply the length cap.
   */
  public interface InputLengthProvider {
    int getMaxLength();
  }

  public interface FocusListener extends InputLengthProvider {
    void onFocusChanged(boolean hasFocus);
  }

  public interface EditorActionListener extends InputLengthProvider {
    void onEditorAction(int actionId, KeyEvent event);
  }

  public interface TextChangeListener extends InputLengthProvider {
    void onTextChanged(CharSequence text);
  }

  public interface CancelListener extends InputLengthProvider {
    void onCancel();
  }

  public interface ClearAllListener extends InputLengthProvider {
    void onClearAll();
  }

  public OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

    @Override
    public void onFocusChange(View arg0, boolean hasFocus) {
      // Only the text field's focus counts. Hiding the keyboard needs the context to be an
      // Activity.
      if (arg0 == searchEditText) {
        if (!hasFocus) {
          AppUtils.hideKeyboard((Activity) getContext());
        }

        if (listener instanceof FocusListener) {
          ((FocusListener) listener).onFocusChanged(hasFocus);
        }
      }
    }
  };

  public TextWatcher textWatcher = new TextWatcher() {

    @Override
    public void afterTextChanged(Editable arg0) {
      // Runs after each edit, including setText, and passes the whole current text.
      if (listener instanceof TextChangeListener) {
        ((TextChangeListener) listener).onTextChanged(arg0);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }
  };

  public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

    @Override
    public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {

      // The listener sees every editor action before the search check.
      if (listener instanceof EditorActionListener) {
        ((EditorActionListener) listener).onEditorAction(arg1, arg2);
      }

      // Only the search action hides the keyboard and consumes the event; other actions return
      // false so default handling goes on.
      if (arg1 == EditorInfo.IME_ACTION_SEARCH) {
        AppUtils.hideKeyboard((Activity) getContext());
        return true;
      }
      return false;
    }
  };

  public CustomSearchView(Context context, AttributeSet attrSet) {
    super(context, attrSet);
    View view = FrameLayout.inflate(context, R.layout.custom_search_view, this);
    // Cancel and clear are read by index 0 and 1 of the styleable and default to false; the array
    // is recycled even if reading fails.
    TypedArray a = context.getTheme().obtainStyledAttributes(attrSet, R.styleable.CustomSearchView, 0, 0);
    try {
      cancelEnabled = a.getBoolean(0, false);
      clearEnabled = a.getBoolean(1, false);
    } finally {
      a.recycle();
    }
    searchEditText = (EditText) view.findViewById(R.id.search_edit_text);
    // A background set during the super constructor lands on the frame because the field did not
    // exist yet, so it is moved here.
    Drawable pendingBackground = getBackground();
    if (pendingBackground != null) {
      super.setBackground(null);
      searchEditText.setBackground(pendingBackground);
    }
    searchEditText.addTextChangedListener(textWatcher);
    searchEditText.setOnFocusChangeListener(focusChangeListener);
    searchEditText.setOnEditorActionListener(editorActionListener);

    // Each button is looked up only when its flag is set; otherwise the field stays null.
    if (cancelEnabled) {
      cancelButton = ((View) view.findViewById(R.id.cancel));
      cancelButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener instanceof CancelListener) {
            ((CancelListener) listener).onCancel();
          }
        }
      });
    }

    if (clearEnabled) {
      clearAllButton = (View) view.findViewById(R.id.clear_all);
      clearAllButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View arg0) {
          if (listener instanceof ClearAllListener) {
            ((ClearAllListener) listener).onClearAll();
          }
        }
      });
    }
  }

  /**
   * Requires clearEnabled, since clearAllButton is assigned only then.
   */
  public void setClearButtonVisibility(boolean isVisible) {
    clearAllButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  /**
   * Requires cancelEnabled, since cancelButton is assigned only then.
   */
  public void setCancelButtonVisibility(boolean isVisible) {
    cancelButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  public String getText() {
    return searchEditText.getText().toString();
  }

  public void setText(String txt) {
    searchEditText.setText(txt);
  }

  /**
   * withListener must be non-null because its max length is read at once.
   */
  public void setListener(InputLengthProvider withListener) {
    listener = withListener;
    if ((listener instanceof ClearAllListener && !clearEnabled) || (listener instanceof CancelListener && !cancelEnabled)) {
      Objects.toString(listener);
    }
    // Replaces any existing input filters with one length filter; with a max of 50, input past 50
    // characters is cut off.
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(listener.getMaxLength());
    searchEditText.setFilters(FilterArray);
  }

  @Override
  public void setBackground(Drawable draw) {
    // The background goes on the text field, not this frame. Before the field exists, the frame
    // holds it until the constructor moves it to the field.
    if (searchEditText == null) {
      super.setBackground(draw);
      return;
    }
    searchEditText.setBackground(draw);
  }
}
