/*
 * Turns incoming deep links into CampaignData for the application. onCreate parses its launch
 * intent with parseDeeplink, passes the result to BaseApplication.handleDeepLink, keeps it in the
 * static deferredLink when that returns false, and finishes at once. parseDeeplink first looks for
 * a content detail link, from path ids, a bare numeric uri or an id extra, and otherwise matches
 * the uri against the LinkType keyword resources. isLinkValid reports whether a link's data is
 * ready; if it is not, it stores the link in pendingLink and starts a load with a listener. Other
 * static helpers parse links from other sources, keep an offer id in default shared preferences,
 * build search queries and pick the activity that shows a link.
 */
package com.alroto.android.starzcommon;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lionsgate.norvefen.R;
import com.appsflyer.AppsFlyerLib;
import app.config.AuthManager;
import app.config.UserCache;
import app.account.Affiliate;
import app.account.CatalogContent;
import app.account.PageBlock;
import app.account.ContentRegistry;
import app.account.Subscription;
import app.config.AppConfig;
import app.account.ContentItem;
import models.DescribedItem;
import models.MediaGroup;
import app.norvefen.catalog.ContentType;
import app.api.RequestManager;
import app.content.BlockRequest;
import app.content.ContentRequest;
import player.BasePlayer;
import app.update.AppPrefs;
import com.alroto.android.starzcommon.util.AppUtils;
import androidx.fragment.app.FragmentActivity;
import reporting.ErrorReporter;
import app.ui.SearchFragment;
import com.alroto.android.starzcommon.util.L;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A short-lived entry activity: all of its work happens in onCreate, which always ends with
 * finish(), so the instance never stays on screen.
 */
public class IntegrationActivity extends Activity {

    // /////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////

    // define the link types; they are used to read user intent later
    public static enum LinkType implements Parcelable {
        /**
         * Matching is a case-insensitive substring test, and parseLink takes the first matching
         * constant in this order, so moving a constant can change which type a uri resolves to.
         * For collection, search, browse and affiliate login, the first id of the list is also the bare
         * keyword compared against the last path segment, so it must stay first.
         */
        SIGNUP(R.string.deelink_signup, R.string.deelink_trial),
        AFFILIATE_LOGIN(R.string.deelink_affiliate_login),
        LOGIN(R.string.deelink_login),
        UPGRADE(R.string.deelink_upgrade),
        COLLECTION(R.string.deelink_editorial),
        LANDING_FEATURED(R.string.deelink_featured),
        LANDING_MOVIES(R.string.deelink_movie),
        LANDING_SERIES(R.string.deelink_series, R.string.deelink_originals),
        LANDING_SEARCH(R.string.deelink_search),
        LANDING_BROWSE(R.string.deelink_browse),
        SUBSCRIPTION_DETAILS(R.string.deelink_subscriptionDetails, R.string.deelink_subscription),
        LANGUAGE_SETTINGS(R.string.deelink_languageSettings),
        LANDING_DEFAULT(R.string.deelink_default),
        DOWNLOADS(R.string.deelink_downloads),
        PROFILES(R.string.deelink_profiles),
        MYLIST(R.string.deelink_mylist),
        /**
         * DETAIL shares keywords with LANDING_MOVIES, LANDING_SERIES and DOWNLOADS. parseDeeplink
         * tests DETAIL before every other type, but a uri it matches becomes a detail link only
         * when a content id is found. Otherwise the remaining types are tried in declaration
         * order, so a movie keyword with no id resolves to LANDING_MOVIES.
         */
        DETAIL(R.string.deelink_movie, R.string.deelink_series, R.string.deelink_episode, R.string.deelink_play, R.string.deelink_open, R.string.deelink_playlist, R.string.deelink_downloads, R.string.deelink_extra1, R.string.deelink_extra2, R.string.deelink_trailer1, R.string.deelink_trailer2),
        OTT_PRODUCT(R.string.deelink_product),
        OTT_OFFER(R.string.deelink_offer);

        /**
         * String resource ids, wrapped as an unmodifiable list. They are resolved through the
         * Resources passed in at match time, so the keywords come from the app's resources rather
         * than from this code.
         */
        public List<Integer> resIds;

        LinkType(Integer... ids) {
            resIds = Collections.unmodifiableList(Arrays.asList(ids));
        }

        /**
         * True when the whole uri string, lowercased, contains any keyword, also lowercased. The
         * test covers scheme, host and query as well as the path, so a keyword inside a query
         * value also counts. A null or empty uri never matches.
         */
        public boolean matchesUri(Resources resources, Uri uri) {
            String val = (uri == null) ? null : uri.toString();
            if (!TextUtils.isEmpty(val)) {
                for (Integer id : resIds)
                    if (val.toLowerCase().contains(resources.getString(id).toLowerCase()))
                        return true;
            }
            return false;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the constant's name is written, so the parcel does not depend on the order of
            // the constants.
            dest.writeString(name());
        }

        public static final Parcelable.Creator<LinkType> CREATOR = new Parcelable.Creator() {
            @Override
            public LinkType createFromParcel(Parcel parcel) {
                String val = parcel.readString();
                // Linear search by name; a name that matches no constant gives null instead of
                // throwing.
                for (LinkType t : values())
                    if (t.name().equals(val))
                        return t;
                return null;
            }

            @Override
            public LinkType[] newArray(int i) {
                return new LinkType[i];
            }
        };

    }

    /**
     * The utm query values of a link plus its dlcid, as filled in by parseCampaign; every field is
     * final and any of them may be null.
     */
    public static class CampaignInfo implements Parcelable {

        public final String dlcId;
        public final String source;
        public final String medium;
        public final String name;
        public final String content;
        public final String term;

        public CampaignInfo(String dlcId, String source, String medium, String name, String content, String term) {
            this.dlcId = dlcId;
            this.source = source;
            this.medium = medium;
            this.name = name;
            this.content = content;
            this.term = term;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must stay the same as the constructor's parameter order, because
            // createFromParcel reads the six strings back positionally.
            dest.writeString(dlcId);
            dest.writeString(source);
            dest.writeString(medium);
            dest.writeString(name);
            dest.writeString(content);
            dest.writeString(term);
        }

