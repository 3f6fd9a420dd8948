/*
 * Runs five profile actions (list, select, create, update, delete) against one profile endpoint,
 * with UserProfileParams holding the action and the profile data. The params check at construction
 * which actions need a profile, then supply the URL key, the queue priority and the JSON body for
 * the request. When a reply arrives, parseResponse reads any returned profiles and then refreshes
 * UserCache for the action; mapErrorCode turns HTTP statuses into app error codes that depend on
 * the action. Combinations of status and action that have no mapping are reported to ErrorReporter
 * and passed to ContentRequest's default mapping.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;

import app.account.BaseModel;
import app.account.CachedModel;
import app.account.UserAccount;
import app.account.UserProfile;
import app.config.ContentRequest;
import app.config.UserCache;
import reporting.ErrorReporter;
import util.ThreadUtil;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileRequest extends ContentRequest {

    public UserProfileRequest(Context context, ResponseListener<List<UserProfile>> responseIfSuccessListener, UserProfileParams requestParams) {
        super(context, -1, BaseApiRequest.buildUrl(context.getResources(), R.string.urlUserProfile, false), requestParams, responseIfSuccessListener);
    }

    @Override
    public int mapErrorCode(int status, int errorCode, String errorMessage) {
        UserProfileAction requestedAction = ((UserProfileParams) params).action;
        UserProfile userProfile = ((UserProfileParams) params).userProfile;
        switch (status) {
            case 400:
                if (requestedAction == UserProfileAction.CREATE || requestedAction == UserProfileAction.UPDATE) {
                    return 10007;
                } else {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior(logTag, "resolveErrorCode " + status + " came with " + requestedAction));
                    break;
                }
            // Mapping a 417 for CREATE or UPDATE also triggers a profile reload, so this side
            // effect runs each time such an error is mapped.
            case 417:
                if (requestedAction == UserProfileAction.CREATE || requestedAction == UserProfileAction.UPDATE) {
                    UserCache.reloadProfiles(true);
                    return 10005;
                } else {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior(logTag, "resolveErrorCode " + status + " came with " + requestedAction));
                    break;
                }
            case 403:
                if (requestedAction == UserProfileAction.CREATE || requestedAction == UserProfileAction.UPDATE || requestedAction == UserProfileAction.DELETE) {
                    return 10006;
                } else {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior(logTag, "resolveErrorCode " + status + " came with " + requestedAction));
                    break;
                }
            case 404:
                if (requestedAction == UserProfileAction.SELECT || requestedAction == UserProfileAction.DELETE || requestedAction == UserProfileAction.UPDATE) {
                    return 10008;
                } else if (requestedAction == UserProfileAction.GET_LIST) {
                    return 10010;
                } else {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior(logTag, "resolveErrorCode " + status + " came with " + requestedAction));
                    break;
                }
            // A 500 is given its own code only for SELECT; for any other action it is reported and
            // mapped by the superclass.
            case 500:
                if (requestedAction == UserProfileAction.SELECT) {
                    return 10009;
                } else {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior(logTag, "resolveErrorCode " + status + " came with " + requestedAction));
                    break;
                }
        }
        return super.mapErrorCode(status, errorCode, errorMessage);
    }

    @Override
    public Object parseResponse(String responseString) throws IOException {
        UserProfileAction action = ((UserProfileParams) params).action;
        UserProfile userProfile = ((UserProfileParams) params).userProfile;
        Objects.toString(action);
        Objects.toString(userProfile);

        // The list stays empty for SELECT and DELETE, for a null reply, and when reading stops on
        // a reflection exception after no items were added.
        List<UserProfile> asList = new ArrayList<>();
        if (responseString != null) {
            if (action == UserProfileAction.GET_LIST || action == UserProfileAction.UPDATE || action == UserProfileAction.CREATE) {
                try {
                    JsonReader jr = new JsonReader(new StringReader(responseString));
                    // GET_LIST expects a JSON array of profiles, while CREATE and UPDATE expect
                    // the single affected profile as one object.
                    if (action == UserProfileAction.GET_LIST) {
                        jr.beginArray();
                        while (jr.hasNext()) {
                            UserProfile item = null;
                            item = (UserProfile) CachedModel.readObject(jr, UserProfile.class, false, false);
                            asList.add(item);
                        }
                        String tag = BaseModel.TAG;
                        // skip whatever is left in the array
                        while (jr.hasNext()) {
                            jr.skipValue();
                        }
                        jr.endArray();
                    } else {
                        UserProfile item = (UserProfile) CachedModel.readObject(jr, UserProfile.class, false, false);
                        asList.add(item);
                    }
                    jr.close();
                } catch (IllegalAccessException e) {
                } catch (InstantiationException e) {
                }
            }
        }


        // The cache refresh runs after parsing whatever the outcome, including a null reply.
        // Deleting the active profile reloads everything, because the account's active profile
        // changes; other edits reload only the profile list.
        if (action == UserProfileAction.DELETE || action == UserProfileAction.UPDATE || action == UserProfileAction.CREATE) {
            // either on delete or update or creation - update user profile
            if (((UserProfileParams) params).isDefaultProfile)
                UserCache.reloadAll(true, true);
            else
                UserCache.reloadProfiles(true);
        } else if (action == UserProfileAction.SELECT) {
            // Selecting a profile clears the cached user data first, then reloads the account
            // details with the selection in place.
            UserCache.clearUserData(true);
            UserCache.getInstance().accountDetails.load(null, null, true);
        }

        return asList;
    }

    /**
     * Immutable description of one profile operation; it supplies the request's key, priority and
     * body.
     */
    public static class UserProfileParams implements BaseApiRequest.Keyed, BaseApiRequest.PriorityProvider, BaseApiRequest.BodyProvider {

        public final UserProfileAction action;
        public final UserProfile userProfile;
        public final boolean isDefaultProfile;
        public final String profileName;
        public final String profileIconUrl;
        public final String profileIconImageType;
        public final String profileIconPath;

        /**
         * Rules: action must not be null, GET_LIST and CREATE must get a null profile, and UPDATE,
         * DELETE and SELECT must get one. Each violation throws RuntimeException.
         */
        public UserProfileParams(UserProfile userProfile, UserProfileAction action, String profileName, String profileIconUrl, String profileIconPath, String profileIconImageType) {
            if (action == null)
                throw new RuntimeException("DEV ERROR - NO ACTION");
            if ((action == UserProfileAction.GET_LIST || action == UserProfileAction.CREATE) && userProfile != null)
                throw new RuntimeException("DEV ERROR - NO userProfile should be passed for Actions GET_LIST , CREATE");
            if ((action == UserProfileAction.UPDATE || action == UserProfileAction.DELETE || action == UserProfileAction.SELECT) && userProfile == null)
                throw new RuntimeException("DEV ERROR - userProfile should be passed for Actions UPDATE , DELETE , SELECT");

            this.action = action;
            this.userProfile = userProfile;
            // Compares references, so only the same instance as the loaded account's activeProfile
            // counts as default, and only for DELETE.
            this.isDefaultProfile = action == UserProfileAction.DELETE && userProfile == BaseModel.loadInstance(UserAccount.class, false, null, null).activeProfile;
            // A missing name falls back to the profile's current name, so an UPDATE that changes
            // only the icon still sends a name.
            this.profileName = profileName == null && userProfile != null ? userProfile.name : profileName;
            // A local icon path takes precedence: the URL is then dropped so the body uploads the
            // image instead. Otherwise a missing URL falls back to the profile's current icon URL.
            this.profileIconUrl = profileIconPath != null ? null : (profileIconUrl == null && userProfile != null ? userProfile.getIconUrl() : profileIconUrl);
            this.profileIconImageType = profileIconImageType;
            this.profileIconPath = profileIconPath;
        }

        @Override
        public int getPriority() {
            switch (action) {
                case GET_LIST:
                    return 0;
                case SELECT:
                case CREATE:
                    return 1;
                case UPDATE:
                    return 2;
                case DELETE:
                    return 3;
            }
            return -1;
        }

        @Override
        public String getBody() {
            ThreadUtil.isMainThread();
            if (action == UserProfileAction.CREATE || action == UserProfileAction.UPDATE) {
                // JSON Body include all Data
                JSONObject profile = new JSONObject();
                try {
                    if (action == UserProfileAction.UPDATE) {
                        if (userProfile != null)
                            profile.put("id", userProfile.id);
                        else
                            throw new RuntimeException("DEV ERROR");
                    }

                    profile.put("name", profileName);

                    if (!TextUtils.isEmpty(profileIconUrl))
                        profile.put("iconUrl", profileIconUrl);

                    // The image is sent only when both the path and the type are present;
                    // otherwise iconImage is explicitly JSON null.
                    if (TextUtils.isEmpty(profileIconPath) || TextUtils.isEmpty(profileIconImageType))
                        profile.put("iconImage", JSONObject.NULL);
                    else {
                        // Reading the image file is disk I/O, so this branch throws when called on
                        // the main thread.
                        if (ThreadUtil.isMainThread())
                            throw new RuntimeException("DEV ERROR");
                        JSONObject profileIcon = new JSONObject();

                        profileIcon.put("imageType", profileIconImageType);

                        File file = new File(profileIconPath);
                        byte[] bytes = new byte[(int) file.length()];
                        try (FileInputStream fileInputStream = new FileInputStream(file)) {
                            fileInputStream.read(bytes);
                        } catch (Exception e) {
                            file.toString();
                            // A failed file read yields a null body instead of a partial image.
                            return null;
                        }
                        // Base64.DEFAULT inserts line breaks into the encoded text, unlike the
                        // NO_WRAP encoding used for analytics events.
                        profileIcon.put("imageDataBase64", Base64.encodeToString(bytes, Base64.DEFAULT));
                        profile.put("iconImage", profileIcon);
                    }

                    profile.toString();
                } catch (JSONException e) {
                    profile.toString();
                    return null;
                }
                return profile.toString();
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is decided by BaseApiRequest.sameParams rather than by this class's fields
            // directly.
            return BaseApiRequest.sameParams(this, o);
        }

        @Override
        public String getKey() {
            // only SELECT and DELETE address a single profile by id
            if (action == UserProfileAction.SELECT || action == UserProfileAction.DELETE) {
                if (userProfile != null) {
                    String urlPrefix = "/" + userProfile.id;
                    return action == UserProfileAction.SELECT ? (urlPrefix + "/select") : urlPrefix;
                } else
                    throw new RuntimeException("DEV ERROR");
            } else {
                return "";
            }
        }

        @Override
        public String toString() {
            // Example: "SELECT/ON/" followed by the profile's own string form; GET_LIST and CREATE
            // show "null" for the profile. This is also the request's debug info.
            return action + "/ON/" + userProfile;
        }
    }

    @Override
    public Object getDebugInfo() {
        return params.toString();
    }

    @Override
    public String getDescription() {
        // Example: "UserProfile-[DELETE]".
        return "UserProfile-[" + ((UserProfileParams) params).action + "]";
    }

    @Override
    public boolean isEmptyBodyAllowed() {
        // body resulted in "null" content is ok
        return true;
    }

    @Override
    public boolean isEnabledWhileAppBackground() {
        return false;
    }

    @Override
    public boolean isEnabledWhileDeviceSleep() {
        return false;
    }

    @Override
    public int getAuthMode() {
        return 2;
    }


    /**
     * Declaration order does not drive priority; getPriority assigns each action's value
     * explicitly.
     */
    public enum UserProfileAction {
        GET_LIST, SELECT, CREATE, UPDATE, DELETE,
    }

}
