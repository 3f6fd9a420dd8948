package com.briridor.virtuososdk.utility.logger;

import android.content.Context;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Logger of the download engine. Every class logs through the shared {@link #Log} instance, with
 * the levels of {@code CommonUtil.CnCLogLevel} (java.util.logging levels). A message is written to
 * the Android log when its level is at or above the current threshold; arguments are formatted
 * into messages that hold format specifiers, and a trailing Throwable argument is logged with its
 * stack trace.
 */
public final class CnCLogger {

    public static final CnCLogger Log = new CnCLogger();

    private static final String TAG = "CnCLogger";

    /** int value of the lowest level that is written; INFO by default. */
    public volatile int threshold = Level.INFO.intValue();

    public Context context;

    public void init(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
    }

    public boolean shouldLog(Level level) {
        return level != null && level.intValue() >= threshold && level.intValue() != Level.OFF.intValue();
    }

    public boolean isLoggable(Level level) {
        return shouldLog(level);
    }

    public boolean isEnabled(Level level) {
        return shouldLog(level);
    }

    public boolean canLog(Level level) {
        return shouldLog(level);
    }

    public boolean shouldLogDetail(Level level) {
        return shouldLog(level);
    }

    public void log(Level level, String message, Object... args) {
        if (!shouldLog(level)) {
            return;
        }
        Throwable error = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error = (Throwable) args[args.length - 1];
        }
        String text = message;
        if (message != null && args != null && args.length > 0 && message.indexOf('%') >= 0) {
            try {
                text = String.format(Locale.US, message, args);
            } catch (IllegalFormatException e) {
                text = message;
            }
        }
        if (error != null) {
            text = text + "\n" + android.util.Log.getStackTraceString(error);
        }
        android.util.Log.println(androidPriority(level), TAG, String.valueOf(text));
    }

    public void logWithLevel(Level level, String message, Object... args) {
        log(level, message, args);
    }

    public void logException(String message, Throwable error) {
        log(Level.SEVERE, message, error);
    }

    public void v(String message, Object... args) {
        log(Level.FINEST, message, args);
    }

    public void d(String message, Object... args) {
        log(Level.CONFIG, message, args);
    }

    public void w(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public void e(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    /** Same buckets as CommonUtil.CnCLogLevel: VERBOSE up to 300, DEBUG up to 700 and so on. */
    private static int androidPriority(Level level) {
        int value = level.intValue();
        if (value <= Level.FINEST.intValue()) {
            return android.util.Log.VERBOSE;
        } else if (value <= Level.CONFIG.intValue()) {
            return android.util.Log.DEBUG;
        } else if (value <= Level.INFO.intValue()) {
            return android.util.Log.INFO;
        } else if (value <= Level.WARNING.intValue()) {
            return android.util.Log.WARN;
        } else if (value <= Level.SEVERE.intValue()) {
            return android.util.Log.ERROR;
        }
        return android.util.Log.ASSERT;
    }
}
