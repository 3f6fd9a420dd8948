/*
 * Filters directory listings by file name, the mode set at construction choosing one of three
 * naming rules, with the three static instances covering modes 0, 1 and 2. The directory argument
 * is never consulted.
 */
package app.telemetry;

import encoding.Constants;

import files.FileFilters;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Pattern;

import runtime.Intrinsics;

public final class FileNameFilter implements FilenameFilter {
    public static final FileNameFilter analysisLogFilter = new FileNameFilter(0);
    public static final FileNameFilter aeFilter = new FileNameFilter(1);
    public static final FileNameFilter eventFilter = new FileNameFilter(2);
    /**
     * Any value other than 0 or 1 uses the event-prefix rule.
     */
    public final int mode;

    public FileNameFilter(int i) {
        this.mode = i;
    }

    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String name) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullExpressionValue(name, "name");
                // Rebuilt on every call; analysis_log_42.json matches, while analysis_log_.json
                // fails because at least one digit is required.
                String regex = String.format("^%s[0-9]+.json$", Arrays.copyOf(new Object[]{"analysis_log_"}, 1));
                Intrinsics.checkNotNullExpressionValue(regex, "java.lang.String.format(format, *args)");
                Pattern pattern = Pattern.compile(regex);
                Intrinsics.checkNotNullExpressionValue(pattern, "Pattern.compile(pattern)");
                return pattern.matcher(name).matches();
            case 1:
                FilenameFilter filenameFilter = FileFilters.filter;
                // Case-sensitive prefix test: .ae and .ae_cache both pass, .AE does not.
                return name.startsWith(".ae");
            default:
                Charset charset = Constants.charset;
                // Case-sensitive prefix test: event, events.log and event_1 all pass.
                return name.startsWith("event");
        }
    }
}
