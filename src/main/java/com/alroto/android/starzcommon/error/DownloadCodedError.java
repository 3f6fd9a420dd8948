/*
 * Parses a download-limit error payload into a typed error: the limit that was hit, the counts,
 * the studio name, and the account's devices split into this device and the others. The
 * constructor reduces errorCode to one of four known values or "NA". It matches each device entry
 * against the locally stored device id and throws on payloads that give nothing to act on. A
 * caller then sets selectedDevice to the device the user picked, and buildResult turns that choice
 * into a DownloadKey. Account-level limits target only the device, while studio-level limits also
 * carry the studio id.
 */
package com.alroto.android.starzcommon.error;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import user.DownloadFeasibilityRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.config.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadCodedError extends VolleyError
{
  /**
   * Set from outside after construction and read by buildResult; null means no device was chosen.
   */
  public Candidate selectedDevice;

  /**
   * One device entry from the payload; equality and hashing use deviceId alone, so two entries
   * with the same id but different counts are equal.
   */
  public static class Candidate implements Parcelable
  {
    public final String deviceId;
    public final String studioId;
    public final String deviceName;
    public final int downloadCount;

    /**
     * Missing keys become empty strings or 0 through the opt getters.
     */
    public Candidate(JSONObject object)
    {
      deviceId = object.optString("deviceId");
      studioId = object.optString("studioId");
      deviceName = object.optString("deviceName");
      downloadCount = object.optInt("downloadCount");
    }

    public Candidate(String deviceId, String studioId, String deviceName, int downloadCount)
    {
      this.deviceId = deviceId;
      this.studioId = studioId;
      this.deviceName = deviceName;
      this.downloadCount = downloadCount;
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Candidate candidate = (Candidate)o;
      return deviceId.equals(candidate.deviceId);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(deviceId);
    }

    @Override
    public String toString()
    {
      return "Candidate{" + "deviceId=" + '\'' + deviceId + '\'' + ", studioId=" + '\'' + studioId + '\'' + ", deviceName=" + '\'' + deviceName + '\'' + ", downloadCount=" + downloadCount + '}';
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeString(deviceId);
      dest.writeString(studioId);
      dest.writeString(deviceName);
      dest.writeInt(downloadCount);
    }

    public static final Parcelable.Creator<DownloadCodedError.Candidate> CREATOR = new Parcelable.Creator()
    {
      public Candidate createFromParcel(Parcel in)
      {
        // Reads fields in the same order writeToParcel writes them; changing only one of the two
        // orders mixes up the values.
        return new Candidate(in.readString(), in.readString(), in.readString(), in.readInt());
      }

      public Candidate[] newArray(int size)
      {
        return new Candidate[size];
      }
    };
  }

  public final String errorCode;
  public final String studioName;
  public final int downloadCount;
  public final int deviceCount;
  public final Candidate currentDevice;
  public final List<Candidate> candidates;

  /**
   * @param cause underlying cause
   */
  public DownloadCodedError(CodedError cause, JSONObject object) throws IllegalArgumentException
  {
    super(null, cause);
    //type
    String strCode = object.optString("errorCode");
    // Any code outside the four known limits, including a missing one, becomes "NA".
    if ( "maxAccountDownloadsExceeded".equals(strCode) )
      errorCode = "maxAccountDownloadsExceeded";
    else if ( "maxAccountDevicesExceeded".equals(strCode) )
      errorCode = "maxAccountDevicesExceeded";
    else if ( "maxStudioDownloadsExceeded".equals(strCode) )
      errorCode = "maxStudioDownloadsExceeded";
    else if ( "maxStudioDevicesExceeded".equals(strCode) )
      errorCode = "maxStudioDevicesExceeded";
    else
      errorCode = "NA";
    //number
    downloadCount = object.optInt("downloadCount");
    deviceCount = object.optInt("deviceCount");
    //name
    studioName = object.optString("studioName");
    //list candidate
    JSONArray array = object.optJSONArray("devices");
    List<Candidate> lstCandidate = new ArrayList<>();
    Candidate currentCandidate = null;
    if ( array!=null )
    {
      for(int i = 0; i<array.length(); i++)
      {
        Candidate candidate = new Candidate(array.optJSONObject(i));
        if ( candidate.deviceId!=null )
        {
          // An entry whose id equals this device's stored id becomes currentDevice and all others
          // go to candidates, so currentDevice never appears in that list.
          if ( candidate.deviceId.equals(AppConfig.getInstance().deviceId.getData().deviceId) )
          {
            // When several entries share this device's id, the first one is kept and the later
            // ones end up in neither field.
            if ( currentCandidate!=null )
            {
              toString();
              currentCandidate.toString();
              candidate.toString();
            }
            else
              currentCandidate = candidate;
          }
          else
            lstCandidate.add(candidate);
        }
      }
    }
    currentDevice = currentCandidate;
    candidates = lstCandidate;
    toString();
    Objects.toString(currentDevice);
    // The checks below throw IllegalArgumentException; the first fires whenever deviceCount and
    // downloadCount are both 0, even if devices are listed.
    Objects.toString(candidates);
    //check
    if ( (deviceCount == 0) && (downloadCount == 0) )
      throw new IllegalArgumentException("something off "+this+" ==> lstCandidate "+lstCandidate+" , "+currentCandidate);
    // Studio-level limits need a studio name: a payload with errorCode "maxStudioDevicesExceeded",
    // deviceCount 2 and no studioName throws here.
    if ( (errorCode == "maxStudioDevicesExceeded") ||
        (errorCode == "maxStudioDownloadsExceeded") )
    {
      if ( TextUtils.isEmpty(studioName) )
        throw new IllegalArgumentException("something off "+this+" ==> lstCandidate "+lstCandidate+" , "+currentCandidate);
    }
    // A payload with no device entry at all, neither this device nor another, throws.
    if ( lstCandidate.isEmpty() && currentCandidate == null )
      throw new IllegalArgumentException("something off "+this+" ==> lstCandidate "+lstCandidate+" , "+currentCandidate);

  }


  public DownloadFeasibilityRequest.DownloadKey buildResult()
  {
    // Returns null when nothing is selected or when the selection is the very object held in
    // currentDevice; only a different device yields a key.
    if ( (selectedDevice!=currentDevice) && selectedDevice!=null )
    {
      DownloadFeasibilityRequest.DownloadKey downloadKey;
      // Account-level limits pass no studio id; the studio branch also fills in the selected
      // device's studioId.
      if ((errorCode == "maxAccountDownloadsExceeded") ||
          (errorCode == "maxAccountDevicesExceeded"))
      {
        downloadKey = new DownloadFeasibilityRequest.DownloadKey(1, null, null, selectedDevice.deviceId);
      }
      else
      {
        downloadKey = new DownloadFeasibilityRequest.DownloadKey(1, null, selectedDevice.studioId, selectedDevice.deviceId);
      }
      return downloadKey;
    }
    return null;
  }

  @Override
  public String toString()
  {
    // Appends the cause's own description, relying on the cause being the CodedError the
    // constructor receives.
    return "DownloadError[" + errorCode + "," + downloadCount + "," + deviceCount + "," + studioName + "]" + ((CodedError)getCause()).toString();
  }
}
