package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The text input layout the sign-in and sign-up forms inflate for their email, password and name
 * fields.
 */
public class ClearTextInputLayout extends TextInputLayout {
    public ClearTextInputLayout(Context context) {
        super(context);
    }

    public ClearTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
