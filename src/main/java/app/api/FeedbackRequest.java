/*
 * Posts a user feedback message as JSON, filled with the device model, the platform and, when an
 * account is cached, the user's name, email, id and provider. FeedbackOperation builds the body
 * and serves as the request's params. The URL comes from configuration, with a built-in fallback,
 * and the result is TRUE only for HTTP 200.
 */
package app.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.account.UserAccount;
import app.config.ContentRequest;
import app.config.UserCache;
import app.util.StringFormatter;

import com.alroto.android.starzcommon.util.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import user.RequestActionNames;

public class FeedbackRequest extends ContentRequest {

    /**
     * All fields are captured once in the constructor, so account changes made later do not reach
     * an operation that was already built.
     */
    public static class FeedbackOperation implements BaseApiRequest.BodyProvider, BaseApiRequest.Keyed, BaseApiRequest.PriorityProvider {
        public String comment;
        public String name;

        public String emailAddress;
        public String device;
        public String platform;
        public String userId;
        public String providerName;

        public FeedbackOperation(String comment) {
            this.comment = comment;
            this.device = Build.MANUFACTURER + " " + Build.MODEL;
            this.platform = "Android";

            // With no cached account, name, emailAddress, userId and providerName stay null.
            UserAccount account = UserCache.getInstance().accountDetails.getData();
            if (account != null) {
                this.name = account.getName();
                this.emailAddress = account.getEmail();
                this.userId = account.uid;
                this.providerName = account.provider;
            }
        }

        @Override
        public int getPriority() {
            return 1;
        }

        @Override
        public String getKey() {
            return "";
        }

        @Override
        public String getBody() {
            JSONObject object = new JSONObject();
            try {
                object.put("category", "Contact Us");
                object.put("comment", comment);
                // JSONObject.put with a null value removes the key, so account fields that are
                // null are left out of the body rather than sent as null.
                object.put("name", name);
                object.put("emailAddress", emailAddress);
                object.put("device", device);
                object.put("platform", platform);
                object.put("userId", userId);
                object.put("providerName", providerName);
            } catch (JSONException ignored) {
            }
            object.toString();
            return object.toString();
        }

        @Override
        public boolean equals(Object obj) {
            return BaseApiRequest.sameParams(this, obj);
        }

        @Override
        public String toString() {
            return "Operation{" +
                    "action=" + RequestActionNames.feedbackAction(1) +
                    ", category='Contact Us'" +
                    ", comment='" + comment + '\'' +
                    ", name='" + name + '\'' +
                    ", emailAddress='" + emailAddress + '\'' +
                    ", device='" + device + '\'' +
                    ", platform='" + platform + '\'' +
                    ", userId='" + userId + '\'' +
                    ", providerName='" + providerName + '\'' +
                    '}';
        }
    }

    public FeedbackRequest(final Context context, final ResponseListener<Boolean> listener, final FeedbackOperation feedbackOperation) {
        // 1 = POST
        super(context, 1, buildFeedbackUrl(), feedbackOperation, listener);
    }

    private static String buildFeedbackUrl() {
        final String feedbackUrl = app.config.AppConfig.getInstance().configuration.getData().feedbackUrl;
        final String partnerName = app.config.AppConfig.getInstance().configuration.getData().getServiceUrl();
        return (!TextUtils.isEmpty(feedbackUrl)) ? feedbackUrl.replace("{partnerName}", partnerName)
                : StringFormatter.join(new StringBuilder("https://feedback")
                , (AppUtils.isDebug ? "-clientdev" : ""), ".service.example/v1/partner/", partnerName, "/feedback");
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        // Only 200 counts as success; other 2xx codes such as 201 or 204 yield FALSE.
        return Boolean.valueOf(statusCode == HttpURLConnection.HTTP_OK);
    }

    @Override
    public Object getDebugInfo() {
        FeedbackOperation feedbackOperation = (FeedbackOperation) params;
        // The debug text is the operation's toString, which includes the comment, name and email
        // address.
        return feedbackOperation.toString();
    }

    @Override
    public boolean isEmptyBodyAllowed() {
        // A feedback request must carry a body.
        return false;
    }

    @Override
    public int getAuthMode() {
        return 4;
    }

    @Override
    public String getDescription() {
        return "Feedback";
    }
}