        public static final Parcelable.Creator<CampaignInfo> CREATOR = new Parcelable.Creator() {
            @Override
            public CampaignInfo createFromParcel(Parcel parcel) {
                return new CampaignInfo(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
            }

            @Override
            public CampaignInfo[] newArray(int i) {
                return new CampaignInfo[i];
            }
        };
    }

    /**
     * The parsed form of one link. The final fields come from the constructor. parseDeeplink sets
     * uri, play, autoPlay, addToPlaylist, cast and download afterwards, and nothing in this class
     * sets referrer or error.
     */
    public static class CampaignData implements Parcelable {

        public final LinkType type;
        public final String topId;
        public final String contentId;
        public final String dlcId;
        public final CampaignInfo info;
        /** The id the link carries (content, collection, product or offer id). */
        public final String link;
        /** The collection (page) a collection link opens. */
        public final String pageId;
        /** The value a search or browse link carries (search text, category id). */
        public final String param;
        /** The campaign name and source, from the link's utm parameters. */
        public final String campaign;
        public final String source;
        /**
         * The intent the link arrived with. It is null for links parsed from a bare uri
         * (AppsFlyer, recommender items, in-app links).
         */
        public Intent intent;

        public boolean play;
        /** Set with play: a detail screen opened for the link starts playback itself. */
        public boolean autoPlay;
        public boolean cast;
        public boolean addToPlaylist;
        public Exception error;
        public boolean download;
        public String referrer;
        public Uri uri;

        /**
         * The derived fields follow from type and contentId. link is always contentId, pageId is
         * set only for COLLECTION, and param only for LANDING_SEARCH or LANDING_BROWSE. For
         * example, a search link with contentId "drama" gets link and param "drama" and a null
         * pageId. campaign and source are null only when no CampaignInfo is given.
         */
        public CampaignData(LinkType type, String contentId, String dlcEntitlementId, String topId, CampaignInfo campaign, Intent intent) {
            this.type = type;
            this.contentId = contentId;
            this.dlcId = dlcEntitlementId;
            this.topId = topId;
            this.info = campaign;
            this.link = contentId;
            this.pageId = type == LinkType.COLLECTION ? contentId : null;
            this.param = (type == LinkType.LANDING_SEARCH || type == LinkType.LANDING_BROWSE) ? contentId : null;
            this.campaign = campaign == null ? null : campaign.name;
            this.source = campaign == null ? null : campaign.source;
            this.intent = intent;
        }

        /**
         * Compares type, contentId, topId, referrer, uri and the four action flags, and compares
         * intent only by whether it is null. dlcId, info, autoPlay and error take no part.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || CampaignData.class != o.getClass())
                return false;
            CampaignData deepLink = (CampaignData) o;
            return play == deepLink.play &&
                    download == deepLink.download &&
                    addToPlaylist == deepLink.addToPlaylist &&
                    cast == deepLink.cast &&
                    type == deepLink.type &&
                    Objects.equals(contentId, deepLink.contentId) &&
                    Objects.equals(topId, deepLink.topId) &&
                    Objects.equals(referrer, deepLink.referrer) &&
                    ((intent == null) == (deepLink.intent == null)) &&
                    Objects.equals(uri, deepLink.uri);
        }

        @Override
        public String toString() {
            return (new StringBuilder()).append("Link[")
                    .append(type).append(",").append(contentId)
                    .append(", topId:").append(topId)
                    .append(",directPlay?").append(play)
                    .append(",directDownload?").append(download)
                    .append(",addToList?").append(addToPlaylist)
                    .append(",cast?").append(cast)
                    .append(",error?").append(error != null)
                    .append(",uri:").append(uri)
                    .append(",intent:").append(AppUtils.describeIntent(intent))
                    .append("]").toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the reads in createFromParcel exactly. autoPlay and
            // error are not written, so an unparcelled link gets autoPlay from play and a null
            // error.
            dest.writeParcelable(type, flags);
            dest.writeString(contentId);
            dest.writeString(dlcId);
            dest.writeString(topId);
            dest.writeParcelable(info, flags);
            dest.writeParcelable(intent, flags);
            dest.writeParcelable(uri, flags);
            dest.writeByte((byte) (play ? 1 : 0));
            dest.writeByte((byte) (download ? 1 : 0));
            dest.writeByte((byte) (addToPlaylist ? 1 : 0));
            dest.writeByte((byte) (cast ? 1 : 0));
            dest.writeString(referrer);
        }

        public static final Parcelable.Creator<CampaignData> CREATOR = new Parcelable.Creator() {
            @Override
            public CampaignData createFromParcel(Parcel parcel) {
                // The first six reads match the constructor's parameter order, which equals the
                // write order in writeToParcel. The derived fields are recomputed rather than
                // read.
                CampaignData link = new CampaignData((LinkType) parcel.readParcelable(LinkType.class.getClassLoader()),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        (CampaignInfo) parcel.readParcelable(CampaignInfo.class.getClassLoader()),
                        (Intent) parcel.readParcelable(Intent.class.getClassLoader()));
                link.uri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
                link.play = parcel.readByte() == 1;
                // autoPlay is not in the parcel, so it is rebuilt as a copy of play, the same
                // pairing parseDeeplink uses.
                link.autoPlay = link.play;
                link.download = parcel.readByte() == 1;
                link.addToPlaylist = parcel.readByte() == 1;
                link.cast = parcel.readByte() == 1;
                link.referrer = parcel.readString();
                return link;
            }

            @Override
            public CampaignData[] newArray(int i) {
                return new CampaignData[i];
            }
        };

        /**
         * For an affiliate login, contentId holds the affiliate key taken from the last path
         * segment. It is null when that segment was only the keyword, and the lookup result is
         * then whatever the registry gives for a null key.
         */
        public Affiliate getAffiliate() {
            return type == LinkType.AFFILIATE_LOGIN ? ContentRegistry.getInstance().getByKey(contentId, Affiliate.class) : null;
        }

