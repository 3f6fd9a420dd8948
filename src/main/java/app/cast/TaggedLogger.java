/*
 * Formats debug messages for one tag: isLoggable says whether debug output is enabled for that
 * tag, and format returns the message with an optional prefix rather than writing it. Callers in
 * DispatchTask check isLoggable before calling format.
 */
package app.cast;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;

import java.util.Locale;

public class TaggedLogger {
    public final String tag;
    public final boolean tagValid;
    /**
     * Mutable and may be null or empty, in which case format adds nothing.
     */
    public String prefix;

    public TaggedLogger(String tag) {
        Preconditions.checkNotEmpty(tag, "The log tag cannot be null or empty.");
        this.tag = tag;
        // Log.isLoggable is only consulted for tags of at most 23 characters.
        this.tagValid = (tag.length() <= 23);
    }

    public final String format(String message, Object... args) {
        if (args.length != 0) {
            // With no args the message is returned as written, so % signs are not interpreted;
            // Locale.ROOT keeps number formatting independent of the device locale.
            message = String.format(Locale.ROOT, message, args);
        }
        if (!TextUtils.isEmpty(this.prefix)) {
            String valueOf = String.valueOf(this.prefix);
            String valueOf2 = String.valueOf(message);
            // A prefix "[x] " and message "hi" give "[x] hi".
            message = valueOf2.length() != 0 ? valueOf.concat(valueOf2) : new String(valueOf);
        }
        return message;
    }

    public final boolean isLoggable() {
        // 3 is Log.DEBUG; an overlong tag makes this false without calling Log.isLoggable.
        return tagValid && Log.isLoggable(tag, 3);
    }
}
