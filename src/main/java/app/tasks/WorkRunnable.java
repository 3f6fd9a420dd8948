/*
 * Runs one of six deferred jobs picked by kind, casting firstArg and secondArg per branch. A
 * second constructor builds kind 3 with the message in firstArg and the dispatcher in secondArg.
 * The heavier branches do three jobs: they hash a serialized view tree and pass an indexing
 * request to ViewIndexer only when the hash differs from the stored one; they delete a batch of
 * downloads, or all downloads, and then notify; and by default they rebuild a grid fragment's card
 * list from its content group, the filter drawer's selections and its sort order, then dispatch a
 * refresh task. The smaller branches forward settings, DRM-key and decoder-release callbacks.
 */
package app.tasks;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.appevents.codeless.ViewIndexer;
import com.facebook.internal.FetchedAppSettings;
import com.facebook.internal.FetchedAppSettingsManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.DownloadItem;
import app.account.OrderedItem;
import app.account.PageBlock;
import app.account.WatchProgress;
import app.cards.GridCardPresenter;
import app.norvefen.catalog.ContentType;
import app.config.AuthManager;
import app.config.ContentLoaders;
import app.config.UserCache;
import app.download.BaseDownloadManager;
import app.filtertag.ContentFilterTag;
import app.filterdrawer.AbTestManager;
import app.filterdrawer.FilterDrawer;
import app.ui.BaseGridFragment;
import app.ui.model.GridCardItem;
import app.update.AppPrefs;
import app.update.PausableExecutor;
import models.MediaGroup;

public final class WorkRunnable implements Runnable {
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;