        /** The category a browse link opens, when it is known. */
        public MediaGroup getCategory() {
            return type == LinkType.LANDING_BROWSE && param != null ? ContentRegistry.getInstance().getByKey(param, MediaGroup.class) : null;
        }

        public PageBlock getPageBlock() {
            // a collection link names the block by its deep-link id, the key PageBlock files it under once parsed
            if (type != LinkType.COLLECTION || contentId == null)
                return null;
            // The static map is read while holding its own monitor.
            synchronized (PageBlock.blocksByTitle) {
                return PageBlock.blocksByTitle.get(contentId);
            }
        }

        /**
         * Resolves the series of a detail link. The link's topId is used when present, but if the
         * loaded content names a different topId, the content's value wins. Without a link topId,
         * the content's own topId is used. A movie with neither gives null.
         */
        public CatalogContent getTopContent() {
            if (type != LinkType.DETAIL)
                return null;
            CatalogContent content = getContent();
            if (topId != null) {
                // For example, link topId "100" with content.topId "200" looks up 200. The message
                // built on the next line is only assembled, never passed on.
                if (content != null && content.topId != null && !topId.equals(content.topId)) {
                    (new StringBuilder()).append("getTopContent SOMETHING MESSED UP ;; topId:").append(topId).append(" ,, content.topId:").append(content.topId).append(" ,, content:").append(content).toString();
                    return ContentRegistry.getInstance().getByKey(content.topId, CatalogContent.class);
                }
                return ContentRegistry.getInstance().getByKey(topId, CatalogContent.class);
            }
            return (content != null && content.topId != null) ? ContentRegistry.getInstance().getByKey(content.topId, CatalogContent.class) : null;
        }

        /**
         * Null for non-detail links, and also for detail links whose content the registry does not
         * hold yet; isLinkValid uses that second case to decide on a fetch.
         */
        public CatalogContent getContent() {
            return (type == LinkType.DETAIL) ? ContentRegistry.getInstance().getByKey(contentId, CatalogContent.class) : null;
        }

        /** The top content (series) of a detail link, as getTopContent. */
        public CatalogContent getParent() {
            return getTopContent();
        }

        public CatalogContent getParentContent() {
            return getTopContent();
        }

        public Exception getError() {
            return error;
        }
    }

