/*
 * Fetches the list of available profile icons with a GET to a URL built from a string resource and
 * parses the JSON array reply into ProfileIcon objects. A 404 is mapped to app error 10010, which
 * UserProfileRequest also uses for a missing profile list, and every other status is mapped by
 * ContentRequest. The request is not run while the app is in the background or the device sleeps,
 * and it uses auth mode 2.
 */
package app.api;

import android.content.Context;
import android.util.JsonReader;

import app.account.BaseModel;
import app.account.CachedModel;
import app.account.UserProfile;
import app.config.ContentRequest;

import com.lionsgate.norvefen.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class CategoryListRequest extends ContentRequest {

    public CategoryListRequest(Context context, ResponseListener<List<UserProfile.ProfileIcon>> responseIfSuccessListener) {
        // Method 0 is GET, and the null params mean no key or body is supplied.
        super(context, 0, BaseApiRequest.buildUrl(context.getResources(), R.string.urlUserProfileIconUrlList, false), null, responseIfSuccessListener);
    }

    @Override
    public int mapErrorCode(int status, int errorCode, String errorMessage) {
        switch (status) {
            case 404:
                return 10010;
        }
        return super.mapErrorCode(status, errorCode, errorMessage);
    }

    @Override
    public Object parseResponse(String responseString) throws IOException {
        List<UserProfile.ProfileIcon> asList = new ArrayList<>();

        JsonReader jr = new JsonReader(new StringReader(responseString));
        jr.beginArray();
        while (jr.hasNext()) {
            UserProfile.ProfileIcon item = null;
            try {
                // Elements are read without the cache-related flags set; when readObject throws
                // one of the two reflection exceptions, nothing is added for that element and the
                // loop goes on.
                item = (UserProfile.ProfileIcon) CachedModel.readObject(jr, UserProfile.ProfileIcon.class, true, false);
                asList.add(item);
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            }
        }
        String tag = BaseModel.TAG;
        // skip whatever is left in the array
        while (jr.hasNext()) {
            jr.skipValue();
        }
        // endArray needs the reader to sit at the array's end, which the preceding loops
        // guarantee.
        jr.endArray();
        jr.close();

        return asList;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }

    @Override
    public String getDescription() {
        return "CategoryList";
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

}
