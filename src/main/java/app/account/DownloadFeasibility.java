package app.account;

import android.util.JsonReader;

import java.io.IOException;

/**
 * The signed-in user's download settings model; BaseDownloadManager.ensureUserConfigLoaded makes sure
 * its instance is registered. It reads no fields of its own.
 */
public class DownloadFeasibility extends BaseModel {

    @Override
    public boolean parseField(String fieldName, JsonReader reader) throws IOException, InstantiationException, IllegalAccessException {
        return false;
    }
}
