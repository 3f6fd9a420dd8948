package com.briridor.virtuososdk.backplane;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IBackplaneDevice;

import java.util.Date;

import org.json.JSONObject;

/**
 * Device entry read from backplane JSON or from a Parcel. flagged is never read from JSON, so a
 * JSON-built device is always unflagged.
 */
public class Device implements IBackplaneDevice{

    /**
     * Device unique Id.
     */
    public String deviceId = null;
    /**
     * External device id.
     */
    public String externalDeviceId = null;
    /**
     * Device nick name
     */
    public String nickName = null;
    /**
     * String identifying the device model
     */
    public String deviceModel = null;
    /**
     * String Identifying the backplane JSON API protocol version the device supports
     */
    public String protocolVersion = null;
    /**
     * Version of the Virtuoso client.
     */
    public String clientVersion = null;
    /**
     * Version of the device software.
     */
    public String deviceVersion = null;

    /**
     * Indicates whether the device is capable of downloading or not.
     */
    public boolean downloadEnabled = false;

    /**
     * Indicates whether device is flagged.
     */
    public boolean flagged = false;

    /**
     * last sync date (in seconds) as provided by backplane.
     */
    public long lastSyncDate = 0;

    /**
     * When the device entry in backplane was last modified.
     */
    public long lastModified  = 0;

    /**
     * Constructor
     * @param json representing the device information
     */
    public Device(JSONObject json) {
        // optString yields "" for a missing key, so fields set from JSON are never null.
        deviceId = json.optString("device_id");
        externalDeviceId = json.optString("external_device_id");
        nickName = json.optString("nick_name");
        downloadEnabled = json.optBoolean("download_enabled", false);
        deviceModel = json.optString("device_model");
        protocolVersion = json.optString("protocol_version");
        clientVersion = json.optString("client_version");
        deviceVersion = json.optString("device_version");
        // Seconds, and 0 when missing.
        lastSyncDate = json.optLong("last_sync_date");
        lastModified = json.optLong("last_modified");
    }

    @Override
    public Date getLastSyncDate() { return new Date(lastSyncDate * 1000);}

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getClientVersion() {
        return clientVersion;
    }

    @Override
    public String getDeviceModel() {
        return deviceModel;
    }

    @Override
    public String getDeviceVersion() {
        return deviceVersion;
    }

    @Override
    public String getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Device(Parcel) exactly. Adding or
        // reordering a field on one side corrupts every later field.
        writeNullableString(dest, deviceId);
        writeNullableString(dest, nickName);
        // Booleans are written as 1 or 0.
        dest.writeInt(downloadEnabled ? 1 : 0);
        writeNullableString(dest,externalDeviceId);
        dest.writeInt(flagged ? 1 : 0);
        writeNullableString(dest, deviceModel);
        writeNullableString(dest, protocolVersion);
        writeNullableString(dest, clientVersion);
        writeNullableString(dest, deviceVersion);
        dest.writeLong(lastSyncDate);
        dest.writeLong(lastModified);
    }

    public static final Parcelable.Creator<IBackplaneDevice> CREATOR
            = new Parcelable.Creator<IBackplaneDevice>() {
        @Override
        public IBackplaneDevice createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public IBackplaneDevice[] newArray(int size) {
            return new Device[size];
        }
    };

    public Device(Parcel in) {
        deviceId = readNullableString(in);
        nickName = readNullableString(in);
        downloadEnabled = (in.readInt() != 0);
        externalDeviceId = readNullableString(in);
        flagged = in.readInt()==1;
        deviceModel = readNullableString(in);
        protocolVersion = readNullableString(in);
        clientVersion = readNullableString(in);
        deviceVersion = readNullableString(in);
        lastSyncDate = in.readLong();
        lastModified = in.readLong();
    }

    /**
     * Reads a string from parcel which has possibly been written as a null value
     * @param in parcel
     * @return string from parcel
     */
    public String readNullableString(Parcel in) {
        String ret = in.readString();
        // A null is written as the text "null", so a genuine value of "null" in any letter case
        // also comes back as null.
        if (ret!=null && ret.equalsIgnoreCase("null")) return null;
        return ret;
    }

    /**
     * Writes a string to parcel - writing it as a null string "null" if the value is null
     * @param parcel parcel
     * @param str string to write
     */
    public void writeNullableString(Parcel parcel, String str){
        parcel.writeString(str == null ? "null" : str);
    }

    @Override
    public String getExternalDeviceId() {
        return externalDeviceId;
    }
}
