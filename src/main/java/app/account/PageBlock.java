/*
 * Models one node of a page layout tree that is read from JSON and cached by key. The base parser
 * calls parseField once per JSON key. Each identity field (type, populator, order, entity id, page
 * key, title, attributes) rebuilds id through computeKey and buildCacheKey, which prefix the
 * parent's id for non-standalone types. Content id arrays become child Content blocks through
 * parseBlocks. finishParse then trims the child lists, registers the block in its type's shared
 * instances list when the type is cacheable, and registers it in blocksByTitle by deeplinkId.
 * buildCacheKey can fall back to searching finished Page blocks, so those must already be
 * registered.
 */
package app.account;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.api.BaseApiRequest;
import app.norvefen.catalog.ContentType;
import app.norvefen.catalog.ItemKind;
import app.content.BlockRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PageBlock extends CachedModel implements ItemKind.Kinded
{
	/**
	 * Keyed by deeplinkId, not by title, and compared case-insensitively; a later block with the
	 * same deeplinkId replaces the earlier one. clearCaches empties only the per-type instances
	 * lists, not this map.
	 */
	public static final Map<String, PageBlock> blocksByTitle = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Locks and clears each type's list one at a time, so other threads may briefly see some types
	 * cleared and others not.
	 */
	public static void clearCaches() {
		for(BlockType bt: BlockType.values()) {
			synchronized (bt.instances) {
				bt.instances.clear();
			}
		}
	}

	/**
	 * Set by setParent and by parseBlocks; read by buildCacheKey for the key prefix and by
	 * isBadgeHidden for inherited flags.
	 */
	public PageBlock parent = null;

	// basic data
	public String populator;
	public String entityId;
	public String title;
	/**
	 * Stays NA until a blockType field is parsed, and buildCacheKey returns null for NA, so id is
	 * null until the type is known.
	 */
	public BlockType type = BlockType.NA;

	// display data
	public int order = -1;
	public String subtitle;
	public String categoryKey;
	public Boolean tall;
	public String description;
	public Boolean showViewAll;
	public String deeplinkId;
	public Boolean comingSoon;
	public Boolean hideComingSoonBadge;
	public String previewContentId;

	// UI/control data
	public boolean autoPlay;

	/**
	 * This list's monitor also guards leadingBlocks, trailingBlocks and contentTypes throughout
	 * the class.
	 */
	public final List<PageBlock> nestedBlocks = new ArrayList<>();

	/**
	 * Comes from the JSON "id" field; -1 means unset, and buildCacheKey only searches for a parent
	 * when this is above zero.
	 */
	public int blockId = -1;

	/**
	 * Gathers the item of each child in leading, nested, then trailing order, keeps only the
	 * content types listed (an empty list allows all) and drops repeats via equals. Example:
	 * leading [A] and nested [A, B] give [A, B].
	 */
	public List<CatalogContent> getPlayables() {
		List<CatalogContent> list = new ArrayList<>();
		synchronized (nestedBlocks) {
			for (PageBlock block : leadingBlocks) {
				CatalogContent item = block.findItemOfType(CatalogContent.class);
				if(item != null && (contentTypes.isEmpty() || contentTypes.contains(item.contentType))) {
					if(!list.contains(item)) {
						list.add(item);
					}
				}
			}
			for (PageBlock block : nestedBlocks) {
				CatalogContent item = block.findItemOfType(CatalogContent.class);
				if(item != null && (contentTypes.isEmpty() || contentTypes.contains(item.contentType))) {
					if(!list.contains(item)) {
						list.add(item);
					}
				}
			}
			for (PageBlock block : trailingBlocks) {
				CatalogContent item = block.findItemOfType(CatalogContent.class);
				if(item != null && (contentTypes.isEmpty() || contentTypes.contains(item.contentType))) {
					if(!list.contains(item)) {
						list.add(item);
					}
				}
			}
		}
		return list;

	}

	/**
	 * Only looks the entity up in the registry and never creates it; returns null for types with
	 * no content kind or model class, such as NA.
	 */
	public CachedModel resolveContent() {
		return(type.contentKind == null || type.contentKind.modelClass == null)
				? null
				: ContentRegistry.getInstance().getByKey(entityId, type.contentKind.modelClass);
	}

	/**
	 * Maps JSON keys to fields. Aliased keys share one case (contentId/artistId, the three
	 * description keys, both auto-play keys), so the last one read wins. Inner keys such as key,
	 * value, url and layoutType are matched directly inside their arrays; at top level they and
	 * the IGNORE keys fall to the switch default and are left to the caller.
	 */
	public enum BlockField implements BaseModel.Tagged
	{
		// basic data
		ID("id"),
		Type("blockType"),
		Populator("populateVia"),
		Order("order"),
		Nested_List("blocks"),
		EntityID1("contentId"),
		EntityID2("artistId"),

		// display data
		KeyPage("pageKey"),
		KeyTitle("title"),
		KeyCategory("categoryKey"),
		IsTall("tall"),
		Preview("previewContentId"),
		Description1("logline"),
		Description2("description"),
		Description3("viewAllLinkText"),
		ShowViewAll("showViewAll"),
		DeeplinkId("deepLinkId"),
		ComingSoon("comingSoon"),
		HideComingSoonBadge("hideComingSoonBadges"),
		Attributes("attributes"),
		Attribute_Key("key"),
		Attribute_Val("value"),
		Attribute_Type("type"),
		ContentList("contentIds"),
		LeadingContentList("leadingContentIds"),
		TrailingContentList("trailingContentIds"),
		ContentTypesList("contentTypes"),
		Images("imageUrls"),
		ImageType("layoutType"),
		ImageUrl("url"),


		// UI/Control data
		AUTO_PLAY_1("autoPlayTrailer"),
		AUTO_PLAY_2("autoPlayPreview"),
		IMAGE_DELAY("imageDelayDuration"),

		// ignored
		IGNORE1("contentTitle"),
		IGNORE2("contentProduct")
		;

		public static final Map<String, BlockField> byKey = BaseModel.buildTagMap(BlockField.values());

		public final String key;
		BlockField(String key) { this.key = key; }

		@Override public String getTag() { return this.key; }
	}



	// display data
	public final List<ContentType> contentTypes = new ArrayList<>();
	/**
	 * Replaced as a whole each time an attributes array is parsed, even when the new array is
	 * empty.
	 */
	public final Map<String, Attribute > blockAttributes = new HashMap<>();

	public class Attribute {
		public Attribute(String value, String type){}
	}

	/**
	 * -1 means no delay was given; reset restores this value.
	 */
	public int imageDelay = -1;

	public final List<PageBlock> leadingBlocks = new ArrayList<>();

	public final List<PageBlock> trailingBlocks = new ArrayList<>();

	/**
	 * Registry lookup only; returns null when previewContentId is null or empty.
	 */
	public CatalogContent getPreviewItem() {

		return (TextUtils.isEmpty(this.previewContentId)) ? null : ContentRegistry.getInstance().getByKey(this.previewContentId, CatalogContent.class);
	}

	/**
	 * Searches images, not blockAttributes, for the first entry whose layoutType matches
	 * case-insensitively and returns its url. Parsed entries always have a non-null layoutType, so
	 * the comparison cannot throw for them.
	 */
	public String getAttributeValue(final String s) {
		for (final ImageEntry element : this.images) {
			if (element.layoutType.equalsIgnoreCase(s)) {
				return element.url;
			}
		}


		return null;
	}

	public List<ImageEntry> images = new ArrayList<>();

	public static final Parcelable.Creator<PageBlock> CREATOR =
			new BaseModel.ModelCreator<>(PageBlock.class);


	// display data
	public enum BlockType
	{
		/**
		 * Constructor arguments are the content kind, the wire type name, the field that must
		 * supply the title, needsEntity, standalone and cacheable. Page is standalone, so its key
		 * has no parent prefix.
		 */
		Page(ItemKind.ItemList, "PAGE", BlockField.KeyPage, false, true, true),

		/**
		 * Banner and Content need an entity id, which goes into the key. Content is not cacheable,
		 * so finishParse never adds it to instances.
		 */
		Banner(ItemKind.ContentItem, "FEATURED_BANNER", null, true, false, true),
		Content(ItemKind.ContentItem, "CONTENT", null, true, false, false),

		Swimlane(ItemKind.ItemList, "SWIM_LANE", BlockField.KeyTitle, false, false, true),
		Editorial(ItemKind.ItemList, "EDITORIAL_COLLECTION", BlockField.KeyTitle, false, true, true),
		ContinueWatching(ItemKind.ItemListPlaceholder, "CONTINUE_WATCHING_SWIM_LANE", BlockField.KeyTitle, false, false, true),
		Popular(ItemKind.ItemListPlaceholder, "POPULAR_SWIM_LANE", BlockField.KeyTitle, false, false, true),
		Recommended(ItemKind.ItemListPlaceholder, "RECOMMENDED_SWIM_LANE", BlockField.KeyTitle, false, false, true),
		/**
		 * These two use ItemListUnderlyingORPlaceholder, so their key requires a populator and
		 * includes it.
		 */
		Personalized(ItemKind.ItemListUnderlyingORPlaceholder, "PERSONALIZED_CAROUSEL", null, false, false, true),
		Preview(ItemKind.ItemListUnderlyingORPlaceholder, "TRAILER_SWIM_LANE", null, false, false, true),
		OnboardingConfig(ItemKind.Placeholder, "ONBOARDING_CONFIG", null, false, false, true),

		Playlist(ItemKind.ItemListPlaceholder, "PLAYLIST_SWIM_LANE", BlockField.KeyTitle, false, false, true),


		Manual(ItemKind.ItemList, "MANUAL_SWIM_LANE", BlockField.KeyTitle, false, false, true),

		@Deprecated Category_Driven_Swimlane(ItemKind.ItemListPlaceholder, "CATEGORY_DRIVEN_SWIM_LANE", BlockField.KeyCategory, false, false, true),

		Category_Grid(ItemKind.ItemList, "CATEGORY_GRID", null, false, false, true),
		Category_Row(ItemKind.ItemList, "CATEGORY_ROW", null, false, false, true),

		Category_Swimlane(ItemKind.ItemList, "SWIM_LANE_CATEGORY", BlockField.KeyTitle, false, false, true),
		RecentSearch_list(ItemKind.ItemListPlaceholder, "RECENT_SEARCHES_LIST", null, false, false, true),
		Search_Results(ItemKind.ItemListPlaceholder, "SEARCH_RESULTS", null, false, false, true),
		RecommendedGrid(ItemKind.ItemListPlaceholder, "RECOMMENDED_GRID", BlockField.KeyTitle, false, false, true),
		PlaylistGrid(ItemKind.ItemListPlaceholder, "PLAYLIST_GRID", BlockField.KeyTitle, false, false, true),
		FavoritePOC(ItemKind.ItemListPlaceholder, "FAVORITE_SWIM_LANE", BlockField.KeyTitle, false, false, true),
		DownloadsPOC(ItemKind.ItemListPlaceholder, "DOWNLOAD_SWIM_LANE", BlockField.KeyTitle, false, false, true),

		/**
		 * Has no wire name, so it is left out of byTypeName; parseField maps unknown type strings
		 * to this value.
		 */
		NA(null, null, null, false, false, false)
		;
		/**
		 * Case-insensitive, so "swim_lane" also resolves to Swimlane.
		 */
		public static final Map<String, BlockType> byTypeName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		static {
			for(BlockType t: BlockType.values()) {
				if(t != BlockType.NA) {
					if(t.typeName != null) {
						byTypeName.put(t.typeName, t);
					}
				}
			}
		}

		public final ItemKind contentKind;
		public final String typeName;

		public final BlockField titleKey;
		public final boolean needsEntity;
		public final boolean standalone;
		public final boolean cacheable;

		/**
		 * Filled by finishParse in parse order and read by findChildByTitle and buildCacheKey;
		 * each access synchronizes on the list itself.
		 */
		public final List<PageBlock> instances = new ArrayList<>();

		BlockType(final ItemKind contentKind, final String typeName, final BlockField titleKey, final boolean needsEntity, final boolean standAlone, final boolean cacheable) {
			this.contentKind = contentKind;
			this.typeName = typeName;
			this.titleKey = titleKey;
			this.needsEntity = needsEntity;
			this.standalone = standAlone;
			// A type that needs an entity must name a model class, or enum initialization fails.
			// NA passes because needsEntity is false.
			if(needsEntity && this.contentKind.modelClass == null) {
				throw new RuntimeException("DEV ERROR");
			}
			this.cacheable = cacheable;
		}

		/**
		 * Returns the first registered instance whose title matches case-insensitively. A null
		 * argument never matches, so it yields null.
		 */
		public PageBlock findChildByTitle(final String title) {
			synchronized (instances) {
				for(final PageBlock block: instances) {
					if( block.title!= null && block.title.equalsIgnoreCase(title)) {
						return block;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Null or non-PageBlock arguments are ignored, and the previous parent stays.
	 */
	@Override public void setParent(Object o) {
		if(o != null && (o instanceof PageBlock)) {
			parent = (PageBlock) o;
		}
	}

	@Override public void startParse(final boolean force) {
		super.startParse(force);
	}

	/**
	 * The casts to ArrayList hold because all three fields are created as ArrayList.
	 */
	@Override public void finishParse() {
		synchronized (this.nestedBlocks) {
			((ArrayList<PageBlock>) this.nestedBlocks).trimToSize();
			((ArrayList<PageBlock>) this.leadingBlocks).trimToSize();
			((ArrayList<PageBlock>) this.trailingBlocks).trimToSize();
		}
		// Registration relies on equals, which needs a non-null id for contains to find an earlier
		// entry.
		if(this.type.cacheable) {
			synchronized (this.type.instances) {
				if(!this.type.instances.contains(this)) {
					this.type.instances.add(this);
				}
			}
		}
		if(!TextUtils.isEmpty(deeplinkId)) {
			synchronized (blocksByTitle) {
				blocksByTitle.put(deeplinkId, this);
			}
		}
		// Runs after this block's own registration.
		super.finishParse();
	}

	/**
	 * Precedence: the name of the resolved item, then subtitle, then title when the type has a
	 * title field, else the enum constant name.
	 */
	@Override
	public String getName() {
		if (this.type != null) {
			if (this.type.contentKind != null && this.type.contentKind.modelClass != null) {
				CachedModel sampled = findItemOfType(this.type.contentKind.modelClass);
				if(sampled != null) {
					return sampled.getName();
				}
			}
			if (this.subtitle != null) {
				return this.subtitle;
			} else if (this.type.titleKey != null) {
				return this.title;
			} else {
				return "" + this.type;
			}
		}
		return null;
	}


	/**
	 * Depth-first pre-order search through nestedBlocks only; leading and trailing blocks are not
	 * searched.
	 */
	public final PageBlock findById(int blockId2) {
		if(this.blockId == blockId2) return this;
		synchronized (this.nestedBlocks) {
			for(PageBlock child: this.nestedBlocks) {
				PageBlock result = child.findById(blockId2);
				if(result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * A true flag on this block or on any ancestor hides the badge. A false flag does not override
	 * a parent's true: parent true and child false gives true.
	 */
	public boolean isBadgeHidden(){
		return this.hideComingSoonBadge != null && this.hideComingSoonBadge || this.parent != null && this.parent.isBadgeHidden();
	}

	/**
	 * A missing flag counts as false.
	 */
	public boolean isShowViewAll(){
		return this.showViewAll != null && this.showViewAll;
	}

	/**
	 * Numbers the entries 1..n and recurses into each entry's nested blocks. Null entries are
	 * skipped without using a number: [A, null, B] gives A=1 and B=2. Only the first element's
	 * readiness is checked before anything is renumbered.
	 */
	public static void assignOrder(final BlockRequest request, final List<PageBlock> list){
		if (list != null && !list.isEmpty()) {
			if (list.get(0).isRequestReady(request)) {
				int order = 1;
				for (final PageBlock block : list) {
					if (block == null) continue;
					block.order = order;
					assignOrder(request, block.nestedBlocks);
                    ++order;
				}
			}
			else {
				throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + ((request != null) ? (request.synchronous + "/" + request.responded) : null));
			}
		}
	}

	/**
	 * Exact class match, so subclasses of BlockRequest are not accepted.
	 */
	@Override
	public <R extends BaseApiRequest<?>> boolean supportsRequest(final Class<R> request) {
		return BlockRequest.class.equals(request);
	}

	@Override
	public boolean equals(final Object o) {
		// Only exact PageBlock instances compare equal, and only when both have a id. A
		// block with a null key is not even equal to itself, so contains() never finds it.
		if(o != null && o.getClass().equals(PageBlock.class)) {
			final PageBlock other = (PageBlock) o;
			if(this.id != null && other.id != null) {
				// Order is part of equality, so the same block at two positions compares unequal.
				return this.type == other.type && this.id.equals(other.id) && this.order == other.order;
			}
		}
		return false;
	}

	/**
	 * Reads an array of id strings and turns each into a Content child of this block, appended to
	 * list. The order counter advances only for blocks that were obtained: ["a", "b"] gives orders
	 * 1 and 2, and a null result is skipped without using a number.
	 */
	public final void parseBlocks(final JsonReader reader, final List<PageBlock> list) throws IOException, InstantiationException, IllegalAccessException {
		int order = 1;
		reader.beginArray();
		while (reader.hasNext()) {
			final String contentId = reader.nextString();
			final BlockType bt = BlockType.Content;
			// Content is not standalone. If this block has no id yet and no usable blockId,
			// every key is null and the id is skipped. Content id lists therefore need the block's
			// identity fields parsed first.
			PageBlock block = CachedModel.getOrCreate(buildCacheKey(this, bt, contentId, null, order, null, -1), PageBlock.class, this, false);
			if( block == null){
				continue;
			} else {
				// Fields are set on the cached instance, so a block obtained again is overwritten
				// with its latest position and parent.
				block.entityId = contentId;
				block.type = bt;
				block.parent = this;
				block.order = order;
			}
			if (block != null) {
				++order;
				list.add(block);
			}
		}
		while (reader.hasNext()) {
			reader.skipValue();
		}

		reader.endArray();
	}

	/**
	 * Clears only the timestamp and imageDelay; parsed fields and child lists stay.
	 */
	@Override public void reset(final Context cx) {
		this.lastUpdated = 0L;
		this.imageDelay = -1;

	}

	@Override
	public String toString() {
		return super.toString() + "{type:" + this.type + " ,, order: " + this.order + "}";
	}
	/**
	 * Returns false for keys it does not handle so the caller can process them. As the Type case
	 * shows, a null reader means the given readValue is applied as is. Each handled value is
	 * recorded in values under the field's JSON key.
	 */
	@Override public boolean parseField(final String unknownKey, final JsonReader reader, Object readValue, final Map<String, Object> values, final boolean strict, final boolean arrayMode) throws IOException, InstantiationException, IllegalAccessException {
		final BlockField field = BlockField.byKey.get(unknownKey);
		if(field != null) {
			switch(field) {
				case ID: readValue = this.blockId = BaseModel.readIntOrDefault(reader, readValue, this.blockId); break;
				case Type:
					if(reader != null) {
						// The current type's wire name is passed as the default.
						final String typeKey = BaseModel.readString(reader, type.typeName);
						final BlockType found = (typeKey == null) ? null : BlockType.byTypeName.get(typeKey);
						readValue = (found == null) ? BlockType.NA : found;
					}
					this.type = (BlockType) readValue;
					// The key is rebuilt after every identity field because it depends on fields
					// that may not be parsed yet; it is final only after the last one.
					this.id = computeKey();
					break;
				case Populator:
					readValue = this.populator = BaseModel.readStringOrDefault(reader, readValue, this.populator);
					this.id = computeKey();
					break;
				case Order: readValue = this.order = BaseModel.readIntOrDefault(reader, readValue, this.order); this.id = computeKey(); break;
				case Nested_List:
					if(reader != null) {
						// A null or empty nested list keeps the existing children, and readValue
						// then reports a copy of them so values mirrors the current state.
						readValue = CachedModel.readObjectList(reader, PageBlock.class, strict, arrayMode, this);
					}
					synchronized(this.nestedBlocks) {
						if(readValue != null && !((List)readValue).isEmpty()) {
							this.nestedBlocks.clear(); this.nestedBlocks.addAll((List) readValue);
						}
						else if(!this.nestedBlocks.isEmpty()) {
							readValue = new ArrayList<>(this.nestedBlocks);
						}
					}
					break;
				case EntityID1:
				case EntityID2:
					readValue = entityId = BaseModel.readStringOrDefault(reader, readValue, entityId);
					// "0" counts as no entity, so types that need one get a null key.
					if("0".equalsIgnoreCase(entityId)) {
						entityId = null;
					}
					readValue = entityId;
					this.id = computeKey();
					break;
				case KeyPage: readValue = this.title = BaseModel.readStringOrDefault(reader, readValue, this.title); this.id = computeKey(); break;
				// The first title sets both title and subtitle. If title already came from
				// pageKey, only subtitle changes: pageKey "home" then title "Home Feed" leaves
				// title "home" and subtitle "Home Feed". In the reverse key order, pageKey
				// overwrites title.
				case KeyTitle:
					if (this.title != null) {
						readValue = this.subtitle = BaseModel.readStringOrDefault(reader, readValue, this.subtitle);
					}
					else {
						readValue = this.title = this.subtitle = BaseModel.readStringOrDefault(reader, readValue, this.subtitle);
					}
					this.id = computeKey();
					break;
				case KeyCategory: readValue = this.categoryKey = BaseModel.readStringOrDefault(reader, readValue, this.categoryKey); break;
				case IsTall: readValue = this.tall = BaseModel.readBooleanOrDefault(reader, readValue, this.tall); break;
				case Preview: readValue = this.previewContentId = BaseModel.readStringOrDefault(reader, readValue, this.previewContentId); break;
				case Description1:
				case Description2:
				// All three keys write one field, so the last one read wins.
				case Description3: readValue = this.description = BaseModel.readStringOrDefault(reader, readValue, this.description); break;
				case AUTO_PLAY_1:
				case AUTO_PLAY_2: readValue = autoPlay = BaseModel.readBooleanOrDefault(reader, readValue, this.autoPlay); break;

				case ShowViewAll: readValue = showViewAll = BaseModel.readBooleanOrDefault(reader, readValue, showViewAll); break;
				case DeeplinkId : readValue = deeplinkId = BaseModel.readStringOrDefault(reader, readValue, deeplinkId); break;
				case ComingSoon : readValue = comingSoon = BaseModel.readBooleanOrDefault(reader, readValue, comingSoon); break;
				case HideComingSoonBadge : readValue = hideComingSoonBadge = BaseModel.readBooleanOrDefault(reader, readValue, hideComingSoonBadge); break;
				// Each entry needs both key and value; type is optional. Entries missing either
				// are dropped, and a repeated key replaces the earlier entry.
				case Attributes :
					if(reader != null) {
						reader.beginArray();
						Map<String,Attribute> map = new HashMap<>();
						readValue = map;
						while (reader.hasNext()) {
							reader.beginObject();
							String aKey = null, aVal = null, aType = null;
							while (reader.hasNext()) {
								String secondKey = reader.nextName();
								if(BlockField.Attribute_Key.key.equals(secondKey)) {
									aKey = BaseModel.readString(reader, null);
								} else if(BlockField.Attribute_Val.key.equals(secondKey)) {
									aVal = BaseModel.readString(reader, null);
								} else if(BlockField.Attribute_Type.key.equals(secondKey)) {
									aType = BaseModel.readString(reader, null);
								} else {
									reader.skipValue();
								}
							}
							if(aKey != null && aVal != null) {
								map.put(aKey, new Attribute(aVal, aType));
							}
							while (reader.hasNext()) {
								reader.skipValue();
							}
							reader.endObject();
						}
						while (reader.hasNext()) {
							reader.skipValue();
						}
						reader.endArray();
					}
					synchronized(blockAttributes) {
						blockAttributes.clear();
						blockAttributes.putAll((Map<String,Attribute>)readValue);
					}
					this.id = computeKey();
					break;
				// Same rule as the nested list: an empty result keeps the previous leading blocks.
				// The write is guarded by the nestedBlocks monitor.
				case LeadingContentList:
					if(reader != null) {
						final List<PageBlock> list = new ArrayList<>();
						readValue = list;
						parseBlocks(reader, list);
					}
					synchronized (this.nestedBlocks) {
						if(!((List<PageBlock>) readValue).isEmpty()) {
							this.leadingBlocks.clear(); this.leadingBlocks.addAll((List<PageBlock>) readValue); 
						}
						else if(!this.leadingBlocks.isEmpty()) {
							readValue = new ArrayList<>(this.leadingBlocks);
						}
					} 
					break;
				case ContentList:
					if(reader != null) {
						final List<PageBlock> list = new ArrayList<>();
						readValue = list;
						parseBlocks(reader, list);
					}
					synchronized (this.nestedBlocks) {
						if(!((List<PageBlock>) readValue).isEmpty()) {
							this.nestedBlocks.clear(); this.nestedBlocks.addAll((List<PageBlock>) readValue); 
						}
						else if(!this.nestedBlocks.isEmpty()) {
							readValue = new ArrayList<>(this.nestedBlocks);
						}
					} 
					break;
				case TrailingContentList:
					if(reader != null) {
						final List<PageBlock> list = new ArrayList<>();
						readValue = list;
						parseBlocks(reader, list);
					}
					synchronized (this.nestedBlocks) {
						if(!((List<PageBlock>) readValue).isEmpty()) {
							this.trailingBlocks.clear(); this.trailingBlocks.addAll((List<PageBlock>) readValue); 
						}
						else if(!this.trailingBlocks.isEmpty()) {
							readValue = new ArrayList<>(this.trailingBlocks);
						}
					}
					break;

				// Names that resolve to ContentType.NA are dropped.
				case ContentTypesList:
					if(reader != null) {
						reader.beginArray();
						final List<ContentType> list = new ArrayList<>();
						readValue = list;
						while (reader.hasNext()) {
							final String value = BaseModel.readString(reader, null);
							final ContentType contentType = ContentType.fromName(value);
							if(contentType != ContentType.NA) {
								list.add(contentType);
							}
						}
						// seasoned series also need their episodes
						if(list.contains(ContentType.SeriesSeasoned) && !list.contains(ContentType.Episode)) {
							list.add(ContentType.Episode);
						}
						while (reader.hasNext()) {
							reader.skipValue();
						}

						reader.endArray();
					}
					synchronized (this.nestedBlocks) {
						if(!((List<ContentType>) readValue).isEmpty()) {
							this.contentTypes.clear(); this.contentTypes.addAll((List<ContentType>) readValue); 
						}
						else if(!this.contentTypes.isEmpty()) {
							readValue = new ArrayList<>(this.contentTypes);
						}
					} 
					break;

				// Each entry needs both layoutType and url. ImageEntry takes the url first, so the
				// two values are passed in swapped order.
				case Images:
					if(reader != null) {
						reader.beginArray();
						final List<ImageEntry> list = new ArrayList<>();
						readValue = list;
						while (reader.hasNext()) {
							reader.beginObject();
							String first = null, second = null;
							while(reader.hasNext()) {
								String name2 = reader.nextName();
								if(BlockField.ImageType.key.equals(name2)) {
									first = BaseModel.readString(reader, null);
								} else if(BlockField.ImageUrl.key.equals(name2)) {
									second = BaseModel.readString(reader, null);
								} else {
									reader.skipValue();
								}
							}
							if(first != null && second != null) {
								list.add(new ImageEntry(second, first));
							}
							while (reader.hasNext()) {
								reader.skipValue();
							}
							reader.endObject();
						}
						while (reader.hasNext()) {
							reader.skipValue();
						}

						reader.endArray();
					}
					synchronized (this.images) {
						if(!((List<ImageEntry>) readValue).isEmpty()) {
							this.images.clear(); this.images.addAll((List<ImageEntry>) readValue);
						}
						else if(!this.images.isEmpty()) {
							readValue = new ArrayList<>(this.images);
						}
					}
					break;

				case IMAGE_DELAY:
					readValue = this.imageDelay = BaseModel.readIntOrDefault(reader, readValue, this.imageDelay);
					break;
				default:
					return false;
			}
		}
		else {
			return false;
		}
		// For aliased fields, the key recorded is that field's own JSON key, e.g. "artistId"
		// rather than "contentId".
		if(values != null) {
			values.put(field.key, readValue);
		}
		return true;
	}

	/**
	 * When the requested class is this type's model class, the entity is fetched or created, with
	 * a plain registry lookup if that throws. A Category_Swimlane answers for its first leading
	 * child, or else its first nested child. All other cases return null.
	 */
	@Override
	public<T extends CachedModel> T findItemOfType(final Class<T> itemType) {
		if(this.type.contentKind != null && this.type.contentKind.modelClass != null) {
			if(itemType.equals(this.type.contentKind.modelClass)) {
				try {
					return CachedModel.getOrCreate(this.entityId, itemType, true);
				}
				catch(final Exception e) {
					return ContentRegistry.getInstance().getByKey(this.entityId, itemType);
				}
			}
		}
		else if(this.type == BlockType.Category_Swimlane) {
			if(!this.leadingBlocks.isEmpty()) {
				return this.leadingBlocks.get(0).findItemOfType(itemType);
			}
			if(!this.nestedBlocks.isEmpty()) {
				return this.nestedBlocks.get(0).findItemOfType(itemType);
			}
		}
		return null;
	}

	/**
	 * Copies the three lists under the lock, then removes nested children equal to a leading or
	 * trailing one. Iterating backwards keeps unvisited indices stable during removal. Example:
	 * leading [x] and nested [x, y] parsed to equal blocks give [x, y].
	 */
	public List<PageBlock> getAllChildren() {

		List<PageBlock> allChildren = new ArrayList<>();
		List<PageBlock> leadingChildren;
		List<PageBlock> nestedChildren;
		List<PageBlock> trailingChildren;
		synchronized (this.nestedBlocks) {
			leadingChildren = new ArrayList<>(this.leadingBlocks);
			nestedChildren = new ArrayList<>(this.nestedBlocks);
			trailingChildren = new ArrayList<>(this.trailingBlocks);
		}
		for(int i = nestedChildren.size() - 1; i >= 0; --i) {
			if(leadingChildren.contains(nestedChildren.get(i)) || trailingChildren.contains(nestedChildren.get(i))) {
				nestedChildren.remove(i);
			}
		}
		allChildren.addAll(leadingChildren);
		allChildren.addAll(nestedChildren);
		allChildren.addAll(trailingChildren);
		return allChildren;
	}

	/**
	 * Uses the current field values, so the result changes as parsing fills them in.
	 */
	public final String computeKey() {
		return buildCacheKey(this.parent, this.type, this.entityId, this.title, this.order, this.populator, this.blockId);
	}

	/**
	 * Builds the cache key of a block, or returns null when the data needed by its type is missing
	 * or its parent cannot be found.
	 */
	public static String buildCacheKey(PageBlock parent, final BlockType blockType, final String itemId, final String title, final int order, final String populator, final int blockId) {
		// The order argument is accepted but never added to the key. The key uses the enum
		// constant name, not the wire name: a Swimlane titled "Top" under parent id "p" becomes
		// "p+Swimlane+Top" before normalizeKey.
		if(blockType == null || blockType == BlockType.NA || (blockType.needsEntity && TextUtils.isEmpty(itemId)) || (blockType.titleKey != null && title == null) || (blockType.contentKind == ItemKind.ItemListUnderlyingORPlaceholder && populator == null)) {
			return null;
		}
		else {
			// When no parent id is available, the block with this blockId is searched for in the
			// registered Page trees, and that block's parent is used. This works only when blockId
			// is above zero and the page has finished parsing.
			if(!blockType.standalone && (parent == null || parent.id == null)) {
				// look the block up by id in the cached pages to find its parent
				PageBlock found = null;
				if(blockId > 0) {
					synchronized (BlockType.Page.instances) {
						for(PageBlock candidate: BlockType.Page.instances) {
							found = candidate.findById(blockId);
							if(found != null) {
								break;
							}
						}
					}
				}
				if(found == null) {
					return null;
				}
				parent = found.parent;
			}
			String prefix = "";
			// Standalone types and blocks whose parent is still null get no prefix.
			if(parent != null && !blockType.standalone) {
				prefix = parent.id + "+";
			}
			StringBuilder name = new StringBuilder(prefix + blockType);
			if(blockType.needsEntity) {
				name.append("+").append(itemId);
			}
			if(blockType.titleKey != null) {
				name.append("+").append(title);
			}
			if(blockType.contentKind == ItemKind.ItemListUnderlyingORPlaceholder) {
				name.append("+").append(populator);
			}
			return CachedModel.normalizeKey(name.toString());
		}
	}

	/**
	 * A non-static inner class, so each entry holds a reference to its enclosing PageBlock.
	 */
	public class ImageEntry{
		public final String url;
		public final String layoutType;
		public ImageEntry(String url, String layoutType) {
			this.url = url;
			this.layoutType = layoutType;
		}
	}
}
