/*
 * Keeps the app's TV home-screen rows in step with its data through the androidx tvprovider
 * content provider: one preview channel filled from the home recommender loader, and watch-next
 * entries filled from the user's continue-watching list. ChannelBuildTask is the entry point. It
 * calls shouldUpdateChannels, which throttles runs through a timestamp in the default shared
 * preferences and also sets the static channelName, watchNextChannelId and appDomain that the
 * populate methods read, so they must run after it. Each refresh deletes the rows it wrote before
 * (programs by channel id, watch-next entries by internal provider id) and then inserts fresh
 * ones, with channelLock and watchNextLock serializing the two delete-then-insert sequences.
 */
package com.alroto.handheld.integration;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.WatchProgress;

import app.config.AppConfig;
import app.config.AppSessionManager;
import app.config.AuthManager;
import app.config.ContentLoaders;
import app.config.UserCache;

import app.norvefen.catalog.ContentType;

import reporting.ErrorReporter;

import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

public class ChannelHelper {
    /**
     * Created lazily by isChannelSupported from whichever context arrives first, then reused for
     * the rest of the process.
     */
    public static ChannelSupport channelSupport;

    /**
     * Null until shouldUpdateChannels has run once; populateDefaultChannel looks up the channel
     * under this name and creates it under the same name when no match is found.
     */
    public static String channelName;
    /**
     * Host used for the channel app-link and every program intent URI; shouldUpdateChannels reads
     * it from the app_name_com string.
     */
    public static String appDomain;
    /**
     * Stamped as the internal provider id on every watch-next row this class inserts, which is how
     * deleteWatchNextByProviderIds finds those rows on the next run.
     */
    public static String watchNextChannelId;

    /**
     * Held by populateDefaultChannel across find/create, delete and refill, so two refreshes
     * cannot interleave their deletes and inserts on the channel.
     */
    public static final Object channelLock = new Object();
    /**
     * Held by populateWatchNext across its delete and insert loop, for the same reason as
     * channelLock.
     */
    public static final Object watchNextLock = new Object();

    /**
     * Columns requested when scanning channels; only the row id and display name are read from
     * them.
     */
    public static final String[] channelProjection = {
            "_id",
            "display_name",
            "app_link_intent_uri"
    };

    /**
     * Columns for the preview-program scan in deletePrograms, which needs the row id and the
     * channel id.
     */
    public static final String[] programProjection = {
            "_id",
            "channel_id",
            "internal_provider_id"
    };

    /**
     * Columns for the watch-next scan, which needs the row id and the internal provider id.
     */
    public static final String[] watchNextProjection = {
            "_id",
            "intent_uri",
            "internal_provider_id"
    };

    /**
     * True only on API 23 or later and when channelSupport.isSupported() reports true. channelSupport is
     * built once, from the first caller's context.
     */
    public static boolean isChannelSupported(Context context) {
        if (channelSupport == null) {
            // do not construct during static initialization
            channelSupport = new ChannelSupport(context);
        }
        channelSupport.isSupported();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && channelSupport.isSupported();
    }

    /**
     * Runs one refresh off the main thread: either the supplied Runnable, or, when task is null,
     * the throttled default refresh of both the preview channel and watch-next. jobName is passed
     * as shouldUpdateChannels' displayName argument, but the throttle key is always "all", so
     * every default run shares one hourly limit.
     */
    public static class ChannelBuildTask extends AsyncTask<Void, Void, Void> {
        public final Context context;
        public final String jobName;
        public final Runnable task;

        public ChannelBuildTask(Context context, String jobName, Runnable task) {
            this.context = context;
            this.jobName = jobName;
            this.task = task;
        }