    /**
     * Returns null only when both intent and uri are null. In every other case a link is built,
     * with LANDING_DEFAULT as the last resort. An explicit uri takes precedence over the intent's
     * data uri.
     */
    public static CampaignData parseDeeplink(final Intent intent, Uri uri, Resources resources) {
        if (intent == null && uri == null)
            return null;

        if (uri == null)
            uri = intent.getData();

        CampaignData link = null;
        {
            if (intent != null || uri != null) {
                // look for data uri and query parameter (dlcId)
                if (uri == null)
                    uri = intent.getData();
                // The dlcid query parameter is kept separately and also copied into CampaignInfo
                // by parseCampaign.
                String dlcId = uri == null ? null : uri.getQueryParameter("dlcid");

                // analyze and detect intent type
                LinkType intentType = null;
                // Only a DETAIL keyword match turns on path scanning below. The other types are
                // checked in the second block, only when no detail link results.
                if (LinkType.DETAIL.matchesUri(resources, uri))
                    intentType = LinkType.DETAIL;

                //region detect if this was a deeplink from amazon
                Long amazon_contentId = null;
                boolean defaultDirectPlay = false;
                Bundle extras = null;
                if (intent != null) {
                    extras = intent.getExtras();
                    if (uri != null && extras != null) {
                        try {
                            amazon_contentId = Long.parseLong(uri.getLastPathSegment());
                            final String contentDiscoveryType = extras.getString("contentDiscoveryType", "");
                            final boolean heuristicFromAmazon = amazon_contentId != null &&
                                    ("" + amazon_contentId).equalsIgnoreCase(uri.toString()) &&
                                    !TextUtils.isEmpty(contentDiscoveryType);
                            if (!heuristicFromAmazon)
                                amazon_contentId = null; // avoid false detection of amazon uri
                        } catch (Exception e) {
                            amazon_contentId = null;
                            (new StringBuilder())
                                    .append("analyzeContentOpen-heuristicCheckFromAmazon ( ").append(uri).append(" ) ").toString();
                        }
                    }
                }
                if (amazon_contentId != null) {
                    // A detected numeric uri overrides whatever the keyword test decided.
                    intentType = LinkType.DETAIL; // Amazon direct deeplinks are always detail
                    defaultDirectPlay = true; // and always start playback
                }
                //endregion

                // extract content ID and topId from path
                boolean directPlay = false;
                boolean addmylist = false;
                boolean addDirectDownload = false;
                // Seeds the content id with the numeric uri's id, so the path scan below is
                // skipped for such links.
                Long directContentId = (LinkType.DETAIL == intentType && uri != null) ? amazon_contentId : null;
                Long directTopId = null;
                // the path is only analyzed when no amazon content id was detected
                if (amazon_contentId == null && LinkType.DETAIL == intentType && uri != null) {
                    List<String> pathSeg = uri.getPathSegments();
                    // These three substring tests are case-sensitive, unlike matchesUri. A
                    // playlist keyword turns off direct play even when the play keyword is also
                    // present.
                    addDirectDownload = uri.toString().contains(resources.getString(R.string.deelink_downloads));
                    addmylist = uri.toString().contains(resources.getString(R.string.deelink_playlist));
                    directPlay = !addmylist && uri.toString().contains(resources.getString(R.string.deelink_play));
                    // loop over the path from the end to the beginning
                    for (int i = pathSeg.size() - 1; i >= 0; i--) {
                        if (directContentId == null)
                            directContentId = parseContentId(pathSeg.get(i));
                        else if (directTopId == null)
                            directTopId = parseContentId(pathSeg.get(i));
                    }
                }

                (new StringBuilder())
                        .append("analyzeContentOpen uri: ").append(uri)
                        .append(" , ").append(intentType)
                        .append(" , extras : ").append(AppUtils.intentExtrasToMap(intent))
                        .toString();

                // Fallback when no id came from the uri. This also works when the uri did not
                // match DETAIL or there is no data uri at all, so an intent that only carries the
                // extra still becomes a detail link.
                if (intent != null && directContentId == null && intent.getExtras() != null && intent.getExtras().containsKey("IntegrationActivity.contentId")) {
                    try {
                        (new StringBuilder())
                                .append("analyzeContentOpen-EXTRAS ( ")
                                .append(intent.getExtras().get("IntegrationActivity.contentId"))
                                .append(" , EXTRA_START_PLAYBACK : ")
                                .append(intent.getBooleanExtra("android.intent.extra.START_PLAYBACK", false))
                                .append(") ").toString();
                        // getStringExtra gives null for a non-string extra, and parseLong(null)
                        // throws NumberFormatException, so that case also ends with no id.
                        directContentId = Long.parseLong(intent.getStringExtra("IntegrationActivity.contentId"));
                    } catch (NumberFormatException e) {
                        directContentId = null;
                        (new StringBuilder())
                                .append("analyzeContentOpen-EXTRAS ( ")
                                .append(intent.getExtras().get("IntegrationActivity.contentId"))
                                .append(" ) ").toString();
                    }
                }

                if (directContentId != null) {
                    // Playback starts if any one source asks for it: the platform START_PLAYBACK
                    // extra, the app's own directPlay extra, the play keyword in the path, or a
                    // detected numeric uri.
                    directPlay = (intent != null && intent.getBooleanExtra("android.intent.extra.START_PLAYBACK", false)) || ((intent != null && intent.getBooleanExtra("IntegrationActivity.directPlay", false))
                            || directPlay);
                    if (directPlay || defaultDirectPlay)
                        directPlay = true;

                    final String topIdStr = (directTopId == null) ? null : "" + directTopId;
                    final String contentId = "" + directContentId;
                    // Any detected id yields a DETAIL link, whatever keyword the uri carried; the
                    // ids are passed on as decimal strings.
                    link = new CampaignData(LinkType.DETAIL, contentId, dlcId, topIdStr, parseCampaign(uri), intent);
                    link.uri = uri;
                    link.play = directPlay;
                    link.autoPlay = directPlay;
                    link.addToPlaylist = addmylist;
                    // Casting is requested only by the intent's action, so links parsed from a
                    // bare uri never set cast.
                    link.cast = intent != null && "android.intent.action.CAST".equalsIgnoreCase(intent.getAction());
                    link.download = addDirectDownload;
                    (new StringBuilder()).append("analyzeContentOpen - Detected ").append(link).toString();
                } else
                    (new StringBuilder()).append("analyzeContentOpen - NO CONTENT ID DETECTED ").append(directContentId).toString();

            }
        }
        {
            // if did not match a detail uri handle others
            if (link == null) {
                LinkType collIntentType = null;
                // Takes the first non-detail type, in declaration order, whose keywords occur in
                // the uri. A null uri matches none.
                for (LinkType t : LinkType.values()) {
                    if (t != LinkType.DETAIL) {
                        if (t.matchesUri(resources, uri)) {
                            // A uri that contains both the login and the affiliate login keywords
                            // is treated as an affiliate login.
                            collIntentType = ((t == LinkType.LOGIN) && (LinkType.AFFILIATE_LOGIN.matchesUri(resources, uri))) ? (LinkType.AFFILIATE_LOGIN) : t;
                            break;
                        }
                    }
                }
                // if NON of the appended possibilities catch : use LANDING DEFAULT
                if (collIntentType == null)
                    collIntentType = LinkType.LANDING_DEFAULT;

                // parse campaign info
                String dlcId = uri != null ? uri.getQueryParameter("dlcid") : null;
                // These types carry one value. By default it is the last path segment. For http
                // and https urls, a url with exactly one query parameter uses that parameter's
                // value, whatever its name; otherwise a last segment that is empty or equals the
                // type's first keyword means no value.
                if (collIntentType == LinkType.COLLECTION || collIntentType == LinkType.LANDING_SEARCH || collIntentType == LinkType.LANDING_BROWSE) {
                    String val = null;
                    if (uri != null) {
                        val = uri.getLastPathSegment();
                        if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                            // a web url either carries the value as its only query parameter or as its last path segment
                            String q = uri.getQuery();
                            List<String> segments = uri.getPathSegments();
                            (new StringBuilder())
                                    .append("analyze-collORsearch ").append(collIntentType)
                                    .append(" , ").append(val)
                                    .append(" , ").append(q)
                                    .append(" , ").append(segments)
                                    .toString();

                            if (!TextUtils.isEmpty(q) && uri.getQueryParameterNames().size() == 1) {
                                String name = (String) uri.getQueryParameterNames().iterator().next();
                                val = uri.getQueryParameter(name);
                            } else if ((TextUtils.isEmpty(val) || val.equalsIgnoreCase(resources.getString(collIntentType.resIds.get(0)))))
                                val = null;
                        }
                    }
                    link = new CampaignData(collIntentType, val, dlcId, null, parseCampaign(uri), intent);
                } else if ((collIntentType == LinkType.OTT_PRODUCT || collIntentType == LinkType.OTT_OFFER) && uri != null) {
                    // The product or offer id is the raw last path segment, with no keyword check,
                    // so a url ending in the bare keyword yields that keyword as the id.
                    String val = uri.getLastPathSegment();
                    link = new CampaignData(collIntentType, val, dlcId, null, parseCampaign(uri), intent);
                } else if (collIntentType == LinkType.AFFILIATE_LOGIN && uri != null) {
                    String val = uri.getLastPathSegment();
                    // A url ending in the affiliate login keyword carries no affiliate key, so
                    // isLinkValid accepts it without loading the affiliate list.
                    if (val != null && val.equalsIgnoreCase(resources.getString(LinkType.AFFILIATE_LOGIN.resIds.get(0)))) {
                        val = null;
                    }
                    link = new CampaignData(collIntentType, val, dlcId, null, parseCampaign(uri), intent);
                } else if (collIntentType != null) {
                    // The remaining types (signup, login, landing pages, settings and so on) carry
                    // no id, only their type and campaign data.
                    link = new CampaignData(collIntentType, null, dlcId, null, parseCampaign(uri), intent);
                }
                (new StringBuilder()).append("analyze ").append(collIntentType).append(" , ==> ").append(link).toString();
            }
        }
        return link;
    }


