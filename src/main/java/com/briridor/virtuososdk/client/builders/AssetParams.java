/*
 * Holds the settings for creating one asset, such as source URL, bitrate limits, encryption and
 * live flags, type and descriptive text, and flattens them into an Android Parcel. writeToParcel
 * and the Parcel constructor must write and read the same fields in the same order. The parser id,
 * both observers and the ancillary files are not written, so they are null in any copy rebuilt
 * from a parcel. cacheId is the only non-final field, and it is carried through the parcel.
 */
package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The asset params class.
 */

public class AssetParams implements Parcelable {
    /**
     * Left unset by both value constructors, so it is assigned after construction or read from a
     * parcel, and writeToParcel always writes it.
     */
    public String cacheId;

    public final URL url;
    public final boolean isEncrypted;
    public final boolean isLive;
    public final String title;
    public final String externalId;
    public final String description;
    public final int minBitrate;
    public final int maxBitrate;
    public final int segmentCount;
    public final ISegmentedAssetFromParserObserver observer;
    public final IQueue.IQueuedAssetPermissionObserver permissionObserver;
    public final ArrayList<AncillaryFile> ancillaryFiles;
    public final String customData;
    public final boolean isSegmented;
    public final String parserId;
    public final AssetBuilder$AssetParamsType type;

    /**
     * Asset params
     * @param type asset params type
     * @param title name/title of the asset
     * @param parserId asset parser id
     * @param externalId asset external id
     * @param description asset description
     * @param isLive whether asset is live
     * @param url asset url
     * @param min minimum download bitrate
     * @param max maximum download bitrate
     * @param isEncrypted whether content needs decryption
     * @param segmentCount asset segment count
     * @param observer parser observer
     * @param permissionObserver permission observer
     * @param ancillaryFiles list of ancillary files
     */
    public AssetParams(AssetBuilder$AssetParamsType type, String title, String parserId, String externalId, String description, boolean isLive, URL url, int min, int max, boolean isEncrypted, int segmentCount, ISegmentedAssetFromParserObserver observer, IQueue.IQueuedAssetPermissionObserver permissionObserver, ArrayList<AncillaryFile> ancillaryFiles) {
        // Delegates with isSegmented set to false and customData set to null, so callers of this
        // form never produce a segmented or custom-data asset.
        this(type, title, parserId, externalId, description, isLive, url, min, max, isEncrypted, observer, permissionObserver, ancillaryFiles, segmentCount, false, null);
    }

    public AssetParams(AssetBuilder$AssetParamsType type, String title, String pid, String externalId, String description, boolean isLive, URL url, int min, int max, boolean isEncrypted, ISegmentedAssetFromParserObserver observer, IQueue.IQueuedAssetPermissionObserver permissionObserver, ArrayList<AncillaryFile> ancillaryFiles, int segCount, boolean isSegmented, String customData) {
        this.type = type;
        this.title = title;
        this.parserId = pid;
        this.externalId = externalId;
        this.description = description;
        this.isLive = isLive;
        this.url= url;
        this.minBitrate = min;
        this.maxBitrate = max;
        this.isEncrypted = isEncrypted;
        this.observer = observer;
        this.permissionObserver = permissionObserver;
        this.ancillaryFiles = ancillaryFiles;
        this.isSegmented = isSegmented;
        this.customData = customData;
        // The caller's count is kept only when the manifest config enables it. For example,
        // segCount 120 with the flag off is stored as 0. The Parcel constructor skips this check
        // and keeps whatever count was written.
        if(CommonUtil.getManifestConfig().useSegmentCount) {
            this.segmentCount = segCount;
        } else {
            this.segmentCount = 0;
        }
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances, delegating each one to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<AssetParams>() {
        public AssetParams createFromParcel(Parcel in) {
            return new AssetParams(in);
        }

        public AssetParams[] newArray(int size) {
            return new AssetParams[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field on one
     * side without the other shifts every later read.
     */
    public AssetParams(Parcel in) {
        this.title = in.readString();
        this.externalId = in.readString();
        this.description = in.readString();
        URL url = null;
        try {
            String urlString = in.readString();
            if (urlString != null) {
                // A null string leaves url null. An unparsable string is logged as a warning and
                // also leaves url null, so a rebuilt object can have a null url.
                url = new URL(urlString);
            }
        } catch (MalformedURLException ignored) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Malformed url in asset params");
        }
        this.url = url;
        this.minBitrate = in.readInt();
        this.maxBitrate = in.readInt();
        this.isEncrypted = in.readInt() == 1;
        this.isLive = in.readInt() == 1;
        int ordinal = in.readInt();
        // Rebuilds the enum from its position in values(). This only round-trips while both sides
        // share the same constant order, and an ordinal out of range throws
        // ArrayIndexOutOfBoundsException.
        this.type = AssetBuilder$AssetParamsType.values()[ordinal];
        this.cacheId = in.readString();
        // These four are not in the parcel format, so a rebuilt copy has no parser id, no
        // observers and no ancillary files.
        this.parserId = null;
        this.observer = null;
        this.permissionObserver = null;
        this.ancillaryFiles = null;

        this.customData = in.readString();
        this.isSegmented = in.readInt() == 1;
        this.segmentCount = in.readInt();
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.externalId);
        dest.writeString(this.description);
        // Stores the URL as a string, which the Parcel constructor turns back into a URL.
        dest.writeString(this.url.toString());
        dest.writeInt(this.minBitrate);
        dest.writeInt(this.maxBitrate);
        dest.writeInt(this.isEncrypted ? 1 : 0);
        dest.writeInt(this.isLive ? 1 : 0);
        dest.writeInt(this.type.ordinal());
        dest.writeString(this.cacheId);

        // custom extension for extra meta data
        dest.writeString(this.customData);
        dest.writeInt(this.isSegmented ? 1 : 0);
        dest.writeInt(this.segmentCount);
    }
}
