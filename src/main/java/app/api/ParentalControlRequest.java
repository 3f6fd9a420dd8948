/*
 * Reads or changes a profile's parental control ratings and returns, for each user profile, its
 * locked items. The constructor aims the request at the parental control endpoint with an
 * Operation that carries the action, the profile and the ratings. Operation supplies the request
 * body and the priority. parseResponse parses a JSON array of profiles into a map. If a CHANGE
 * gets an empty reply, it builds that array itself from the ratings that were sent. A CHANGE also
 * refreshes the cached parental controls before parsing.
 */
package app.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.account.BaseModel;
import app.account.CachedModel;
import app.account.ParentalControl;
import app.account.StoreKey;
import app.account.UserProfile;
import app.config.ContentRequest;
import app.config.UserCache;

import com.android.volley.Request;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executed once the user want to modify the parental controls setting, or a request to GET parental controls
 */
public class ParentalControlRequest
        extends ContentRequest<Map<UserProfile, List<ParentalControl>>> {
    /**
     * The query string is appended after buildUrl, so the endpoint is always called with
     * allowInternational=true.
     */
    public ParentalControlRequest(final Context context, final ResponseListener<Map<UserProfile, List<ParentalControl>>> callback, final Operation params) {
        super(
                context,
                Request.Method.DEPRECATED_GET_OR_POST,
                BaseApiRequest.buildUrl(context.getResources(), R.string.urlParentalControl, false) + "?allowInternational=true",
                params,
                callback);
    }

    @Override
    public Map<UserProfile, List<ParentalControl>> parseResponse(final String rawResult) throws IOException {
        final Action action = ((Operation) params).action;
        Objects.toString(action);
        // A successful CHANGE means the cached controls are stale, so they are refreshed no matter
        // what the reply holds.
        if (action == Action.CHANGE) {
            UserCache.getInstance().parentalControls.refresh();
        }
        Map<UserProfile, List<ParentalControl>> result = new HashMap<>();
        String jsonArrayString = rawResult;
        // The inner branch runs only for CHANGE with a null or empty reply. GET keeps the raw
        // reply, and a null reply under GET leaves the string null and yields an empty map.
        if (((Operation) params).action == Action.GET || TextUtils.isEmpty(rawResult)) {
            if (((Operation) params).action == Action.CHANGE) {
                // Reset first, so that a JSONException while building leaves the string null and
                // the method returns an empty map instead of parsing half-built JSON.
                jsonArrayString = null;
                final JSONArray jsonValue = new JSONArray();
                try {

                    final JSONObject jsonObjRequest = new JSONObject();
                    final JSONArray parentalControls = new JSONArray();
                    // Rebuilds from the sent ratings the one-profile array the parser expects. The
                    // controls sit under parentalControls.parentalControls, unlike getBody's flat
                    // layout.
                    for (ParentalRating parentalRating : ((Operation) params).ratings) {
                        final JSONObject item = new JSONObject();
                        item.put("rating", parentalRating.rating);
                        item.put("type", parentalRating.rating.rawName);
                        item.put("enabled", parentalRating.enabled);
                        parentalControls.put(item);
                    }
                    final JSONObject profileWrap = new JSONObject();
                    profileWrap.put("parentalControls", parentalControls);
                    jsonObjRequest.put("parentalControls", profileWrap);
                    jsonObjRequest.put("name", ((Operation) params).profile.name);
                    jsonObjRequest.put("id", ((Operation) params).profileId);
                    jsonValue.put(jsonObjRequest);
                    jsonValue.toString();
                    jsonArrayString = jsonValue.toString();

                } catch (JSONException e) {
                    jsonValue.toString();
                }
            }
        }
        if (jsonArrayString != null) {
            final ArrayList<UserProfile> transactionHistories = new ArrayList<>();
            final JsonReader reader = new JsonReader(new StringReader(jsonArrayString));
            reader.beginArray();
            // Parsing stops early on a synchronous or cancelled request; the loop below skips the
            // remaining elements so that endArray still finds the array's end.
            while (reader.hasNext() && !synchronous && !isCanceled()) {
                try {
                    transactionHistories.add((UserProfile) CachedModel.readObject(reader, UserProfile.class, false, false));
                } catch (IllegalAccessException | InstantiationException e) {
                    // A profile that cannot be instantiated is skipped. Its value is consumed so
                    // the reader stays aligned on the next element.
                    reader.skipValue();
                }
            }
            String TAG = BaseModel.TAG;
            while (reader.hasNext()) {
                reader.skipValue();
            }
            reader.endArray();
            reader.close();
            List<ParentalControl> parentalControls;
            for (UserProfile profile : transactionHistories) {
                // Each profile maps to the items getLockedItems returns for it. Profiles that
                // compare equal share one key, and the later one wins.
                parentalControls = profile.getLockedItems(null, false);
                result.put(profile, parentalControls);
            }
        }
        return result;
    }


    @Override
    public Object getDebugInfo() {
        // Action plus body, so a GET shows as "GET" followed by "null".
        return ((Operation) params).action + ((Operation) params).getBody();
    }

    @Override
    public boolean isEmptyBodyAllowed() {
        return true;
    }

    @Override
    public String getDescription() {
        return "PIN-[" + ((Operation) params).action + "]";
    }

    /**
     * Returns auth mode 2, the same value ParentalPinRequest uses.
     */
    @Override
    public int getAuthMode() {
        return 2;
    }

    /**
     * Parameters of one parental control call. The request reads its action, profile and ratings
     * both to build the body and to synthesize the reply.
     */
    public static class Operation implements BaseApiRequest.BodyProvider, BaseApiRequest.PriorityProvider {
        public final Action action;
        public final UserProfile profile;
        public String pin;
        public List<ParentalRating> ratings;
        public String profileId;

        /**
         * The no-argument form is a plain GET with no profile, pin or ratings.
         */
        public Operation() {
            this(Action.GET, null, null, null);
        }

        public Operation(final Action action, final UserProfile profile, final List<ParentalRating> ratings, final String pin) {
            this.pin = null;
            this.ratings = null;
            this.profileId = null;
            this.action = action;
            this.profile = profile;
            // Pin, ratings and profile id are kept only when a profile is given; without one they
            // stay null whatever was passed.
            if (profile != null) {
                this.pin = pin;
                this.ratings = ratings;
                this.profileId = profile.id;
            }
        }

        @Override
        public int getPriority() {
            // Priority comes from the action: CHANGE is 2 and GET is 0.
            return action.value;
        }

        @Nullable
        @Override
        public String getBody() {
            L.MarkerLog.mark();
            // GET sends no body. Other actions send the pin, a flat ratings array and the profile
            // id.
            if (action == Action.GET) {
                return null;
            }
            final JSONObject jsonObjRequest = new JSONObject();
            try {
                jsonObjRequest.put("parentalControlPin", pin);
                final JSONArray parentalControls = new JSONArray();
                // Each rating becomes {rating, type, enabled}; type is the rating key's rawName.
                for (ParentalRating parentalRating : ratings) {
                    final JSONObject item = new JSONObject();
                    item.put("rating", parentalRating.rating);
                    item.put("type", parentalRating.rating.rawName);
                    item.put("enabled", parentalRating.enabled);
                    parentalControls.put(item);
                }
                jsonObjRequest.put("parentalControls", parentalControls);
                jsonObjRequest.put("profileId", this.profileId);
                jsonObjRequest.toString();

            } catch (JSONException e) {
                jsonObjRequest.toString();
                // A JSON failure yields no body at all instead of a partial one.
                return null;
            }
            return jsonObjRequest.toString();

        }

        @Override
        public boolean equals(final Object obj) {
            // Equality is delegated to sameParams so that requests built with matching parameters
            // compare as the same.
            return BaseApiRequest.sameParams(this, obj);
        }


        @Override
        public String toString() {
            return "" + action;
        }
    }

    public enum Action {
        CHANGE(2),
        GET(0)
        ;

        /**
         * Used as the request priority through getPriority.
         */
        public int value;

        Action(final int value) {
            this.value = value;
        }
    }

    /**
     * One rating key with its on/off state; it is parcelable so it can be passed between Android
     * components.
     */
    public static class ParentalRating implements Parcelable {
        public StoreKey rating;
        public boolean enabled;

        public static final Creator<ParentalRating> CREATOR = new Creator<ParentalRating>() {
            @Override
            public ParentalRating createFromParcel(final Parcel source) {
                // Reads the rating and then the flag byte, the order writeToParcel writes them; a
                // byte of 1 means enabled.
                return new ParentalRating((StoreKey) source.readParcelable(StoreKey.class.getClassLoader()), source.readByte() == 1);
            }

            @Override
            public ParentalRating[] newArray(final int size) {
                return new ParentalRating[size];
            }
        };

        public ParentalRating(final StoreKey rating, final boolean enabled) {
            this.rating = rating;
            this.enabled = enabled;
        }

        @Override
        public boolean equals(final Object o) {
            // Equality tests only that the rating references are identical. Two entries with the
            // same key but different enabled flags are equal.
            return o instanceof ParentalRating && ((ParentalRating) o).rating == rating;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeParcelable(rating, flags);
            dest.writeByte((byte) (enabled ? 1 : 0));
        }
    }
}
