/*
 * Requests a recommendation carousel and returns its items as ContentItem objects attached to a
 * RecommenderCarousel chosen by the carousel type. RecommenderKey carries the type, optional
 * source content and item count, and builds the cache key path together with the list of fields to
 * include. parseResponse reads the first field as a ranks or items array, then lets the carousel
 * consume the remaining fields. For the Carousel type, it then gathers top ids for a follow-up
 * details fetch and synchronously loads page blocks for deeplink items. The carousel must report
 * the request as ready before finishParse is called.
 */
package app.content;

import static app.account.RecommenderCarousel.CarouselType.MoreLike;
import static app.account.RecommenderCarousel.CarouselType.SpoolUp;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;

import com.alroto.android.starzcommon.IntegrationActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import app.account.RecommenderCarousel;
import app.account.CachedModel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.CatalogContent.ContentField;
import app.account.PageBlock;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.norvefen.catalog.ItemKind;
import com.android.volley.toolbox.RequestFuture;
import app.config.ContentRequest;
import app.config.UserCache;
import app.content.ContentRequest.QueryKey;
import app.content.ContentRequest.QueryParams;

public class RecommenderRequest extends ContentRequest<List<ContentItem>> {
	public static final String TAG = RecommenderRequest.class.getSimpleName();
	/**
	 * BASE_FIELDS lists the fields included for MoreLike keys; FULL_FIELDS, used for every other
	 * type, holds those plus release, duration, rating, description, genre, series and country
	 * fields.
	 */
	public static final QueryParams BASE_FIELDS;
	public static final QueryParams FULL_FIELDS;

	static {
		BASE_FIELDS = new QueryParams();
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.ID, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.Type, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.TopID, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.NextID, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.PreviousID, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.Order, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.Title, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.TitlePCase, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.IsComingSoon, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.IsNew, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.IsFree, false);
		BASE_FIELDS.addParam(QueryKey.includesKey, ContentField.IsOriginal, false);

