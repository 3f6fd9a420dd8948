/*
 * Card presenter for a downloaded item, plus static helpers that turn its remaining time into
 * display text. The constructor picks a narrower episode card on phones, installs a title provider
 * with fallbacks, and then points the inherited imageUrl at a locally cached file. expiryText
 * reads the expiration type and remaining time and hands the duration to formatTimeLeft.
 * formatTimeLeft splits the duration into days, hours and minutes and rounds them according to the
 * requested form.
 */
package app.ui.model;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.ui.view.DownloadCardView;
import com.alroto.handheld.ui.view.DownloadCardViewEpisode;

import app.account.CachedModel;
import app.account.DownloadItem;
import app.cards.CardPresenter;
import reporting.ErrorReporter;
import app.download.JsonCache;
import app.filterdrawer.CardImageSizing;
import app.norvefen.catalog.ContentType;

import java.io.File;
import java.util.Date;

public class DownloadPresenter extends CardPresenter<DownloadItem> {
    public static final String TAG = DownloadPresenter.class.getSimpleName();
    public static final int ZERO = 0;

    public DownloadPresenter(DownloadItem item, Activity activity, Resources r, int minCardWidth, int leftMargin, boolean hasTitleText, boolean hasSubtitleText) {

        // On phones an episode gets the episode card at half width while the second size stays
        // full, so a minCardWidth of 400 gives 200 and 400.
        super(
                item,
                null, /* PageBlock */
                CardImageSizing.CardImageType.Downloads,
                r,
                (item.getContentMetadata().contentType == ContentType.Episode && !AppUtils.hasTabletFlag(r))
                        ? DownloadCardViewEpisode.class
                        : DownloadCardView.class,
                (item.getContentMetadata().contentType == ContentType.Episode && !AppUtils.hasTabletFlag(r))
                        ? minCardWidth / 2
                        : minCardWidth,
                minCardWidth,
                leftMargin,
                hasTitleText,
                hasSubtitleText,
                true,
                false,
                false,
                new TextProvider() {

                    @Override
                    public CharSequence getPrimaryTitle(CachedModel item, Resources r) {
                        // Returns the first non-null of the proper title, the plain title and the
                        // first sub-item's series name; if all are null, or the model is not a
                        // DownloadItem, it returns null.
                        if (item instanceof DownloadItem) {
                            DownloadItem downloadItem = (DownloadItem) item;
                            {
                                String t = downloadItem.getContentMetadata().titleProper;
                                if (t != null) {
                                    return t;
                                }
                            }
                            {
                                String t = downloadItem.getContentMetadata().title;
                                if (t != null) {
                                    return t;
                                }
                            }
                            if (downloadItem.subItems.size() > ZERO) {
                                String t = downloadItem.subItems.get(ZERO).getContentMetadata().seriesName;
                                if (t != null) {
                                    return t;
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    public CharSequence getSecondaryTitle(CachedModel item, Resources r) {
                        return null;
                    }

                    @Override
                    public boolean hasFallbackTitle() {
                        return false;
                    }
                });

        // Runs after super so it can overwrite the inherited imageUrl with a file URI; with no
        // cached file the error is reported and imageUrl is left untouched.
        File cached = JsonCache.findCachedFile(activity, item);
        if (cached != null) {
            imageUrl = Uri.fromFile(cached).toString();
        } else {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior(TAG, "DownloadPresenter NO IMAGE FOR " + item));
        }
    }

    /**
     * Builds the remaining-time text for a download.
     *
     * @param r        resources
     * @param item     the item
     * @param showHrs  true for the titled prefix, false for the short prefix with rounded, abbreviated units,
     *                 null for the "will expire in" form
     * @param duration the remaining time in milliseconds
     * @return the text, empty if no time remaining
     */
    public static String formatTimeLeft(Resources r, DownloadItem item, Boolean showHrs, Long duration) {
        // Stays empty for a null, zero or negative duration.
        String mSec = "";
        if (duration != null && duration > ZERO) {
            final StringBuilder builder = new StringBuilder();

            // ms to days, hours and minutes
            long ms = duration;
            // Days are only split off when there are more than two; for one or two days the hours
            // keep the full count, so 50 hours is shown as 50 hours.
            long days = Math.max(ms / (1000 * 60 * 60 * 24), ZERO);
            if (days > 2) {
                ms = ms % (1000L * 60L * 60L * 24L);
            }
            long hrs = Math.max(ms / (1000L * 60L * 60L), ZERO);
            ms = ms % (1000L * 60L * 60L);
            long min = Math.max(ms / (1000L * 60L), ZERO);
            // Under a minute rounds up to one minute, so a positive duration never formats as
            // nothing.
            if (days == ZERO && hrs == ZERO && min == ZERO && ms < (1000L * 60L)) {
                min = ZERO + 1;
            }

            if (showHrs != null && showHrs) {
                builder.append(r.getString(com.lionsgate.norvefen.R.string.download_expiring, item.getContentMetadata().title));
                builder.append(" ");
            } else if (showHrs != null) {
                builder.append(r.getString(com.lionsgate.norvefen.R.string.expiring_in));
                builder.append(" ");
            }

            // Null is remembered as the expiry form and then treated as true for the unit choices
            // below.
            final boolean expiry = showHrs == null;
            if (expiry) {
                showHrs = true;
            }

            // In the short form days round to the nearest day and smaller units are dropped, so 3
            // days 14 hours 20 minutes becomes 4 days.
            if (days > 2) {
                if (!showHrs) {
                    days += hrs >= 12 ? 1 : ZERO;
                    hrs = ZERO;
                    min = ZERO;
                }
                builder.append(r.getQuantityString(com.lionsgate.norvefen.R.plurals.count_days, (int) days, days));
                builder.append(" ");
            }

            // True selects the long hour and minute plurals, false the abbreviated ones.
            boolean skipSeconds = showHrs;
            // In the short form 1 hour 40 minutes becomes 2 hours with no minutes.
            if (hrs > ZERO) {
                if (!skipSeconds) {
                    // round to the nearest hour
                    hrs += min >= 30 ? 1 : ZERO;
                    min = ZERO;
                }
                builder.append(r.getQuantityString(skipSeconds ? com.lionsgate.norvefen.R.plurals.count_hours : com.lionsgate.norvefen.R.plurals.count_hrs, (int) hrs, hrs));
                builder.append(" ");
            }

            // With no days or hours, any minutes show as less than one hour, and min is cleared so
            // no minutes are added.
            if (days == ZERO && hrs == ZERO && min > ZERO) {
                builder.append("< ");
                builder.append(r.getQuantityString(skipSeconds ? com.lionsgate.norvefen.R.plurals.count_hours : com.lionsgate.norvefen.R.plurals.count_hrs, 1, 1));
                min = ZERO;
            }

            // Only the long forms reach this with minutes left, after hours or days were printed,
            // as in 5 hours 12 minutes.
            if (min > ZERO) {
                builder.append(r.getQuantityString(skipSeconds ? com.lionsgate.norvefen.R.plurals.count_minutes : com.lionsgate.norvefen.R.plurals.count_min, (int) min, min));
            }

            // Only the null form is wrapped in the will-expire string; the other forms keep their
            // prefix as built.
            if (expiry) {
                mSec = r.getString(com.lionsgate.norvefen.R.string.download_will_expire_in_x, builder.toString().trim());
            } else {
                mSec = builder.toString().trim();
            }
        }
        return mSec;
    }

    public static String expiryText(Resources r, DownloadItem item, boolean statusLine) {
        Long duration = 0L;
        // Only types 21, 22 and 25 set a duration; any other type keeps 0, which yields an empty
        // string.
        switch (item.getExpirationType(false)) {
            default:
                break;

            case 21:
                duration = item.getRemainingTime(21, true);
                break;

            case 22:
                // Either way, the value passed on is the one from getRemainingTime(22, true).
                duration = item.getRemainingTime(22, false);
                Long maxDuration = item.getRemainingTime(22, true);
                // prefer the maximum remaining time when the two differ
                if (!duration.equals(maxDuration)) {
                    duration = maxDuration;
                }
                break;

            case 25:
                duration = item.getRemainingTime(25, true);
                break;
        }

        // statusLine boxes to a non-null Boolean, so this path never yields the will-expire form.
        return formatTimeLeft(r, item, statusLine, duration);
    }

    /**
     * True when an earliest expiration exists, isExpired2 is false and that date is at most seven
     * days away; a date already in the past also counts.
     */
    public boolean isExpiringSoon(DownloadItem item) {
        Date earliest = item.getEarliestExpiration();
        if (earliest != null && !item.isExpired2()) {
            Date now = new Date();
            long diff = item.getEarliestExpiration().getTime() - now.getTime();
            // seven days in milliseconds
            if (diff <= 604800000) {
                return true;
            }
        }
        return false;
    }

    /**
     * The download card is not selectable, available or focusable.
     */
    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isFocusable() {
        return false;
    }
}