    public WorkRunnable(Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    /**
     * Fixes kind to 3 and stores the arguments in swapped order, dispatcher into secondArg and
     * message into firstArg, which is the order case 3 reads them in.
     */
    public WorkRunnable(VideoRendererEventListener.EventDispatcher dispatcher, String message) {
        this.kind = 3;
        this.secondArg = dispatcher;
        this.firstArg = message;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Here the tree JSON comes first and the indexer second, the reverse of the timer
                // branch in EventRunnable.
                String json = (String) firstArg;
                ViewIndexer this$0 = (ViewIndexer) secondArg;
                if (com.facebook.internal.instrument.crashshield.CrashShieldHandler.isObjectCrashing(ViewIndexer.class)) {
                    return;
                }
                try {
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(json, "$tree");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$0, "this$0");
                    // The tree's UTF-8 bytes are hashed, so equal trees always give equal digests.
                    byte[] jsonBytes = json.getBytes(kotlin.text.Charsets.UTF_8);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jsonBytes, "(this as java.lang.String).getBytes(charset)");
                    String hash = null;
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(messageDigest, "hash");
                        messageDigest.update(jsonBytes);
                        byte[] bytes = messageDigest.digest();
                        StringBuilder builder = new StringBuilder();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "digest");
                        int length = bytes.length;
                        for (int i = 0; i < length; i++) {
                            byte b = bytes[i];
                            // Each byte becomes two lowercase hex digits, high nibble first.
                            // Masking with 15 drops the sign bits of negative bytes: the byte -93
                            // (0xA3) gives "a" from (-6 & 15 = 10), then "3". A 16-byte MD5 digest
                            // therefore yields a 32-character string.
                            builder.append(Integer.toHexString((b >> 4) & 15));
                            builder.append(Integer.toHexString((b >> 0) & 15));
                        }
                        String resultString = builder.toString();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(resultString, "builder.toString()");
                        hash = resultString;
                    } catch (NoSuchAlgorithmException exception) {
                        // Continue with null
                    }
                    // The current access token goes into the request as fetched; this branch does
                    // not check it.
                    AccessToken instance = AccessToken.getCurrentAccessToken();
                    // An unchanged tree is not sent again. A null hash never matches, so when MD5
                    // is unavailable every run sends.
                    // previousDigest is private.
                    java.lang.reflect.Field previousDigest = ViewIndexer.class.getDeclaredField("previousDigest");
                    previousDigest.setAccessible(true);
                    if (hash != null && kotlin.jvm.internal.Intrinsics.areEqual(hash, previousDigest.get(this$0))) {
                        return;
                    }
                    ViewIndexer.Companion appIndex = ViewIndexer.Companion;
                    FacebookSdk facebookSdk = FacebookSdk.INSTANCE;
                    String uuidValue = FacebookSdk.getApplicationId();
                    // Builds an app_indexing request from the tree, the token and the application
                    // id, and hands it to the indexer together with the hash, which is null when
                    // MD5 was unavailable.
                    this$0.processRequest(ViewIndexer.Companion.buildAppIndexingRequest(json, instance, uuidValue, "app_indexing"), hash);
                } catch (Throwable th) {
                    // Any throwable lands here instead of propagating, including reflection
                    // failures on previousDigest.
                    com.facebook.internal.instrument.crashshield.CrashShieldHandler.handleThrowable(th, ViewIndexer.class);
                }
                return;
            }
            case 1: {
                FetchedAppSettingsManager.FetchedAppSettingsCallback listener = (FetchedAppSettingsManager.FetchedAppSettingsCallback) firstArg;
                FetchedAppSettings result = (FetchedAppSettings) secondArg;
                FetchedAppSettingsManager historyItem = FetchedAppSettingsManager.INSTANCE;
                // Delivers the fetched settings to the waiting callback.
                listener.onSuccess(result);
                return;
            }
            case 2: {
                DrmSessionEventListener.EventDispatcher $receiver = (DrmSessionEventListener.EventDispatcher) firstArg;
                DrmSessionEventListener listener = (DrmSessionEventListener) secondArg;
                // Reports the loaded DRM keys to the listener, using the window index and media
                // period id held by the dispatcher.
                listener.onDrmKeysLoaded($receiver.windowIndex, $receiver.mediaPeriodId);
                return;
            }
            case 3: {
                VideoRendererEventListener.EventDispatcher $receiver = (VideoRendererEventListener.EventDispatcher) secondArg;
                String message = (String) firstArg;
                // Forwards the released decoder's name to the video dispatcher.
                $receiver.decoderReleased(message);
                return;
            }
            case 4: {
                BaseDownloadManager manager = (BaseDownloadManager) firstArg;
                List downloads = (List) secondArg;
                Objects.toString(manager.pendingRemovals);
                Objects.toString(manager.removedDownloads);
                Objects.toString(downloads);
                // Marks which of the given downloads are still the manager's current record for
                // their content. Each one the manager finds by metadata as the very same object is
                // added to both pendingRemovals and removedDownloads. Marking is skipped entirely
                // while the manager is paused, and null entries are ignored.
                if (downloads != null && !downloads.isEmpty()) {
                    if (!manager.isPaused()) {
                        synchronized (manager.pendingRemovals) {
                            for (Object nextItem : downloads) {
                                DownloadItem download = (DownloadItem) nextItem;
                                if (download == null) {
                                    continue;
                                }
                                DownloadItem existing = manager.findDownloadItem(download.getContentMetadata());
                                // The comparison is by identity, not equals, so a copy of an item
                                // that the manager has since replaced is not marked.
                                if (existing == download) {
                                    manager.pendingRemovals.add(download);
                                    manager.removedDownloads.add(download);
                                }
                            }
                        }
                    }
                }
                // A null or empty list deletes every download. Otherwise each item's files are
                // deleted with a reason tag such as "delete-3" for a three-item batch. File
                // deletion runs even when the manager was paused and the marking above was
                // skipped.
                if (downloads != null && !downloads.isEmpty()) {
                    for (Object nextItem2 : downloads) {
                        DownloadItem deleteItem = (DownloadItem) nextItem2;
                        manager.deleteDownloadFiles(deleteItem, "delete-" + downloads.size());
                    }
                } else {
                    manager.deleteAllDownloads();
                }
                ArrayList activeDownloads = (ArrayList) manager.getActiveDownloads();
                // When no download is still active afterwards, the display-complete preference is
                // set to false.
                if (activeDownloads.isEmpty()) {
                    AppPrefs.setDisplayComplete(AppUtils.appContext, false);
                }
                // With a null list the tag becomes "delete-null", because a null Integer
                // concatenates as "null"; a five-item batch gives "delete-5".
                Integer batchSize = downloads != null ? Integer.valueOf(downloads.size()) : null;
                manager.notifyChanged("delete-" + batchSize);
                boolean empty;
                // pendingRemovals is read under its own lock, the same one the marking loop used.
                synchronized (manager.pendingRemovals) {
                    empty = manager.pendingRemovals.isEmpty();
                }
                if (empty) {
                    // The follow-up DeletionRunnable (kind 6) is posted to the main thread with
                    // the manager and the original list, but only when no removals are pending.
                    AppUtils.runOnMainThread(new app.events.DeletionRunnable(manager, downloads, 6));
                }
                return;
            }
            default: {
                BaseGridFragment baseGridFragment = (BaseGridFragment) firstArg;
                FilterDrawer filterDrawer = (FilterDrawer) secondArg;
                androidx.fragment.app.FragmentActivity host = baseGridFragment.getActivity();
                // resources is refreshed from the fragment first. If the fragment has no host
                // activity or no resources, nothing is rebuilt and no refresh is dispatched.
                baseGridFragment.resources = AppUtils.getResourcesFor(baseGridFragment);
                Resources res = baseGridFragment.resources;
                if (host == null || res == null) {
                    return;
                }
                CachedModel pageGroup = baseGridFragment.contentGroup;
                Context context = baseGridFragment.getContext();
                List<CatalogContent> contentItems = null;
                // A null group is treated like a category block. Category grid and row blocks draw
                // on the thin top list. ContinueWatching and Playlist read the user's caches, but
                // only when signed in. Popular keeps top-list items whose type is in the block's
                // list, and any other block uses its own playables. A MediaGroup contributes its
                // items, and any other group type gives an empty list.
                if (pageGroup instanceof PageBlock || pageGroup == null) {
                    PageBlock pageBlock = (PageBlock) pageGroup;
                    if (pageBlock == null || pageBlock.type == PageBlock.BlockType.Category_Grid || pageBlock.type == PageBlock.BlockType.Category_Row) {
                        // When free-only is restricted, only the available titles from the top
                        // list are used; otherwise a copy with null entries removed.
                        if (AppPrefs.isRestrictFreeOnly(context)) {
                            contentItems = AppUtils.collectAvailableTitles(ContentLoaders.instance.thinTopLoader.getData());
                        } else {
                            // The list is copied so removals leave the loader's list untouched.
                            // Walking backward keeps indexes valid while nulls are removed: for
                            // [A, null, B] it checks B at 2, drops index 1, then keeps A at 0.
                            contentItems = new ArrayList<>(ContentLoaders.instance.thinTopLoader.getData());
                            int index = contentItems.size();
                            while (true) {
                                index--;
                                if (index >= 0) {
                                    CatalogContent cmd = contentItems.get(index);
                                    if (cmd == null) {
                                        Objects.toString(cmd);
                                        contentItems.remove(index);
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    } else if (pageBlock.type == PageBlock.BlockType.ContinueWatching) {
                        List<ContentType> contentTypes = pageBlock.contentTypes;
                        contentItems = new ArrayList<>();
                        // Signed-out users get an empty list for this block.
                        if (AuthManager.getInstance().isAuthenticated()) {
                            Iterator iterator = UserCache.getInstance().continueWatching.getData().iterator();
                            while (iterator.hasNext()) {
                                WatchProgress progress = (WatchProgress) iterator.next();
                                CatalogContent contentItem = progress.getContentInfo();
                                // Entries with no content, or with a type not in the block's list,
                                // are dropped, and a repeated title keeps only its first position.
                                // Unlike Playlist, an empty type list here lets nothing through.
                                if (contentItem == null || !contentTypes.contains(contentItem.contentType)) {
                                    progress.toString();
                                    Objects.toString(contentItem);
                                } else if (!contentItems.contains(contentItem)) {
                                    contentItems.add(contentItem);
                                }
                            }
                        }
                    } else if (pageBlock.type == PageBlock.BlockType.Playlist) {
                        List<ContentType> filters = pageBlock.contentTypes;
                        contentItems = new ArrayList<>();
                        if (AuthManager.getInstance().isAuthenticated()) {
                            List<OrderedItem> items = UserCache.getInstance().queue.getData();
                            if (items != null) {
                                Iterator it = items.iterator();
                                while (it.hasNext()) {
                                    OrderedItem oid = (OrderedItem) it.next();
                                    CatalogContent content = oid.getContent();
                                    // An empty filter list accepts every content type; null
                                    // content is always dropped, and duplicates are added only
                                    // once.
                                    if (content != null && (filters.isEmpty() || filters.contains(content.contentType))) {
                                        if (!contentItems.contains(content)) {
                                            contentItems.add(content);
                                        }
                                        continue;
                                    }
                                    oid.toString();
                                    Objects.toString(content);
                                    Objects.toString(filters);
                                }
                            }
                        }
                    } else if (pageBlock.type == PageBlock.BlockType.Popular) {
                        List<ContentType> popularFilters = pageBlock.contentTypes;
                        contentItems = new ArrayList<>(ContentLoaders.instance.thinTopLoader.getData());
                        // A null or empty filter keeps the whole list. Otherwise the backward walk
                        // sets label to non-null for exactly the null items and the items whose
                        // type is not listed, and removes those.
                        if (popularFilters != null && !popularFilters.isEmpty()) {
                            int index = contentItems.size();
                            do {
                                index--;
                                if (index < 0) break;
                                CatalogContent contentItem = contentItems.get(index);
                                String label = (contentItem == null || !popularFilters.contains(contentItem.contentType))
                                        ? String.valueOf(contentItem)
                                        : null;
                                if (label != null) {
                                    contentItems.remove(index);
                                }
                            } while (true);
                        }
                    } else {
                        contentItems = pageBlock.getPlayables();
                    }
                } else if (pageGroup instanceof MediaGroup) {
                    contentItems = ((MediaGroup) pageGroup).getItems();
                } else {
                    contentItems = Collections.emptyList();
                }
                // Walks backward so removals keep indexes valid. An item is removed if it is null,
                // if a content type other than NA is selected and the item's type differs, if
                // runtimes are selected and its duration lies in none of their inclusive min to
                // max ranges, or if years are selected and its release year lies in none. With a
                // single runtime tag from 0 to 3600, an item of duration 5400 is removed.
                // selectedContentType must be set whenever the list is non-empty.
                if (filterDrawer != null && !contentItems.isEmpty()) {
                    ContentFilterTag genres = filterDrawer.selectedContentType;
                    ArrayList<ContentFilterTag> years = filterDrawer.selectedReleaseYears;
                    ArrayList<ContentFilterTag> runtimes = filterDrawer.selectedRuntimes;
                    int position = contentItems.size() - 1;
                    while (position >= 0) {
                        CatalogContent aidc = contentItems.get(position);
                        boolean skip = false;
                        if (aidc != null) {
                            if (!(genres.contentType == ContentType.NA || aidc.contentType == genres.contentType)) {
                                skip = true;
                            } else if (runtimes.size() > 0) {
                                boolean justWatchedOnesetting = true;
                                long progress = aidc.duration;
                                for (ContentFilterTag rt : runtimes) {
                                    if (progress >= rt.min && progress <= rt.max) {
                                        justWatchedOnesetting = false;
                                        break;
                                    }
                                }
                                if (justWatchedOnesetting) {
                                    skip = true;
                                }
                            }
                            if (!skip && years.size() > 0) {
                                boolean ret = true;
                                long startYear = aidc.getReleaseYear(false);
                                for (ContentFilterTag y : years) {
                                    if (startYear >= y.min && startYear <= y.max) {
                                        ret = false;
                                        break;
                                    }
                                }
                                if (ret) {
                                    skip = true;
                                }
                            }
                            if (skip) {
                                contentItems.remove(position);
                            }
                        } else {
                            contentItems.remove(position);
                        }
                        position--;
                    }
                }
                // Sorting happens after filtering, so only the surviving items are ordered.
                baseGridFragment.sortContent(contentItems);
                res = baseGridFragment.resources;
                // The compact list layout applies only when a list item view class exists and
                // AbTestManager's layout mode for the host is 1. In that case the span dimension
                // stays 0, so cardGap is 0 as well.
                boolean hasCompactList = baseGridFragment.listItemViewClass != null && AbTestManager.getLayoutMode(host) == 1;
                int dimension = 0;
                if (!hasCompactList) {
                    dimension = (int) res.getDimension(baseGridFragment.getArguments().getInt("CardVertSpan"));
                }
                // The gap is half the span dimension, using integer division: a dimension of 25
                // gives a gap of 12.
                int cardGap = dimension / 2;
                // Tablet resources choose the landscape height formula and other devices the
                // portrait one. Both take the span dimension, the recycler's start and end
                // padding, and the span count. In compact mode the list image height is used
                // instead.
                int gridHeight = AppUtils.hasTabletFlag(baseGridFragment.getResources())
                        ? GridCardPresenter.landscapeHeight(dimension, host, baseGridFragment.gridRecycler.getPaddingStart(), baseGridFragment.gridRecycler.getPaddingEnd(), baseGridFragment.spanCount)
                        : GridCardPresenter.portraitHeight(dimension, host, baseGridFragment.gridRecycler.getPaddingStart(), baseGridFragment.gridRecycler.getPaddingEnd(), baseGridFragment.spanCount);
                int cardHeight = hasCompactList ? (int) res.getDimension(R.dimen.list_card_image_height) : gridHeight;
                int spareWidth = GridCardPresenter.spareWidth(dimension, host, baseGridFragment.gridRecycler.getPaddingStart(), baseGridFragment.gridRecycler.getPaddingEnd(), baseGridFragment.spanCount);
                // The items list is cleared and refilled in place. uid rises only for cards that
                // are kept, so ids run 1, 2, 3 with no gaps even when items are skipped.
                baseGridFragment.items.clear();
                int uid = 0;
                Iterator itemsIt = contentItems.iterator();
                while (itemsIt.hasNext()) {
                    CatalogContent contentItem = (CatalogContent) itemsIt.next();
                    // Items for which checkConnection returns true are left out of the grid.
                    if (baseGridFragment.checkConnection(contentItem, host)) {
                        continue;
                    }
                    uid++;
                    // View reuse is allowed only on devices without the tablet flag.
                    boolean allowReuse = !AppUtils.hasTabletFlag(baseGridFragment.getResources());
                    Class<? extends WidgetCardView> cls = hasCompactList ? baseGridFragment.listItemViewClass : baseGridFragment.gridItemViewClass;
                    int currentId = uid;
                    GridCardItem card = new GridCardItem(contentItem, baseGridFragment.contentGroup, res, cls, cardHeight, allowReuse, currentId, baseGridFragment.spanCount, spareWidth, cardGap, baseGridFragment.isSortable(), null);
                    baseGridFragment.items.add(card);
                }
                baseGridFragment.toString();
                baseGridFragment.items.size();
                baseGridFragment.toString();
                Objects.toString(baseGridFragment.contentGroup);
                contentItems.size();
                PausableExecutor pausableExecutor = baseGridFragment.handler;
                // The refresh task (kind 5) is created and dispatched on the fragment's
                // PausableExecutor under its owner only after the items list has been rebuilt.
                GridRefreshTask task = new GridRefreshTask(baseGridFragment, filterDrawer, 5);
                pausableExecutor.dispatch(task, pausableExecutor.owner, true, -1L);
                return;
            }
        }
    }
}