        @Override
        public void onPreExecute() {
            String name = channelName;
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            String name = channelName;
            // A non-null task skips the throttle, the configuration check and the session check
            // entirely.
            if (task != null)
                task.run();
            else {
                Objects.toString(context);
                boolean authenticatable = true;
                // force is true, so this passes at most once per hour for the shared key; once it
                // returns true the timestamp is already stored, even if the checks below then stop
                // the refresh.
                if (ChannelHelper.shouldUpdateChannels(context, jobName, true, "all")) {
                    // the channels are populated only while the configuration is active and the
                    // session can continue
                    if (AppConfig.getInstance().configuration.active) {
                        try {
                            Objects.toString(context);
                            Objects.toString(Thread.currentThread());
                            boolean portal = AppUtils.isPortal;
                            // A false result or any exception from canContinue marks the session
                            // as unable to proceed, and both refreshes are skipped.
                            if (!AppSessionManager.canContinue("i", context)) {
                                Objects.toString(context);
                                Objects.toString(Thread.currentThread());
                                boolean portalOnDenial = AppUtils.isPortal;
                                authenticatable = false;
                            }
                        } catch (Exception e) {
                            Objects.toString(context);
                            Objects.toString(Thread.currentThread());
                            boolean portal = AppUtils.isPortal;
                            authenticatable = false;
                        }
                    }
                    // Covers an inactive configuration, where the session check above was never
                    // made; in that case nothing is populated.
                    if (authenticatable && !AppConfig.getInstance().configuration.active) {
                        Objects.toString(context);
                        Objects.toString(Thread.currentThread());
                        boolean portal = AppUtils.isPortal;
                        authenticatable = false;
                    }

                    if (!authenticatable)
                        Objects.toString(context);
                    else {
                        // The channel refresh runs first, then watch-next; each method takes its
                        // own lock, and no lock is held across both calls.
                        populateDefaultChannel(context);
                        populateWatchNext(context);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Inserts a new preview channel with the given display name and app-link URI and returns its
     * row id, parsed from the URI the insert returns. Returns -1 when the insert throws, which is
     * also reported, or when it returns null.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static long createChannel(Context context, String displayName, String uri, boolean browsable) {
        PreviewChannel.Builder channelBuilder = new PreviewChannel.Builder();
        channelBuilder.setDisplayName(displayName);
        Uri appLinkUri = Uri.parse(uri);
        channelBuilder.setAppLinkIntentUri(appLinkUri);

        Uri channelUri;
        try {
            ContentResolver resolver = context.getContentResolver();
            PreviewChannel channel = channelBuilder.build();
            channelUri = resolver.insert(TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());
        } catch (Exception ex) {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("a", "createChannel name:" + displayName + " , uri:" + uri + " , " + context, ex));
            return -1L;
        }
        if (channelUri == null) {
            Objects.toString(channelUri);
            return -1L;
        } else {
            long channelId = ContentUris.parseId(channelUri);
            channelUri.toString();
            return channelId;
        }
    }

    /**
     * Scans every channel row the query returns, with no selection, and returns the id of the
     * first row whose display name equals displayName exactly. Returns -1 if nothing matches, if
     * the matching id is null, or if anything throws; a null displayName throws inside the try and
     * so also gives -1. The cursor is closed on every path.
     */
    public static long findChannelId(Context context, String displayName) {
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI, channelProjection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PreviewChannel channel = PreviewChannel.fromCursor(cursor);
                    String channelDisplayName = channel.getDisplayName() == null ? null : channel.getDisplayName().toString();
                    if (displayName.equals(channelDisplayName)) {
                        Long channelId = channel.getId();
                        return channelId == null ? -1L : channelId;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignore) {
            // a failed query is treated as no channel found
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return -1L;
    }

    /**
     * Removes every preview program whose channel id equals channelId and returns how many rows
     * matched, not how many deletes succeeded. Matching is done in Java over a full scan. A
     * program with no channel id is treated as channel -1, which never matches, because negative
     * ids return 0 up front. Exceptions from the query are not caught here.
     */
    public static int deletePrograms(Context context, long channelId) {
        if (channelId < 0) {
            return 0;
        }
        List<PreviewProgram> items = new ArrayList<>();
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = context.getContentResolver().query(TvContractCompat.PreviewPrograms.CONTENT_URI, programProjection, selection, selectionArgs, null);
        Objects.toString(cursor);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                PreviewProgram program = PreviewProgram.fromCursor(cursor);
                Long programChannelId = program.getChannelId();
                if ((programChannelId == null ? -1L : programChannelId) == channelId)
                    items.add(program);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before any delete, so the scan has finished reading before rows are
        // removed.
        if (cursor != null) {
            cursor.close();
        }

        for (PreviewProgram program : items) {
            ContentResolver resolver = context.getContentResolver();
            Long mid = program.getId();
            long id = mid == null ? -1L : mid;
            Uri programUri = ContentUris.withAppendedId(TvContractCompat.PreviewPrograms.CONTENT_URI, id);
            // A result other than 1, whether the row is already gone or a null id became -1, is
            // not treated as an error; the program still counts in the return value.
            if (resolver.delete(programUri, selection, selectionArgs) != 1)
                program.toString();
        }
        items.size();
        return items.size();
    }

    /**
     * Deletes every watch-next row whose internal provider id is one of providerIds and returns
     * the number matched. List.contains uses equals, so a null among providerIds matches rows that
     * have no provider id, and with no ids nothing matches. As in deletePrograms, the cursor is
     * closed before deleting and query errors reach the caller.
     */
    public static int deleteWatchNextByProviderIds(Context context, String... providerIds) {
        String selection = null;
        String[] selectionArgs = null;
        List<String> providerIdsList = Arrays.asList(providerIds);
        Cursor cursor = context.getContentResolver().query(TvContractCompat.WatchNextPrograms.CONTENT_URI, watchNextProjection, selection, selectionArgs, null);
        Objects.toString(providerIdsList);
        Objects.toString(cursor);
        List<WatchNextProgram> items = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                WatchNextProgram program = WatchNextProgram.fromCursor(cursor);
                String watchNextProviderId = program.getInternalProviderId();
                if (providerIdsList.contains(watchNextProviderId))
                    items.add(program);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        for (WatchNextProgram program : items) {
            ContentResolver resolver = context.getContentResolver();
            Long mid = program.getId();
            long id = mid == null ? -1L : mid;
            Uri watchNextUri = ContentUris.withAppendedId(TvContractCompat.WatchNextPrograms.CONTENT_URI, id);
            // Both branches only call toString, so a failed delete changes neither the flow nor
            // the count.
            if (resolver.delete(watchNextUri, selection, selectionArgs) != 1)
                program.toString();
            else
                program.toString();
        }
        items.size();
        return items.size();
    }

    /**
     * Inserts one preview program per catalog item into channelId, in list order, and returns the
     * new program ids. If an insert returns a null URI, the failure is reported and the ids
     * gathered so far are returned; programs already inserted stay in the channel and later items
     * are not attempted. providerId appears only in that report.
     */
    public static List<Long> populateChannel(String providerId, final Context context, List<CatalogContent> items, final long channelId) {
        // Country path segment for intent URIs; when the string is empty the segment is left out.
        final String dummyCountry = context.getString(R.string.app_dummy_country);
        items.size();
        List<Long> programIds = new ArrayList<>();
        for (CatalogContent item : items) {
            String imageUrl = ImageHelper.getImageUrl(item, context.getResources().getDimensionPixelSize(R.dimen.default_image_height_integration),
                    ImageHelper.ImageType.INTEGRATION_LANDSCAPE, context.getResources());

            PreviewProgram.Builder programBuilder = new PreviewProgram.Builder();
            programBuilder.setChannelId(channelId);
            // program type by the ordinal of the content type
            int ordinal = item.contentType.ordinal();
            int programType;
            // Example: a content type with ordinal 5 gets program type 3, and an ordinal not
            // listed, such as 1, falls through to 4. Reordering the ContentType constants changes
            // these results.
            if (ordinal == 0) {
                programType = 0;
            } else if (ordinal == 3) {
                programType = 1;
            } else if (ordinal == 5) {
                programType = 3;
            } else if (ordinal == 7) {
                programType = 1;
            } else {
                programType = 4;
            }
            programBuilder.setType(programType);
            programBuilder.setTitle(item.title);
            programBuilder.setDescription(item.getDescription());
            programBuilder.setPosterArtUri(Uri.parse(imageUrl));
            // With country "us" and item id "42" the path is /us/en/play/42; with an empty country
            // it is /en/play/42.
            programBuilder.setIntentUri(Uri.parse("https://" + appDomain + (TextUtils.isEmpty(dummyCountry) ? "" : "/" + dummyCountry) + "/en/play/" + item.id));
            programBuilder.setContentId(item.id);
            programBuilder.setDurationMillis((int) item.duration * 1000); // duration in milliseconds
            programBuilder.setReleaseDate("" + item.getReleaseYear(true));
            // season and episode
            if (item.contentType == ContentType.Episode) {
                programBuilder.setEpisodeNumber(String.valueOf(item.order), item.order);
                programBuilder.setSeasonNumber(String.valueOf(item.getSeasonNumber()), item.getSeasonNumber());
                // The season title is set only when the parent season is available; season and
                // episode numbers are set regardless.
                if (item.getSeasonOfParent() != null) {
                    programBuilder.setSeasonTitle(item.getSeasonOfParent().title);
                }
            }

            ContentResolver resolver = context.getContentResolver();
            PreviewProgram program = programBuilder.build();
            Uri programUri = resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());

            if (programUri == null) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("a", "populateChannel(" + providerId + " , " + channelId + ")"));
                return programIds;
            }
            long programId = ContentUris.parseId(programUri);
            programUri.toString();
            programIds.add(programId);
        }
        return programIds;
    }

    /**
     * Rebuilds the recommended channel from the home recommender loader's current data. Each entry
     * contributes the CatalogContent found in it, and entries without one are skipped. Under
     * channelLock it finds the channel by channelName or creates it, returns early if neither step
     * yields an id, then deletes all the channel's programs and inserts the new list. A null or
     * empty loader result still reaches the delete, so the channel ends up empty rather than
     * unchanged.
     */
    public static void populateDefaultChannel(Context context) {
        List<CatalogContent> contentItem2s = Collections.emptyList();
        List<ContentItem> contentItems = ContentLoaders.instance.homeRecommenderLoader.getData();

        if (contentItems != null && !contentItems.isEmpty()) {
            contentItems.toString();
            contentItem2s = new ArrayList<>();
            for (int i = 0; i < contentItems.size(); i++) {
                CatalogContent item = contentItems.get(i).findItemOfType(CatalogContent.class);
                if (item == null)
                    continue;
                contentItem2s.add(item);
            }
        }

        synchronized (channelLock) {
            // update existing channel OR create new channel
            long channelId = findChannelId(context, channelName);
            if (channelId < 0) {
                // A newly created channel links to the domain root.
                channelId = createChannel(context, channelName, "https://" + appDomain + "/", true);
            }
            if (channelId < 0) {
                return;
            }

            Uri channelUri = ContentUris.withAppendedId(TvContractCompat.Channels.CONTENT_URI, channelId);
            Objects.toString(channelUri);

            contentItem2s.size();

            // Deleting before inserting keeps programs from piling up across runs; the ids
            // populateChannel returns are not used.
            deletePrograms(context, channelId);
            populateChannel("Default-" + contentItem2s.size(), context, contentItem2s, channelId);
        }
    }

    // Returns null if no program is added.
    public static String insertWatchNextProgram(Context context, WatchProgress watchProgress, String providerId,
                                                String countryCodeUsedInWebPlay) {
        CatalogContent contentItem = watchProgress == null ? null : watchProgress.getContentInfo();
        long resumeSeconds = watchProgress == null ? 0 : watchProgress.getResumeSeconds();
        // The threshold is 3% of the duration. Example: a duration of 3000 gives 90, so a viewed
        // movie with resume 60 is skipped, while resume 150 exceeds both 90 and 120 and is added.
        // With no content the threshold is Long.MAX_VALUE, but that path returns null just below.
        long completionThreshold = contentItem == null ? Long.MAX_VALUE : (long) (contentItem.duration * .03f);

        Objects.toString(contentItem);
        Objects.toString(watchProgress);

        // Also returns null when watchProgress is null, since contentItem is then null too.
        if (contentItem == null || !contentItem.hasType())
            return null;

        // skip non-episodes that were viewed but have barely started
        boolean excludeResume = watchProgress.getLastViewedDate() != null &&
                contentItem.contentType != ContentType.Episode &&
                resumeSeconds <= completionThreshold && resumeSeconds <= 120;
        if (excludeResume) {
            watchProgress.toString();
            return null;
        }

        WatchNextProgram.Builder programBuilder = new WatchNextProgram.Builder();

        boolean next = false;
        // This state comes from the content's series progress, not from watchProgress. A series
        // with no last-viewed date that is not marked fake sets next, which selects watch-next
        // type 1 and forces the playback position to 0.
        if (contentItem.getSeries() != null) {
            WatchProgress series = contentItem.getSeries();
            if (series.lastViewedDate == null && !series.fake) {
                next = true;
            }
        }

        // Example: a series resume of 95 seconds gives a position of 95000 ms. Without series
        // progress, or with resume 0, the position stays 0, and without a series last-viewed date
        // the engagement time stays 0.
        int pos = 0;
        if (contentItem.getSeries() != null && contentItem.getSeries().getResumeSeconds() > 0)
            pos = (int) contentItem.getSeries().getResumeSeconds() * 1000; // in milliseconds
        long lastEngagement = 0;
        if (contentItem.getSeries() != null && contentItem.getSeries().getLastViewedDate() != null)
            lastEngagement = contentItem.getSeries().getLastViewedDate().getTime(); // in milliseconds

        String imageUrl = ImageHelper.getImageUrl(contentItem, context.getResources().getDimensionPixelSize(R.dimen.default_image_height_integration),
                ImageHelper.ImageType.INTEGRATION_LANDSCAPE, context.getResources());
        ContentType contentType = contentItem.contentType;
        // Mapped by enum constant here, unlike the ordinal mapping in populateChannel, so the two
        // mappings change independently.
        programBuilder.setType(
                contentType == ContentType.Movie ? 0 :
                        contentType == ContentType.Episode ? 3 :
                                (contentType == ContentType.SeriesSeasoned || contentType == ContentType.Series) ? 1 :
                                        contentType == ContentType.Season ? 2 :
                                                4
        );
        programBuilder.setWatchNextType(next ? 1 : 0);
        programBuilder.setLastEngagementTimeUtcMillis(lastEngagement);
        Uri imageUri = Uri.parse(imageUrl);
        programBuilder.setTitle(contentItem.title);
        programBuilder.setDescription(contentItem.getDescription());
        programBuilder.setPosterArtUri(imageUri);
        programBuilder.setIntentUri(Uri.parse("https://" + appDomain +
                (TextUtils.isEmpty(countryCodeUsedInWebPlay) ? "" : "/" + countryCodeUsedInWebPlay) +
                "/en/play/" +
                contentItem.id));
        // populateWatchNext later passes this same value to deleteWatchNextByProviderIds, so it
        // must be the same at insert and delete time for old rows to be removed.
        programBuilder.setInternalProviderId(providerId);
        programBuilder.setContentId(contentItem.id);
        programBuilder.setDurationMillis((int) contentItem.duration * 1000); // in milliseconds
        programBuilder.setLastPlaybackPositionMillis(next ? 0 : pos);
        programBuilder.setReleaseDate("" + contentItem.getReleaseYear(true));
        // Unlike populateChannel, no season title is set here.
        if (contentItem.contentType == ContentType.Episode) {
            programBuilder.setSeasonNumber(String.valueOf(contentItem.getSeasonNumber()), contentItem.getSeasonNumber());
            programBuilder.setEpisodeNumber(String.valueOf(contentItem.order), contentItem.order);
        }
        WatchNextProgram program = programBuilder.build();

        Uri watchNextProgramUri;
        try {
            // Only a thrown exception counts as failure; a null URI from insert still leads to
            // providerId being returned.
            watchNextProgramUri = context.getContentResolver().insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, program.toContentValues());
        } catch (Exception ex) {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("a", "populateWatchNext " + contentItem + " , " + context, ex));
            return null;
        }

