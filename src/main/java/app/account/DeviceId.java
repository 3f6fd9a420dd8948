/*
 * Keeps the device identifier issued by the server and the server's clock time, and mirrors the
 * identifier into default shared preferences. parseField takes the id only while none is known,
 * and it refreshes serverTime and lastSync on each time value. getDeviceId reconciles the field
 * with the stored preference and prefers the stored one. reset clears both, so the next response
 * can supply a new id.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.JsonReader;

import com.lionsgate.norvefen.R;

import java.io.IOException;
import java.util.Date;

public class DeviceId extends BaseModel {

	public Date serverTime = new Date();
	public Date lastSync = new Date();

	public String deviceId;

	@Override
	public boolean parseField(String key, JsonReader jsonReader)
			throws IOException, InstantiationException, IllegalAccessException {
		Key fKey = null;
		// Linear scan over Key that compares tags ignoring case; an unknown key returns false.
		for (Key candidate : Key.values()) {
			if (candidate.tag.equalsIgnoreCase(key)) {
				fKey = candidate;
				break;
			}
		}
		if (fKey == null) {
			return false;
		}
		switch (fKey) {
			case ID: {
				// an id already known is kept
				if (TextUtils.isEmpty(deviceId)) {
					deviceId = readString(jsonReader, deviceId);
				} else {
					jsonReader.skipValue();
				}
				break;
			}
			case ServerTime: {
				// The current serverTime, formatted with the first date format, is the fallback
				// for the read, and parseDate also falls back to serverTime, so a missing value
				// keeps the old time. lastSync records the local time at which the server time
				// arrived.
				serverTime = parseDate(readString(jsonReader, DATE_FORMATS[0].format(serverTime)), serverTime);
				lastSync = new Date();
				break;
			}
			default: {
				return false;
			}
		}
		return true;
	}

	// Method to Reset Cached Values to expect
	@Override
	public void reset(Context context) {
		// Zeroing lastUpdated marks the cached value stale. commit writes the removal
		// synchronously before deviceId is cleared.
		lastUpdated = 0L;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().remove(context.getString(R.string.deviceIdPref)).commit();
		deviceId = null;
	}

	public String getDeviceId(Context appContext) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		String deviceIdPref = appContext.getResources().getString(R.string.deviceIdPref);
		String pref = sharedPreferences.getString(deviceIdPref, null);

		// A stored id wins over the in-memory one; otherwise a known in-memory id is persisted. If
		// neither exists, the result is null and nothing is marked updated.
		if (!TextUtils.isEmpty(pref)) {
			deviceId = pref;
			markUpdated();
		} else if (deviceId != null) {
			sharedPreferences.edit().putString(deviceIdPref, deviceId).commit();
			markUpdated();
		}

		return deviceId;
	}

	public enum Key {
		ID("generatedDeviceId"),
		ServerTime("serverUTCDateTime"),
		;
		public final String tag;

		private Key(String tag) {
			this.tag = tag;
		}
	}

	public static final Parcelable.Creator<DeviceId> CREATOR = new BaseModel.ModelCreator<>(DeviceId.class);
}
