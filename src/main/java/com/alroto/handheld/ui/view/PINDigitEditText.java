/*
 * Single PIN digit field that catches the Back key before the soft keyboard can handle it and
 * passes it on to a PIN dialog.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import app.dialog2.PinBackPressedListener;

public class PINDigitEditText extends AppCompatEditText {

	public interface OnBackPressedListener {
	}

	public OnBackPressedListener listener;


	public void setOnBackPressedListener(OnBackPressedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Returning true consumes both the down and up Back events. The dialog is told only once,
		// on the up event, and only when a listener is set. The listener must be a
		// PinBackPressedListener, or the cast fails.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (listener != null && event.getAction() == KeyEvent.ACTION_UP) {
				((PinBackPressedListener)listener).dialog.onPinBackPressed();
			}
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public PINDigitEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
