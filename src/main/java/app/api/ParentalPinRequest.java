/*
 * Creates the parental control PIN or sends a PIN reminder with a PUT to the PIN endpoint. The
 * only Operation constructor picks CREATE when a new PIN is given and SEND_REMINDER when it is
 * null. getBody and getKey turn that action into the payload and the reminder suffix.
 * parseResponse marks the cached user info as having a PIN after a CREATE. For a GET reply it
 * would pull the PIN out of the JSON object.
 */
package app.api;

import android.content.Context;
import android.util.JsonReader;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.StringReader;

import app.account.BaseModel;
import app.account.UserInfo;
import app.config.ContentRequest;
import app.config.UserCache;

import com.android.volley.Request;
import com.lionsgate.norvefen.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the parental control PIN, reads it or sends a PIN reminder.
 */
public class ParentalPinRequest
        extends ContentRequest<String> {
    public ParentalPinRequest(final Context context, final ResponseListener<String> callback, final Operation params) {
        super(
                context,
                Request.Method.PUT,
                BaseApiRequest.buildUrl(context.getResources(), R.string.urlParentalControlPIN, false),
                params,
                callback);
    }

    @Override
    public String parseResponse(final String content) throws IOException {
        // After a CREATE the cached user info is updated in place. This is allowed only while
        // isRequestReady accepts this request; otherwise it throws.
        if (((Operation) params).action == Action.CREATE) {
            final UserInfo userInfo = UserCache.getInstance().userInfo.getData();
            if (userInfo.isRequestReady(this)) {
                userInfo.parentalControlPinSet = true;
            } else {
                throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + synchronous + "/" + responded);
            }
        }
        String parentalPin = null;
        // Only the first field is checked, ignoring case. If another field comes first the PIN
        // stays null even when it appears later.
        if (((Operation) params).action == Action.GET && content != null) {
            final StringReader sr = new StringReader(content);
            final JsonReader reader = new JsonReader(sr);
            try {
                reader.beginObject();
                if ("ParentalControlPin".equalsIgnoreCase(reader.nextName())) {
                    parentalPin = reader.nextString();
                } else {
                    reader.skipValue();
                }
                String TAG = BaseModel.TAG;

                // Remaining fields are skipped so that endObject finds the object's end.
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
            } catch (Exception ignore) {
            } finally {
                reader.close();
            }
        }
        return parentalPin;
    }

    @Override
    public Object getDebugInfo() {
        return ((Operation) params).action;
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
     * Auth mode 2, as in ParentalControlRequest.
     */
    @Override
    public int getAuthMode() {
        return 2;
    }


    public static class Operation implements BaseApiRequest.BodyProvider, BaseApiRequest.PriorityProvider, BaseApiRequest.Keyed {
        public final Action action;
        public final String newPin;

        public Operation(final String newPin) {
            // A null PIN means reminder and anything else means create; this constructor never
            // produces GET or CHANGE.
            this.action = newPin == null ? Action.SEND_REMINDER : Action.CREATE;
            if (this.action == Action.SEND_REMINDER) {
                this.newPin = null;
            } else {
                this.newPin = newPin;
            }
        }

        @Override
        public int getPriority() {
            return action.value;
        }

        @Nullable
        @Override
        public String getBody() {
            // GET and SEND_REMINDER send no body, so a reminder is a bodyless PUT.
            if (action == Action.GET || action == Action.SEND_REMINDER) {
                return null;
            }
            final JSONObject jsonObjRequest = new JSONObject();
            try {
                if (action == Action.CHANGE) {
                    jsonObjRequest.put("parentalControlNewPin", newPin);
                }
                // CREATE sends {"parentalControlPin": newPin}. Under CHANGE the value is null,
                // which org.json treats as removing the key, so only the new PIN key is sent.
                jsonObjRequest.put("parentalControlPin", action != Action.CHANGE ? newPin : null);

            } catch (JSONException e) {
            }
            String flatRequest = jsonObjRequest.toString();
            return flatRequest;

        }

        @Override
        public String getKey() {
            // Gives "/sendReminder" for reminders and an empty key for every other action, so the
            // two kinds of request are told apart.
            return action == Action.SEND_REMINDER ? "/sendReminder" : "";
        }

        @Override
        public boolean equals(final Object obj) {
            return BaseApiRequest.sameParams(this, obj);
        }


        @Override
        public String toString() {
            return "Operation{" +
                    "action=" + action +
                    ", newPIN='" + newPin + '\'' +
                    '}';
        }
    }

    public enum Action {
        /**
         * CREATE and SEND_REMINDER share priority 1; CHANGE is 2 and GET is 0.
         */
        CREATE(1),
        CHANGE(2),
        GET(0),
        SEND_REMINDER(1),
        ;

        public int value;

        Action(final int value) {
            this.value = value;
        }
    }

}