        Objects.toString(lastEngagement > 0 && contentItem.getSeries() != null ? contentItem.getSeries().getLastViewedDate() : null);
        Objects.toString(watchNextProgramUri);
        contentItem.toString();
        program.toString();
        return providerId;
    }

    /**
     * Replaces this app's watch-next rows with one per continue-watching entry, all tagged with
     * watchNextChannelId as provider id. A null or empty list returns before deleting, so existing
     * rows stay as they were, unlike populateDefaultChannel, which clears its channel. A failed
     * delete is reported and the inserts still run, which can leave older rows next to the new
     * ones. Entries that insertWatchNextProgram rejects are skipped without notice.
     */
    public static void populateWatchNext(Context context) {
        // Read before the lock is taken, so the lock guards only the provider writes.
        List<WatchProgress> watchProgress = UserCache.getInstance().continueWatching.getData();
        Objects.toString(context);
        synchronized (watchNextLock) {
            if (watchProgress == null || watchProgress.isEmpty()) {
                AuthManager.getInstance().isAuthenticated();
                Objects.toString(context);
                AuthManager.getInstance().isAuthenticated();
                return;
            }
            // Delete programs before adding new ones.
            String providerId = watchNextChannelId;
            try {
                deleteWatchNextByProviderIds(context, providerId);
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("a", "populateWatchNext " + context, ex));
            }

            // Add watch next programs.
            String countryCodeUsedInWebPlay = context.getString(R.string.app_dummy_country);
            for (WatchProgress wp : watchProgress) {
                insertWatchNextProgram(context, wp, providerId, countryCodeUsedInWebPlay);
            }
        }
        context.toString();
        watchProgress.size();
    }

    /**
     * Decides whether a throttled refresh should run now. As a side effect it sets channelName,
     * watchNextChannelId and appDomain from string resources before any throttling, so they are
     * set even when it returns false, but not when channels are unsupported. The last run time is
     * kept per key under the preference name "a" + key.
     */
    public static boolean shouldUpdateChannels(Context context, String displayName, boolean force, String key) {
        if (!isChannelSupported(context))
            return false;
        channelName = context.getString(com.leanplum.fcm.R.string.app_name) + " Recommended"; // changing this will create a new channel
        context.getString(com.leanplum.fcm.R.string.app_name);
        context.getString(com.leanplum.fcm.R.string.app_name).toLowerCase();
        context.getString(com.leanplum.fcm.R.string.app_name).toLowerCase();
        // Example: an app name of "Abc" gives "watchnext_abc".
        watchNextChannelId = "watchnext_" + context.getString(com.leanplum.fcm.R.string.app_name).toLowerCase();
        appDomain = context.getString(R.string.app_name_com);

        // The lock is a string literal, which the JVM interns, so all callers in the process share
        // it and the read, compare and write of the timestamp cannot interleave.
        synchronized ("a") {
            context.toString();
            long postChannelProcessing = System.currentTimeMillis();

            // A missing value reads as 0, so the first call for a key passes both tests. Without
            // force, a second call 3 s after a run sees a gap of 3000, which is not over 5000, and
            // returns false.
            long lastPostChannelProcessingTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("a" + key, 0);

            AuthManager.getInstance().isAuthenticated();

            // without force: not twice within 5 seconds; with force: at most once an hour
            boolean execute = (force || postChannelProcessing - lastPostChannelProcessingTime > 5000L) &&
                    (!force || postChannelProcessing - lastPostChannelProcessingTime >= 3600000L);
            if (execute) {
                // Only a call that runs stores its time, so forced calls at 0:00, 0:50 and 1:30
                // run the first and the last.
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putLong("a" + key, System.currentTimeMillis())
                        .commit();
                context.toString();
                return true;
            }
        }
        return false;
    }
}