    /**
     * Gives a plain number as is. Otherwise it retries on the text after the last dash, so a
     * readable segment still yields its id. For example, "123" gives 123, "my-show-100" gives 100,
     * and "movie" or "title-x" give null; empty or null input also gives null.
     */
    public static Long parseContentId(String val) {
        if (TextUtils.isEmpty(val))
            return null;
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            // check for nice url: the id is the last dash separated part of the segment
            if (val.contains("-"))
                return parseContentId(val.split("-")[val.split("-").length - 1]);
            return null;
        }
    }


    // /////////////////////////////////////////////
    // Members
    // /////////////////////////////////////////////

    public static CampaignData deferredLink;
    /**
     * The link whose missing data isLinkValid is currently loading; this class only ever assigns
     * it.
     */
    public static CampaignData pendingLink;


    public static boolean isIntegrationPending() {
        return deferredLink != null;
    }

    /**
     * Retries the deferred link with isTaskRoot false and clears it whatever the outcome. The true
     * result means a link was present, not that it was handled.
     */
    public static boolean handlePendingLink(Activity activity) {
        if (deferredLink == null)
            return false;
        if (true != ((BaseApplication) activity.getApplication()).handleDeepLink(deferredLink, false)) {
            (new StringBuilder()).append("consumeDeferredLink DEV ERROR , SHOULD NEVER FAIL !! ").append(deferredLink).toString();
        } else {
            (new StringBuilder()).append("consumeDeferredLink ").append(deferredLink).toString();
        }
        deferredLink = null;
        return true;
    }

    public static void setLanguageSettingsLink() {
        // A settings link without uri, intent or campaign data, picked up by the next
        // handlePendingLink call.
        deferredLink = new CampaignData(LinkType.LANGUAGE_SETTINGS, null, null, null, null, null);
    }

    /**
     * Never returns null. A null uri or missing parameters give a CampaignInfo whose fields are
     * all null.
     */
    public static CampaignInfo parseCampaign(Uri uri) {
        String dlcId = uri != null ? uri.getQueryParameter("dlcid") : null;
        String source = uri == null ? null : uri.getQueryParameter("utm_source");
        String medium = uri == null ? null : uri.getQueryParameter("utm_medium");
        String name = uri == null ? null : uri.getQueryParameter("utm_campaign");
        String content = uri == null ? null : uri.getQueryParameter("utm_content");
        String term = uri != null ? uri.getQueryParameter("utm_term") : null;
        return new CampaignInfo(dlcId, source, medium, name, content, term);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance finishes without parsing, so a link that was already delivered is
        // not handled a second time.
        if (savedInstanceState != null) {
            (new StringBuilder())
                    .append("onCreate SHOULD NEVER HAPPEN - savedInstanceState : ").append(AppUtils.bundleToMap(savedInstanceState))
                    .toString();
            finish();
            return;
        }

        // The returned description is not kept.
        AppUtils.describeIntent(getIntent());

        // Parse intent first time
        IntegrationActivity.CampaignData link = parseDeeplink(getIntent(), null, getResources());

        // AppsFlyer is told only about links that carry an id: detail links, valued collection,
        // search or browse links, product or offer links, and affiliate logins with a key.
        if (link != null && !TextUtils.isEmpty(link.contentId))
            AppsFlyerLib.getInstance().performOnDeepLinking(getIntent(), IntegrationActivity.this);

        // consume here, keep the link for later if it could not be handled now
        if (true != ((BaseApplication) getApplication()).handleDeepLink(link, isTaskRoot())) {
            deferredLink = link;
        }

        // finally finish this activity
        IntegrationActivity.this.finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtils.describeIntent(intent);
    }

    // /////////////////////////////////////////////
    // FACTORY GETTER METHODS
    // /////////////////////////////////////////////

    public static ContentRequest.QueryParams buildSearchQuery(String term, SearchTarget target, Context activity) {
        // Returns null for a null or empty term. The term is read as comma-separated Key:Value
        // pairs (Genre, Category, Artist, Content, Type). Text that is not in that form is
        // searched as plain text.
        if (TextUtils.isEmpty(term))
            return null;

        ContentRequest.QueryParams search = null;
        // With the free-only restriction on, the Child and IsFree fields are also requested
        // alongside ID and Type.
        if (AppPrefs.isRestrictFreeOnly(activity)) {
            search = new ContentRequest.QueryParams();
            search.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ID, false);
            search.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Type, false);
            search.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Child, false);
            search.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.IsFree, false);
        } else {
            search = new ContentRequest.QueryParams();
            search.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ID, false);
            search.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Type, false);
        }
        ContentType bType = null;
        DescribedItem searchGenre = null;
        MediaGroup searchCategory = null;
        String artist = null;
        String show = null;
        // Parsing stops at the first piece without a colon, and later pairs override earlier ones.
        // For example, "drama,Type:Movie" stops at once and searches the whole string, while
        // "Type:Movie,drama" keeps the Movie type. Only the text between the first and second
        // colon of a piece is used as its value.
        for (String t : term.split(",")) {
            String[] ts = t.split(":");
            if (ts.length < 2)
                break;
            if ("Genre".equalsIgnoreCase(ts[0])) {
                // A genre key the registry does not know is kept as free search text instead. show
                // is the genre name when the genre is known, so the search box shows the name
                // rather than the key.
                searchGenre = ContentRegistry.getInstance().getByKey(ts[1], DescribedItem.class);
                if (searchGenre == null)
                    artist = ts[1];
                if (searchGenre != null)
                    show = searchGenre.getName();
                else
                    show = artist;
            } else if ("Category".equalsIgnoreCase(ts[0])) {
                searchCategory = ContentRegistry.getInstance().getByKey(ts[1], MediaGroup.class);
                if (searchCategory == null)
                    artist = ts[1];
                if (searchCategory != null)
                    show = searchCategory.name;
                else
                    show = artist;
            } else if ("Artist".equalsIgnoreCase(ts[0])) {
                artist = ts[1];
                show = artist;
            } else if ("Content".equalsIgnoreCase(ts[0])) {
                artist = ts[1];
                show = artist;
            } else if ("Type".equalsIgnoreCase(ts[0])) {
                // byName gives null for an unknown type name, which leads to the search over all
                // four types below.
                bType = ContentType.byName.get(ts[1]);
            }
        }

        // A series-like type widens to Episode, Series and SeriesSeasoned, and anything else adds
        // Movie. For example, Type:Episode adds Episode twice plus Series and SeriesSeasoned,
        // while Type:Movie adds Movie twice.
        if (bType != null && bType != ContentType.NA) {
            search.addParam(ContentRequest.QueryKey.typeKey, bType, false);
            if (bType == ContentType.Episode || bType == ContentType.SeriesSeasoned) {
                search.addParam(ContentRequest.QueryKey.typeKey, ContentType.Episode, false);
                search.addParam(ContentRequest.QueryKey.typeKey, ContentType.Series, false);
                search.addParam(ContentRequest.QueryKey.typeKey, ContentType.SeriesSeasoned, false);
            } else {
                search.addParam(ContentRequest.QueryKey.typeKey, ContentType.Movie, false);
            }
        } else {
            search.addParam(ContentRequest.QueryKey.typeKey, ContentType.Episode, false);
            search.addParam(ContentRequest.QueryKey.typeKey, ContentType.Movie, false);
            search.addParam(ContentRequest.QueryKey.typeKey, ContentType.Series, false);
            search.addParam(ContentRequest.QueryKey.typeKey, ContentType.SeriesSeasoned, false);
        }

        // Only one filter is used, in this order: a known genre, then a known category, then
        // extracted text, then the raw term.
        if (searchGenre != null) {
            search.addParam(ContentRequest.QueryKey.genreKey, searchGenre, false);
        } else if (searchCategory != null) {
            search.addParam(ContentRequest.QueryKey.categoryKey, searchCategory, false);
        } else if (!TextUtils.isEmpty(artist)) {
            search.addParam(ContentRequest.QueryKey.searchKey, artist, false);
        } else
            search.addParam(ContentRequest.QueryKey.searchKey, term, false);

        if (target != null) {
            // The target is cast to SearchFragment, so a SearchTarget of any other class throws
            // ClassCastException. The box shows the readable value when one was extracted, else
            // the raw term.
            if (show != null)
                ((SearchFragment) target).searchView.setText(show);
            else
                ((SearchFragment) target).searchView.setText(term);
        }
        (new StringBuilder())
                .append("analyzeSearchTerm (")
                .append(term).append(") , extracted:")
                .append(artist)
                .append(" , show:").append(show)
                .append(" ==> ").append(search)
                .toString();
        return search;
    }

    public interface SearchTarget {
    }

    public static boolean handleAppsFlyerLink(String initialLink, Application app) {
        // Parsed without an intent, so extras, START_PLAYBACK and the cast action play no part. It
        // is handed over with isTaskRoot false and never deferred when declined.
        Uri uri = Uri.parse(initialLink);
        CampaignData link = parseDeeplink(null, uri, app.getResources());
        boolean handled = (link != null && ((BaseApplication) app).handleDeepLink(link, false));
        (new StringBuilder())
                .append("handle-appsflyerDeferredLink ==> ").append(uri)
                .append(" , -->> ").append(handled)
                .toString();
        return handled;
    }

    public static boolean handleRecommenderItem(ContentItem cItem, Activity srcActivity) {
        // Same path as the AppsFlyer handler, using the deep link stored in the recommender item.
        Uri uri = Uri.parse(cItem.deepLink);
        CampaignData link = parseDeeplink(null, uri, srcActivity.getResources());
        boolean handled = (link != null && ((BaseApplication) srcActivity.getApplication()).handleDeepLink(link, false));
        (new StringBuilder())
                .append("handle-RecommenderCarouselItem ")
                .append(cItem).append(" ==> ").append(uri)
                .append(" -->> ").append(handled)
                .toString();
        return handled;
    }

    // /////////////////////////////////////////////
    // STATIC METHODS
    // /////////////////////////////////////////////

    public static boolean isLinkValid(CampaignData link, BaseApplication app) {
        // only valid link types are DETAIL , COLLECTION , OTT_PRODUCT , OTT_OFFER and AFFILIATE_LOGIN
        if (link.type == LinkType.DETAIL) {
            // Returns true when the link can be shown now. Returns false after starting a load,
            // with the link kept in pendingLink and handed to a listener. Any type other than the
            // five listed throws RuntimeException, so callers must filter first.
            CatalogContent contentVal = link.getContent();
            // -1 means nothing has to be fetched; any positive value is the id to request.
            long safeToHandleContentId = -1;
            if (contentVal == null)
                safeToHandleContentId = Long.parseLong(link.contentId);
            else {
                CatalogContent top = link.getTopContent();
                String topId = null;
                if (link.type == LinkType.DETAIL) {
                    CatalogContent content = link.getContent();
                    // The same rule as getTopContent: a topId from the content that differs from
                    // the link's replaces it.
                    if (link.topId != null) {
                        if (content != null && content.topId != null && !link.topId.equals(content.topId)) {
                            (new StringBuilder()).append("getTopContentId SOMETHING MESSED UP ;; topId:").append(link.topId).append(" ,, content.topId:").append(content.topId).append(" ,, content:").append(content).toString();
                            topId = content.topId;
                        } else {
                            topId = link.topId;
                        }
                    } else {
                        topId = content == null ? null : content.topId;
                    }
                }

                // content (or its top content) that is not fully available has to be fetched first
                if (contentVal.isIncomplete() || (top == null && topId != null) || (top != null && top.isIncomplete()))
                    safeToHandleContentId = Long.parseLong(topId == null ? link.contentId : topId);
            }
            // An id of 0 or less is never requested, and the link then counts as valid.
            if (safeToHandleContentId > 0) {
                pendingLink = link;
                // we need to fetch the content first
                ContentRequest.QueryParams query = new ContentRequest.QueryParams();
                query.addParam(ContentRequest.QueryKey.idKey, safeToHandleContentId, false);
                (new StringBuilder())
                        .append("safeToHandle.decideSafeDetail ")
                        .append(safeToHandleContentId).append(" , ")
                        .append(link).append(" , ")
                        .append(contentVal)
                        .append(" ==> ").append(query)
                        .toString();
                // The listener receives the link; the false result tells the caller to wait rather
                // than show the link now.
                RequestManager.instance.enqueue(null, new ContentRequest((Context) app, new DetailLinkListener(link, app), query));
                return false;
            }
            return true;

        } else if (link.type == LinkType.COLLECTION) {
            // for collection we need to get the entry
            PageBlock collectionVal = link.getPageBlock();
            // A missing block is requested by the link's id, which for collections is also the
            // pageId.
            if (collectionVal == null) {
                pendingLink = link;
                BlockRequest.BlockRequestParams payload = new BlockRequest.BlockRequestParams(null, link.contentId, false);
                BlockRequest collReq = new BlockRequest((Context) app, new CollectionLinkListener(link, app), payload);
                (new StringBuilder())
                        .append("safeToHandle.decideSafeCollection ")
                        .append(link).append(" , ")
                        .append(collectionVal)
                        .append(" ==> ").append(collReq)
                        .toString();
                RequestManager.instance.enqueue(null, collReq);
                return false;
            } else
                return true;
        } else if (link.type == LinkType.OTT_PRODUCT || link.type == LinkType.OTT_OFFER) {
            // With the product list loaded, the offer id is saved for getSavedOffer and
            // getValidOffer, and the link is valid at once.
            if (AppConfig.getInstance().ottProduct.isLoaded()) {
                Application application = (Application) app;
                // commit() writes synchronously, so getSavedOffer, called in the next statement,
                // already sees the new value.
                PreferenceManager.getDefaultSharedPreferences(application).edit().putString("IntegrationActivity.link.offer.link", link.contentId).commit();
                (new StringBuilder())
                        .append("safeToHandle.decideSafeOTTProduct => ").append(getSavedOffer(application))
                        .toString();
            } else {
                pendingLink = link;
                // The list is loaded first; the listener receives the link for when loading ends.
                AppConfig.getInstance().ottProduct.load(new OfferLinkListener(app, link), null, false);
                return false;
            }
            return true;
        } else if (link.type == LinkType.AFFILIATE_LOGIN) {
            // the affiliates have to be loaded before an affiliate login link can be handled
            if (!AppConfig.getInstance().affiliateList.isLoaded() && !TextUtils.isEmpty(link.contentId)) {
                pendingLink = link;
                AppConfig.getInstance().affiliateList.load(new AffiliateLinkListener(link, app), null, false);
                return false;
            } else {
                (new StringBuilder())
                        .append("safeToHandle.decideSafeAffiliateLogin ")
                        .append("VALID ").append(link).append(" => ").append(link.getAffiliate())
                        .toString();
                // Also reached when the link has no affiliate key, so such a link never waits for
                // the list. An affiliate missing from a loaded list still counts as valid, with
                // getAffiliate giving null.
                return true;
            }
        } else
            throw new RuntimeException("DEV ERROR " + link);
    }

    public static boolean isSignupLink(Context context, CampaignData link) {
        // Only SIGNUP counts; the context is not consulted.
        return link != null && link.type == LinkType.SIGNUP;
    }

    public static boolean isLoginLink(Context context, CampaignData link) {
        // An affiliate login also counts as a login link.
        return link != null && (link.type == LinkType.LOGIN || link.type == LinkType.AFFILIATE_LOGIN);
    }

    /** A campaign of the app's own: the link names a campaign (utm_campaign) and no outside source. */
    public static boolean isBrandCampaign(Context context, CampaignData link) {
        return link != null && !TextUtils.isEmpty(link.campaign) && TextUtils.isEmpty(link.source);
    }

    /** A campaign brought by a partner: the link names its source (utm_source). */
    public static boolean isPartnerCampaign(Context context, CampaignData link) {
        return link != null && !TextUtils.isEmpty(link.source);
    }

    /** The campaign code the link carries (utm_campaign), or null. */
    public static String getCampaignCode(Context context, CampaignData link) {
        return link == null ? null : link.campaign;
    }

    /** The flags the link carries in its "flags" query parameter, or null. */
    public static String getLinkFlags(Context context, CampaignData link) {
        return link == null || link.uri == null ? null : link.uri.getQueryParameter("flags");
    }

    /** No link was passed in now: an offer saved from an earlier link is used instead. */
    public static boolean isLinkStale(Context context, CampaignData link) {
        return link == null;
    }

    /**
     * Parses a link met inside the app (a card, a banner); tag names the source for the log.
     */
    public static CampaignData resolveLink(Uri uri, Activity activity, String tag) {
        // A null uri gives null; otherwise the result is never null, as parseDeeplink always
        // builds a link for a non-null uri.
        return uri == null ? null : parseDeeplink(null, uri, activity.getResources());
    }

    /**
     * Hands the link to the application, as a link the app was opened with would be. Returns
     * whether it was handled.
     */
    public static boolean handleLink(CampaignData link, Activity activity, String tag) {
        // A declined link is not kept in deferredLink; only the boolean reports the outcome.
        boolean handled = link != null && ((BaseApplication) activity.getApplication()).handleDeepLink(link, false);
        (new StringBuilder()).append("handleLink ").append(tag).append(" ").append(link).append(" -->> ").append(handled).toString();
        return handled;
    }

    public static void openCampaign(CampaignData link, Activity activity, String tag) {
        // Same as handleLink, with the result discarded.
        handleLink(link, activity, tag);
    }

    /**
     * The offer id saved from the last offer link, or null.
     */
    public static String getOfferLink(Context context, CampaignData link) {
        // An offer or product link's own id takes precedence over the saved one. Any other link,
        // or null, falls back to the id saved by isLinkValid.
        if (link != null && (link.type == LinkType.OTT_OFFER || link.type == LinkType.OTT_PRODUCT)) {
            return link.link;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString("IntegrationActivity.link.offer.link", null);
    }

    public static void clearOffer(Context context) {
        // Storing null for a key in SharedPreferences removes it, so getSavedOffer then finds
        // nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IntegrationActivity.link.offer.link", null).commit();
    }

    /**
     * Matches the saved id against each offer's link and returns the first equal one. Null when no
     * id is saved, the product list is not loaded, or no offer matches.
     */
    public static Subscription getSavedOffer(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Subscription found = null;
        String link = pref.getString("IntegrationActivity.link.offer.link", null);
        List<Subscription> offers = AppConfig.getInstance().ottProduct.getData();
        if (true == !TextUtils.isEmpty(link) && offers != null) {
            for (Subscription offer : offers) {
                if (true == link.equals(offer.link)) {
                    found = offer;
                    break;
                }
            }
        }
        (new StringBuilder())
                .append("getOffer isAuthenticated?").append(AuthManager.getInstance().isAuthenticated())
                .append(" , link:").append(link)
                .append(" , found:").append(found)
                .append(" , lst:").append(offers)
                .toString();
        return found;
    }


    public static Subscription getValidOffer(Context context) {
        AuthManager.getInstance().isAuthenticated();
        // in case the user is not authenticated return NULL
        if (false == AuthManager.getInstance().isAuthenticated() || UserCache.getInstance().accountDetails.isLoaded()) {
            if (AuthManager.getInstance().isAuthenticated()) {
                final Subscription offer = getSavedOffer(context);
                if (offer != null) {
                    // an already existing receipt has to be compatible with the pending offer
                    final Subscription currentReceipt = UserCache.getInstance().accountDetails.getData().getSubscription(false);

                    // The offer is kept when activation is pending, when there is no current
                    // subscription, or when its provider equals the current subscription's. A
                    // mismatch also deletes the saved id, so later calls do not offer it again.
                    if (AuthManager.getInstance().isPendingActivation(false) || null == currentReceipt || Objects.equals(currentReceipt.provider, offer.provider)) {
                        return offer;
                    } else {
                        (new StringBuilder())
                                .append("checkOfferValidity Already Existing Receipt not compatible with offer .. ")
                                .append("RECEIPT : ").append(currentReceipt).append(" , OFFER : ").append(offer)
                                .toString();
                        clearOffer(context);
                        return null;
                    }
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Picks the activity that shows the link: the current activity if it is a FragmentActivity, else the
     * tracker's created activity. A candidate that is not a FragmentActivity throws
     * ActivityNotFoundException. If the candidate is the launch activity, the tracked root
     * activity is returned instead, or null once it is gone. With no candidate at all the result
     * is null.
     */
    public static FragmentActivity resolveActivity(Boolean isTaskRoot, CampaignData link, Application app) throws ActivityNotFoundException {
        AppUtils.ActivityTracker tracker = ((AppUtils.TrackerHost) app).getTracker();
        Activity activityCurrent = tracker.getTrackedActivity();
        Activity activityCreated = tracker.getVisibleActivity(true);
        // The root activity is the fallback result and is kept unless a usable candidate replaces
        // it.
        Activity activity = tracker.taskRootActivity.get();
        // The current activity is preferred only when it is a FragmentActivity; otherwise the
        // created activity is the candidate, whatever its type.
        Activity candidate = (activityCurrent instanceof FragmentActivity) ? activityCurrent : activityCreated;
        if (candidate == null) {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("IntegrationActivity", "resolveGoodActivity NO ACTIVITY FOUND !!"));
            // candidate is null here, so the root activity read above is dropped and null is
            // returned.
            activity = candidate;
        } else {
            if (!(candidate instanceof FragmentActivity)) {
                (new StringBuilder())
                        .append("resolveGoodActivity (isTaskRoot:").append(isTaskRoot).append(",, ").append(link).append(")")
                        .append(" ROOT ").append(candidate)
                        .append(" pip ? ").append(BasePlayer.getInstance().isInPipMode())
                        .toString();
                throw new ActivityNotFoundException((new StringBuilder())
                        .append("resolveGoodActivity (isTaskRoot:").append(isTaskRoot).append(",, ").append(link).append(")")
                        .append(" ROOT IntegrationActivity pip ? ").append(BasePlayer.getInstance().isInPipMode())
                        .toString());
            }
            // the launch activity itself is not used, the root activity is kept instead
            if (!((BaseApplication) app).getLaunchActivityClass().equals(candidate.getClass()))
                activity = candidate;
        }
        (new StringBuilder())
                .append("resolveGoodActivity (isTaskRoot:").append(isTaskRoot).append(",, ").append(link).append(")")
                .append(" activityCurrent:").append(activityCurrent)
                .append(" , activityCreated:").append(activityCreated)
                .append(" -> activity:").append(activity)
                .toString();
        // The root activity kept as fallback is cast without a type check, unlike the candidate.
        return (FragmentActivity) activity;
    }

}