		// Starts from the entries of BASE_FIELDS.params, then adds the fuller fields on top.
		FULL_FIELDS = new QueryParams(null, null);
		FULL_FIELDS.params.putAll(BASE_FIELDS.params);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.ReleaseYear, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.ReleaseYearMin, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.ReleaseYearMax, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.Duration1, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.Duration2, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.CreditTime, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.Description, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.Genre, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.Rating, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.RatingSystem, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.RatingRank, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.Preview, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.EpisodeCount, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.SeriesName, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.SeriesTitle, false);
		FULL_FIELDS.addParam(QueryKey.includesKey, ContentField.Country, false);
	}

	/**
	 * Passes the carousel type's title, read from resources, where the sibling requests pass their
	 * URL, and keeps the key as the request params.
	 */
	public RecommenderRequest(Context context, ResponseListener<List<ContentItem>> listener, RecommenderKey recommenderKey) {
		super(
				context,
				Method.GET,
				recommenderKey.type.getTitle(context.getResources()),
				recommenderKey,
				listener
		);
	}

	/**
	 * Same as the listener form but delivers the result to a RequestFuture, so a caller can block
	 * on get().
	 */
	public RecommenderRequest(Context context, RequestFuture<List<ContentItem>> listener, RecommenderKey recommenderKey) {
		super(
				context,
				Method.GET,
				recommenderKey.type.getTitle(context.getResources()),
				recommenderKey,
				listener
		);
	}

	@Override
	public boolean onLanguageChanged() {
		return ((RecommenderKey) params).type == SpoolUp;
	}

	@Override
	public boolean supportsIfModifiedSince() {
		// If-Modified-Since is used only when the key has no source content. By the key
		// constructor's checks, that means every type except SpoolUp and MoreLike.
		return ((RecommenderKey) params).content == null;
	}

	@Override
	public String getDescription() {
		return "Recommender";
	}

	@Override
	public Object getDebugInfo() {
		return new StringBuilder("").append(params).toString();
	}

	@Override
	public int getAuthMode() {
		return 4;
	}

	@Override
	public List<ContentItem> parseResponse(String response) throws IOException {
		RecommenderKey recommenderKey = (RecommenderKey) params;
		// Evaluated for their side effects only
		Objects.toString(recommenderKey);
		getCacheKey();
		StringReader stringReader = new StringReader(response);
		JsonReader reader = null;
		RecommenderCarousel carouselWrapper;
		reader = new JsonReader(stringReader);
		List<ContentItem> contents = new ArrayList<>();
		// reloadWith returns the carousel object that parsed items are attached to, built from the
		// key's content and item count.
		carouselWrapper = recommenderKey.type.reloadWith(this, recommenderKey.content, recommenderKey.itemsCount);

		//Read the standard API response
		reader.beginObject();
		// The first field of the body decides the path: a ranks or items array is parsed into
		// items, and any other first field has its value skipped.
		String kind = reader.nextName();

		if (!TextUtils.isEmpty(kind) && (kind.equalsIgnoreCase("ranks") || kind.equalsIgnoreCase("items"))) {
			reader.beginArray();
			while (reader.hasNext()) {
				if (synchronous || isCanceled()) {
					break;
				}
				try {
					// Each item is read with the carousel as its parent; a null result is dropped
					// rather than added.
					ContentItem item = CachedModel.readObjectWithParent(reader, ContentItem.class, false, false, carouselWrapper);
					if (item != null) {
						contents.add(item);
					}
				} catch (IllegalAccessException | InstantiationException exc) {
					reader.skipValue();
				}
			}

			//Skip any extra values
			while (reader.hasNext()) {
				reader.skipValue();
			}
			reader.endArray();
		} else {
			reader.skipValue();
		}

		// Evaluated for their side effects only
		carouselWrapper.toString();
		carouselWrapper.getType();

		// Remaining fields describe the carousel itself
		while (reader.hasNext()) {
			try {
				String name = reader.nextName();
				if (!carouselWrapper.parseRequestField(this, name, reader, null, null, false, false)) {
					reader.skipValue();
				}
			} catch (Exception exc) {
				throw new IOException(exc);
			}
		}

		// Load details of the ranked items for carousels
		if (carouselWrapper.getType() == RecommenderCarousel.CarouselType.Carousel) {
			// The query always includes preview, id, type, top id, both durations and credit time;
			// an id param is added for each item whose CatalogContent has a top id.
			QueryParams getRanksDetails = new QueryParams();
			getRanksDetails.addParam(QueryKey.includesKey, ContentField.Preview, false);
			getRanksDetails.addParam(QueryKey.includesKey, ContentField.ID, false);
			getRanksDetails.addParam(QueryKey.includesKey, ContentField.Type, false);
			getRanksDetails.addParam(QueryKey.includesKey, ContentField.TopID, false);
			getRanksDetails.addParam(QueryKey.includesKey, ContentField.Duration1, false);
			getRanksDetails.addParam(QueryKey.includesKey, ContentField.Duration2, false);
			getRanksDetails.addParam(QueryKey.includesKey, ContentField.CreditTime, false);
			for (ContentItem item : contents) {
				CatalogContent detail = item.findItemOfType(CatalogContent.class);
				if (detail != null) {
					if (detail.topId != null) {
						// topId is held as a string and parsed here, so a non-numeric value throws
						// NumberFormatException out of parseResponse.
						getRanksDetails.addParam(QueryKey.idKey, Long.parseLong(detail.topId), false);
					}
				}
				BlockRequest.BlockRequestParams blockRequestParams = null;
				List<PageBlock> blockList = null;
				Uri data = null;
				// For deeplink items the link is parsed into campaign data; a page id from a parse
				// without error becomes the key of a block request.
				if (item.contentType == ItemKind.Deeplink && (data = Uri.parse(item.deepLink)) != null) {
					IntegrationActivity.CampaignData campaignData = IntegrationActivity.parseDeeplink(null, data, appContext.getResources());
					if (campaignData != null && campaignData.getError() == null) {
						String blockPageKey = campaignData.pageId;
						blockRequestParams = new BlockRequest.BlockRequestParams(null, blockPageKey, false);
					}
					if (blockRequestParams != null) {
						// And finally reload the block
						RequestFuture<List<PageBlock>> listener = RequestFuture.newFuture();
						RequestManager.instance.enqueue(
								null,
								new BlockRequest(
										appContext,
										listener,
										blockRequestParams
								)
						);
						try {
							blockList = listener.get();
						} catch (InterruptedException | ExecutionException e) {
						}
						// Evaluated for their side effects only
						blockRequestParams.toString();
						item.toString();
						Objects.toString(item.getDeeplinkIntent(appContext.getResources()));
						Objects.toString(blockList);
					}

				}
			}
			// The details fetch runs only when at least one top id was collected.
			if (getRanksDetails.hasParam(QueryKey.idKey)) {
				app.content.ContentRequest.parseContents(getRanksDetails, TAG, appContext);
			}
		}
		// With source content, the carousel is parented to it only if it reports this request as
		// ready; otherwise parsing aborts with a RuntimeException.
		if (recommenderKey.content != null) {
			// Reference the content as parent
			if (carouselWrapper.isRequestReady(this)) {
				carouselWrapper.parent = recommenderKey.content;
			} else {
				throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + (super.synchronous + "/" + super.responded));
			}
		}

		// Without content, the same readiness check still guards finishParse, so finishParse only
		// runs for a carousel that accepts this request.
		if (!carouselWrapper.isRequestReady(this)) {
			throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + (super.synchronous + "/" + super.responded));
		}
		carouselWrapper.finishParse();

		//Skip any extra values
		while (reader.hasNext()) {
			reader.skipValue();
		}

		//End the standard API response
		reader.endObject();

		reader.close();

		return contents;
	}

	/**
	 * Cache key and params for a recommendation request; equality is delegated to
	 * BaseApiRequest.sameParams.
	 */
	public static class RecommenderKey implements BaseApiRequest.Keyed {
		public final CatalogContent content;
		public final RecommenderCarousel.CarouselType type;
		public final Integer itemsCount;

		/**
		 * Enforces that SpoolUp and MoreLike always come with content, that no other type has
		 * content, and that SpoolUp content is playable; any breach throws a RuntimeException.
		 */
		public RecommenderKey(RecommenderCarousel.CarouselType type, CatalogContent content, Integer itemsCount) {
			if (content != null) {
				if (!content.contentType.playable && type == SpoolUp) {
					throw new RuntimeException("DEV ERROR - THIS IS SPOOL UP FEATURE OF PLAYBACK - HAS TO BE PLAYABLE");
				} else if (type != SpoolUp && type != MoreLike) {
					throw new RuntimeException("DEV ERROR - ONLY SPOOL UP & MORE LIKE Can Have content parameter");
				}
			} else if (type == SpoolUp || type == MoreLike) {
				throw new RuntimeException("DEV ERROR - SPOOL UP & MORE LIKE Must Have content parameter");
			}
			this.content = content;
			this.type = type;
			this.itemsCount = itemsCount;
		}

		@Override
		public String getKey() {
			// Builds a path such as /profile/{account}/itemsCount/10, leaving out the profile for
			// MoreLike or an empty account id and the count unless it is above zero. It then
			// appends the content id as a /contentId/ segment for SpoolUp or as the contentIdsCSV
			// query for MoreLike, followed by the field-list key. Example: a MoreLike key with
			// content id 5 and no count gives ?contentIdsCSV=5 followed by the base fields key
			// with its first ? turned into &.
			String key = "";
			String profileToUse = UserCache.getInstance().getAccountId();
			if (!TextUtils.isEmpty(profileToUse) && type != MoreLike) {
				key += "/profile/" + profileToUse;
			}
			if (itemsCount != null && itemsCount > 0) {
				key += "/itemsCount/" + itemsCount;
			}
			if (content != null) {
				key += (type == SpoolUp ? "/contentId/" : "?contentIdsCSV=") + content.id;
			}
			QueryParams fieldsList = null;
			String fields;
			if (type == MoreLike) {
				fieldsList = BASE_FIELDS;
				// resetLang runs on the static QueryParams shared by every key before its key
				// string is read.
				fieldsList.resetLang();
				fields = fieldsList.getKey();
			} else {
				fieldsList = FULL_FIELDS;
				fieldsList.resetLang();
				fields = fieldsList.getKey();
			}
			// The query string is already open when content ids were added
			if (key.contains("?")) {
				// Only the first ? is replaced, so the field list continues the query that
				// contentIdsCSV already opened.
				key += fields.replaceFirst("\\?", "&");
			} else {
				key += fields;
			}
			return key;
		}

		@Override
		public String toString() {
			return getKey();
		}

		@Override
		public boolean equals(Object obj) {
			return BaseApiRequest.sameParams(this, obj);
		}
	}
}
