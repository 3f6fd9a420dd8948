/*
 * A Parcelable event record that holds a name, asset references, string or numeric payload,
 * network bearer, app state and a uuid. It can be built fresh, rebuilt from stored columns, or
 * read back from a Parcel. The string payload is kept twice: as JSON text in stringData and as the
 * key/value map eventData. packEventData writes the map into stringData and recoverEventData reads
 * it back, so the two must be kept in step after each change. dispatch may stamp a first play time
 * on the matching asset for playback events, then adds the event to the configured event store.
 * toContentValues flattens the fields into named columns.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.engine.common.net.util.ConnectivityUtil;
import sdk.engine.common.time.SystemTimeTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtuosoEvent implements IEngVEvent {

    /**
     * Null for an event created through the name/asset constructors; both storage constructors
     * reject a null value. getCategory returns it.
     */
    public String storageId;
    public long timestamp;
    public String eventName; // name of the current event
    public String assetId; // asset id associated with event
    public String assetUuid; // uuid of the asset associated with the event.
    /**
     * Only values above zero are used by dispatch, so both -1 and 0 act as "no index". This field
     * is not written to the parcel.
     */
    public int assetIndex = -1;
    public String stringData; // string data associated with the event
    public String bearer;
    public long numericData; // any numeric data associated with the event
    public boolean hasNumericData; // true if numeric data is being sent, false if not
    public boolean custom = false; // true if this is a custom event
    /**
     * Map view of stringData. It stays null after Parcel construction until ensureEventData or a
     * constructor creates it, and it is never parceled itself.
     */
    public Map<String, String> eventData = null;
    public String userId;
    public String appState;
    public String eventUuid;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public VirtuosoEvent(Parcel in) {
        storageId = readNullableString(in);
        timestamp = in.readLong();
        eventName = readNullableString(in);
        assetId = readNullableString(in);
        stringData = readNullableString(in);
        bearer = readNullableString(in);
        numericData = in.readLong();
        hasNumericData = (in.readInt() != 0);
        custom = (in.readInt() != 0);
        userId = readNullableString(in);
        assetUuid = readNullableString(in);
        appState = readNullableString(in);
        eventUuid = readNullableString(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getMessage() {
        return assetId;
    }

    /**
     * A non-empty "virtuoso_sdata" entry in the map wins. Otherwise the raw stringData is
     * returned, which may be the whole packed JSON text.
     */
    @Override
    public String getDetail() {
        String detail = null;
        if (eventData != null && eventData.containsKey("virtuoso_sdata")) {
            detail = eventData.get("virtuoso_sdata");
        }
        if (!TextUtils.isEmpty(detail)) {
            return detail;
        } else {
            return stringData;
        }
    }

    @Override
    public String getSource() {
        return eventUuid;
    }

    @Override
    public String getTarget() {
        return bearer;
    }

    @Override
    public String getOwner() {
        return assetUuid;
    }

    @Override
    public String getCategory() {
        return storageId;
    }

    @Override
    public String getSessionId() {
        return appState;
    }

    /**
     * Despite the name, this sets the payload, not eventName. Text that parses as a JSON object
     * replaces stringData and the map is rebuilt from it. Any other text is stored under
     * "virtuoso_sdata" and repacked; for example, "hello" on an empty map gives stringData
     * {"virtuoso_sdata":"hello"}.
     */
    @Override
    public void setEventName(String data) {
        JSONObject job = null;
        // Only text starting with "{" is tried as JSON. Text such as "{bad" fails to parse, leaves
        // job null, and takes the plain-text path.
        if (data.startsWith("{")) {
            try {
                job = new JSONObject(data);
            } catch (JSONException ignore) {
            }
        }

        if (job != null) {
            stringData = data;
            recoverEventData();
        } else {
            ensureEventData();
            eventData.put("virtuoso_sdata", data);
            packEventData();
        }
    }

    /**
     * Serialises every pair into one JSON object string under "virtuoso_internal_extra", replacing
     * any earlier extra entry. An empty map leaves that entry alone, but stringData is still
     * repacked.
     */
    public void setExtraData(Map<String, String> extraData) {
        ensureEventData();
        if (extraData.size() > 0) {
            JSONObject job = new JSONObject();
            for (String key : extraData.keySet()) {
                try {
                    job.put(key, extraData.get(key));
                } catch (JSONException ex) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "EVENT_DATA", "JSONException with complex event data. key:" + key + " value:" + extraData.get(key) , ex);
                }
            }
            eventData.put("virtuoso_internal_extra", job.toString());
        }
        packEventData();
    }

    /**
     * Fills the new map from the existing stringData first, so a later packEventData keeps keys
     * that were already stored.
     */
    private void ensureEventData() {
        if (eventData == null) {
            eventData = new HashMap<String, String>();
            recoverEventData();
        }
    }

    /**
     * Records the first play time on the associated asset for playback events
     * and hands the event on.
     *
     * @param context reference to context
     * @return true if the event was accepted, false otherwise
     */
    public boolean dispatch(Context context, String destination_url) {
        boolean adequateMetricData = true;
        // Only these two event names look up an asset; every other event goes straight to the
        // store.
        if ("playback_initiated".equalsIgnoreCase(eventName) || "play_start".equalsIgnoreCase(eventName)) {

            IEngVAsset asset = null;
            IAssetManager assetManager = CommonUtil.getConfig().assetManager;
            // Lookup order is index, then uuid, then the first asset found by assetId. A positive
            // index that finds nothing skips the uuid lookup and falls through to the assetId
            // search.
            if (assetIndex > 0) {
                IIdentifier ident = assetManager.get(assetIndex);
                if (ident != null) {
                    asset = (IEngVAsset) ident;
                }
            } else if (assetUuid != null) {
                IIdentifier temp = assetManager.getByUuid(assetUuid);
                if (temp != null) {
                    asset = (IEngVAsset) temp;
                }
            }

            if (asset == null) {
                List<IIdentifier> assets = assetManager.findAssets(assetId);
                if (!assets.isEmpty()) {
                    asset = (IEngVAsset) assets.get(0);
                }
            }
            if (asset == null) {
                // A playback event with no matching asset is not stored at all.
                return false;
            }
            SystemTimeTracker tracker = SystemTimeTracker.getInstance();
            // The tracker is refreshed before reading, so currentTime reflects this call rather
            // than an older sample.
            tracker.update();
            long currentTime = tracker.getCurrentTimeSeconds();
            // if asset has no play start use an event to set it
            if (asset.getFirstPlayTime() <= 0) {
                // The asset is saved with its new first play time before the expiry worker is
                // notified.
                asset.setFirstPlayTime(currentTime);
                assetManager.updateAsset(asset);
                ExpiryWorker.notifyExpiryChanged(context);
            // a playback initiated event too far from the asset's first play time is ignored
            } else if ("playback_initiated".equalsIgnoreCase(eventName)) {
                // Times are in seconds. With a first play time of 1000 and a current time of 1030,
                // delta is 30, which is above 20, so the event is not stored. A play_start event
                // for an asset that already has a first play time is always passed on.
                long delta = Math.abs(currentTime - asset.getFirstPlayTime());
                if (delta > 20L) {
                    adequateMetricData = false;
                }
            }
        }
        // Success requires both the time check and a non-null result from the event store's add.
        if (adequateMetricData && (CommonUtil.getConfig().
                eventStore.add(this) != null))
            return true;

        return false;
    }

    /**
     * Set the asset index for dispatch support
     *
     * @param index the asset index associated with the event
     * @return this event
     */
    public IEngVEvent setAssetIndex(int index) {
        assetIndex = index;
        return this;
    }

    @Override
    public String name() {
        return eventName;
    }

    @Override
    public long getDuration() {
        return numericData;
    }

    @Override
    public boolean isActive() {
        return custom;
    }

    @Override
    public boolean isRecurring() {
        return hasNumericData;
    }

    /**
     * Returns the timestamp of the event.
     *
     * @return the event timestamp.
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the numeric data and marks the event as carrying numeric data.
     *
     * @param numericData the numeric data
     */
    @Override
    public void setNumericData(long numericData) {
        this.numericData = numericData;
        hasNumericData = true;
    }

    /**
     * Null strings are written as the text "null" through writeNullableString; eventData and
     * assetIndex are not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeNullableString(out, storageId);
        out.writeLong(timestamp);
        writeNullableString(out, eventName);
        writeNullableString(out, assetId);
        writeNullableString(out, stringData);
        writeNullableString(out, bearer);
        out.writeLong(numericData);
        out.writeInt(hasNumericData ? 1 : 0);
        out.writeInt(custom ? 1 : 0);
        writeNullableString(out, userId);
        writeNullableString(out, assetUuid);
        writeNullableString(out, appState);
        writeNullableString(out, eventUuid);
    }

    /**
     * Any stored value equal to "null" ignoring case, including a real value such as "NULL", comes
     * back as null.
     */
    public String readNullableString(Parcel in) {
        // Relies on the writeNullableString writing a string of
        // "null" when the string is null.
        String val = in.readString();
        if (val != null) {
            if (val.equalsIgnoreCase("null")) {
                val = null;
            }
        }
        return val;
    }

    public void writeNullableString(Parcel out, String value) {
        // Write out the field as either its string
        // value or a string of "null" if null is passed.
        out.writeString(value == null ? "null" : value);
    }

    // wrapping constructor. Takes parameters for each member of the virtuoso event, and constructs a VirtuosoEvent
    public VirtuosoEvent(String storageId, long timestamp, String eventName, String assetId, String stringData, String bearer, boolean custom, String userId, String assetUuid, String appState, String eventUuid) {
        // Used for events already held in storage: an id is required, the numeric flag is cleared,
        // and the map is rebuilt from stringData.
        if (storageId == null)
            throw new IllegalArgumentException("Cannot create a previous event without an id");
        this.storageId = storageId;
        this.timestamp = timestamp;
        this.eventName = eventName;
        this.assetId = assetId;
        this.bearer = bearer;
        this.custom = custom;
        this.stringData = stringData;
        this.hasNumericData = false;
        this.userId = userId;
        this.assetUuid = assetUuid;
        this.appState = appState;
        this.eventUuid = eventUuid;
        eventData = new HashMap<String, String>();
        recoverEventData();
    }

    // wrapping constructor. Takes parameters for each member of the virtuoso event, and constructs a VirtuosoEvent
    public VirtuosoEvent(String storageId, long timestamp, String eventName, String assetId, long numericData, String bearer, boolean custom, String userId, String assetUuid, String appState, String eventUuid) {
        // The numeric variant sets hasNumericData, leaves stringData null, and gives an empty map
        // without any recovery step.
        if (storageId == null)
            throw new IllegalArgumentException("Cannot create a previous event without an id");
        this.storageId = storageId;
        this.timestamp = timestamp;
        this.eventName = eventName;
        this.assetId = assetId;
        this.bearer = bearer;
        this.custom = custom;
        this.numericData = numericData;
        this.hasNumericData = true;
        this.userId = userId;
        this.assetUuid = assetUuid;
        this.appState = appState;
        this.eventUuid = eventUuid;
        eventData = new HashMap<String, String>();
    }

    public VirtuosoEvent() {
        // Runs the full creation path with a null name, asset ids and bearer, using the shared app
        // context.
        this(null, null, null, null);
    }

    // constructor. Takes an event name and asset id to form the event. The stringData will be null
    public VirtuosoEvent(String eventName, String assetId, String assetUuid, String bearer) {
        this(eventName, assetId, assetUuid, bearer, CommonUtil.appContext);
    }

    public VirtuosoEvent(String eventName, String assetId, String assetUuid, String bearer, Context context) {
        // Creates a new event. It gets a fresh uppercase uuid, a timestamp, a
        // foreground/background state and, when none is given, a bearer worked out from the
        // current connection.
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "VIRTUOSOEVENT", " create new event instance with name: " + eventName + " asset: " + assetId + "::" + assetUuid + " bearer: " + bearer);

        // must be null to indicate that create new event instead of replace event
        storageId = null;

        this.eventName = eventName;
        this.assetId = assetId;
        this.assetUuid = assetUuid;
        this.eventUuid = UUID.randomUUID().toString().toUpperCase();
        // With no client package the wall clock is used; otherwise the refreshed tracker supplies
        // the milliseconds.
        if (TextUtils.isEmpty(CommonUtil.getClientPackage(context)))
            timestamp = System.currentTimeMillis();
        else {
            SystemTimeTracker tracker = SystemTimeTracker.getInstance();
            tracker.update();
            timestamp = tracker.getCurrentTimeMillis();
        }
        this.bearer = bearer;

        boolean appBackground = true;
        // Get the ids of the top level processes for each app.
        // Search for our app on the top level and figure out if it's in the foreground.
        if (CommonUtil.appContext != null) {
            ActivityManager am = (ActivityManager) CommonUtil.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
            if (running != null && running.size() > 0) {
                for (ActivityManager.RunningAppProcessInfo p : running) {
                    if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String pkg : p.pkgList) {
                            if (pkg.equals(CommonUtil.appContext.getPackageName())) {
                                appBackground = false;
                            }
                        }
                    }
                }
            }
        }
        appState = appBackground ? "Background" : "Active";

        // The bearer is derived only when the caller passes null and a context exists. It is
        // "none" when not connected, otherwise "cellular" or "wifi".
        if ((context != null) && (bearer == null)) {
            this.bearer = "none";
            // if bearer not specified try to figure out active connection type
            if (ConnectivityUtil.isConnected(context)) {
                this.bearer = ConnectivityUtil.isCellular(context) ? "cellular"
                        : "wifi";
            }
        }
        eventData = new HashMap<String, String>();
    }

    /**
     * storageId is not included. Empty stringData, bearer and assetUuid become "", and a timestamp
     * of zero or less is replaced by the current time. user_id, appState and eventUuid may be
     * stored as null.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("eventName", eventName);
        values.put("assetId", assetId);
        values.put("stringData", TextUtils.isEmpty(stringData) ? "" : stringData);
        values.put("numericData", numericData);
        values.put("hasNumericData", hasNumericData ? 1 : 0);
        values.put("bearer", TextUtils.isEmpty(bearer) ? "" : bearer);
        values.put("custom", custom ? 1 : 0);
        values.put("timeStamp", timestamp > 0 ? timestamp : System.currentTimeMillis());
        values.put("user_id", userId);
        values.put("assetUuid", TextUtils.isEmpty(assetUuid) ? "" : assetUuid);
        values.put("appState", appState);
        values.put("eventUuid", eventUuid);
        return values;
    }

    /**
     * JSON without "virtuoso_sdata" is treated as extra data and rewrapped. For example, {"a":"1"}
     * becomes the map {virtuoso_internal_extra: "{\"a\":\"1\"}"}, which packs to
     * {"virtuoso_internal_extra":"{\"a\":\"1\"}","virtuoso_sdata":""}. JSON that has the key is
     * copied entry by entry.
     */
    public final void recoverEventData() {
        if (!TextUtils.isEmpty(stringData)) {
            try {
                JSONObject json = new JSONObject(stringData);
                // The map is cleared only after parsing succeeds, so text that fails to parse
                // leaves the map as it was and only logs a warning.
                eventData.clear();
                if (!json.has("virtuoso_sdata")) {
                    eventData.put("virtuoso_internal_extra", stringData);
                    packEventData();
                } else {
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        eventData.put(key, json.getString(key));
                    }
                }
            } catch (JSONException ex) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Could not recover string map from json storage: " + ex.getMessage());
            }
        }
    }

    /**
     * Copies every map entry into a new JSON object and stores its text in stringData, replacing
     * what was there.
     */
    public final void packEventData() {
        JSONObject job = new JSONObject();
        for (String key : eventData.keySet()) {
            try {
                job.put(key, eventData.get(key));
            } catch (JSONException ex) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "JSONException with complex event data. key:" + key + " value:" + eventData.get(key) , ex);
            }
        }
        // The empty "virtuoso_sdata" placeholder lets recoverEventData later copy these keys
        // directly instead of wrapping the text as extra data.
        if (!eventData.containsKey("virtuoso_sdata")) {
            try {
                job.put("virtuoso_sdata", "");
            } catch (JSONException ex) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "JSONException with adding placeholder sdata to event");
            }
        }
        stringData = job.toString();
    }

    /**
     * Despite its name, expectedRet is printed as the received type. For file "a.mp4", types
     * [video/mp4, audio/mp4] and received "text/html", the result is "Server responded with
     * invalid MIME type for file (a.mp4). Expected(video/mp4,audio/mp4) Received(text/html)
     * (Downloader:9)".
     */
    public static String buildInvalidMimeTypeMessage(String file, String expectedRet, List<String> contentTypes)
    {
        String delim = "";
        StringBuffer msg = new StringBuffer("Server responded with invalid MIME type for file (");
        msg.append(file);
        msg.append("). Expected(");
        // delim starts empty and becomes "," after the first item, so commas appear only between
        // types; an empty list gives "Expected()".
        for (String s : contentTypes) {
            msg.append(delim);
            delim = ",";
            msg.append(s);
        }
        msg.append(") Received(");
        msg.append(expectedRet);
        msg.append(") ");

        StringBuffer buff = new StringBuffer(msg.toString());
        buff.append(" (Downloader:");
        buff.append(9);
        buff.append(")");
        return buff.toString();
    }

    // Parcelable objects require a static CREATOR
    public static final Parcelable.Creator<IVirtuosoEvent> CREATOR
            = new Parcelable.Creator<IVirtuosoEvent>() {
        public VirtuosoEvent createFromParcel(Parcel in) {
            return new VirtuosoEvent(in);
        }

        public VirtuosoEvent[] newArray(int size) {
            return new VirtuosoEvent[size];
        }
    };
}
