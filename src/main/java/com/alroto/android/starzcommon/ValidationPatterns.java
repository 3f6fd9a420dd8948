package com.alroto.android.starzcommon;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Patterns that the sign-up and email forms check input against.
 */
public final class ValidationPatterns {

    /** An email address, as Android's own address pattern accepts it. */
    public static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;

    private ValidationPatterns() {
    }
}
