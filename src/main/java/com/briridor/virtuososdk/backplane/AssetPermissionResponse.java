/*
 * Holds the backplane's answer on whether an asset may be downloaded. fromJson maps the raw
 * response code to a permission code. It also collects account and per-asset download totals, with
 * per-device entries, from the JSON body. isAllowed, getResponseMessage and toString then read
 * these fields. Integer.MIN_VALUE marks a count or code that was never set.
 */
package com.briridor.virtuososdk.backplane;

import com.briridor.virtuososdk.client.IAssetPermission;

import e.d.c.u.h_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssetPermissionResponse implements IAssetPermission
{

	/**
	 * This is an inner, non-static class, so instances need an outer object; fromJson creates them
	 * with permission.new.
	 */
	public class DeviceDownloads implements Serializable {

		public DeviceDownloads(String deviceId, int totalDownloads)
		{
			this.m_DeviceId = deviceId;
			this.m_TotalDownloads = totalDownloads;
		}

		public String m_DeviceId;
		public int m_TotalDownloads;

		@Override
		public String toString() {
			return "{ \"mDeviceId\":\"" + this.m_DeviceId + "\", \"mTotalDownloads\":" + this.m_TotalDownloads + "}";
		}
	}

	public class AssetDeviceDownloads extends DeviceDownloads implements Serializable {

		public AssetDeviceDownloads(String deviceId, int totalDownloads, int currentDownloads, int pendingDownloads)
		{
			super(deviceId, totalDownloads);
			this.m_CurrentDownloads = currentDownloads;
			this.m_PendingDownloads = pendingDownloads;
		}

		public int m_CurrentDownloads;
		public int m_PendingDownloads;

		@Override
		public String toString() {
			return "{ \"mDeviceId\":\"" + this.m_DeviceId + "\", \"mTotalDownloads\":" + this.m_TotalDownloads + ", \"mCurrentDownloads\":" + this.m_CurrentDownloads + ", \"mPendingDownloads\":" + this.m_PendingDownloads + "}";
		}

	}

	public int m_PermissionCode = Integer.MIN_VALUE;
	public int m_AccountTotal = Integer.MIN_VALUE;
	public int m_AssetTotal = Integer.MIN_VALUE;
	public int m_ResponseCode = Integer.MIN_VALUE;
	public String m_ResponseString = null;

	/**
	 * The account list holds DeviceDownloads and the asset list holds AssetDeviceDownloads, both
	 * typed as Object.
	 */
	public final List<Object> m_AccountDownloadsPerDevice = new ArrayList<>();
	public final List<Object> m_AssetDownloadsPerDevice = new ArrayList<>();

	public AssetPermissionResponse()
	{
	}

	@Override
	public boolean isAllowed()
	{
		// fromJson never produces -1, so that value arrives only through the three-argument
		// constructor. An unset MIN_VALUE code counts as denied.
		return (this.m_PermissionCode == -1 || this.m_PermissionCode == 0);
	}

	@Override
	public boolean isDenied() {
		return !isAllowed();
	}

	public static AssetPermissionResponse fromJson(JSONObject json, int responseCode)
	{
		AssetPermissionResponse permission = new AssetPermissionResponse();
		permission.m_ResponseCode = responseCode;
		// map the backplane response code to a permission code
		switch (responseCode)
		{
			// Response codes that are positive but unlisted become 16, and other negatives become
			// -2. For example, 5 gives 16 and -10 gives -2.
			case 0:
				permission.m_PermissionCode = 0;
				break;
			case -64:
				permission.m_PermissionCode = 17;
				break;
			case -62:
				permission.m_PermissionCode = 14;
				break;
			case -61:
				permission.m_PermissionCode = 13;
				break;
			default:
				if (responseCode > 0)
					permission.m_PermissionCode = 16;
				else
					permission.m_PermissionCode = -2;
				break;
		}
		// With a null body, only the two codes are set, the totals stay MIN_VALUE and both lists
		// stay empty.
		if (json != null)
		{
			boolean isCountAllowed = json.optBoolean("download_allowed", false);
			int accountMax = json.optInt("account_max", -1);
			int assetMax = json.optInt("asset_max", -1);
			int copiesMax = json.optInt("copies_max", -1);

			JSONObject account = json.optJSONObject("account");
			JSONObject asset = json.optJSONObject("asset");
			if (account != null)
			{
				// optInt without a default gives 0 for a missing key, so the total becomes 0
				// rather than MIN_VALUE once the object exists.
				permission.m_AccountTotal = account.optInt("total_downloads");
				JSONArray accountArray = account.optJSONArray("downloads");

				if (accountArray != null)
				{
					int len = accountArray.length();
					for (int i = 0; i < len; ++i)
					{
						// Array entries that are not objects are skipped, and counts missing from
						// an entry become MIN_VALUE.
						JSONObject downloads = accountArray.optJSONObject(i);
						if (downloads != null)
						{
							permission.m_AccountDownloadsPerDevice.add(permission.new DeviceDownloads(downloads.optString("device"), downloads.optInt("total_downloads", Integer.MIN_VALUE)));
						}
					}
				}
			}

			if (asset != null)
			{
				permission.m_AssetTotal = asset.optInt("total_downloads");
				JSONArray assetArray = asset.optJSONArray("downloads");

				if (assetArray != null)
				{
					int len = assetArray.length();
					for (int i = 0; i < len; ++i)
					{
						JSONObject downloads = assetArray.optJSONObject(i);
						if (downloads != null)
						{
							permission.m_AssetDownloadsPerDevice.add(permission.new AssetDeviceDownloads(downloads.optString("device"), downloads.optInt("total_downloads", Integer.MIN_VALUE), downloads.optInt("current_downloads", Integer.MIN_VALUE), downloads.optInt("pending_downloads", Integer.MIN_VALUE)));
						}
					}
				}
			}
			// The header text is taken only when the response code was positive and unlisted. A
			// header without response_string still sets a non-null value, which getResponseMessage
			// returns in place of the code-based message.
			if (permission.m_PermissionCode == 16)
			{
				JSONObject responseHeader = json.optJSONObject("response_header");
				if(responseHeader != null) {
					permission.m_ResponseString = responseHeader.optString("response_string");
				}

			}
		}

		return permission;
	}

	/**
	 * Returns the message from the response header of the JSON content, if one was given.
	 * In all other cases a message for the permission code is returned.
	 **/
	@Override
	public String getResponseMessage()
	{
		return (this.m_ResponseString != null) ? this. m_ResponseString : h_2.T(this. m_PermissionCode);
	}

	/**
	 * Joins the elements' toString output with commas and adds no brackets, so an empty list gives
	 * an empty string.
	 */
	public <T> String joinList(List<T> list)
	{
		StringBuffer strbuf = new StringBuffer();
		int n = list.size();
		for (int i = 0; i < n; ++i)
		{
			strbuf.append(list.get(i));
			if (i < n-1)
				strbuf.append(",");
		}
		return strbuf.toString();
	}

	/**
	 * Code corresponding to whether download of asset is permitted.
	 */
	@Override
	public int getPermissionCode()
	{
		return m_PermissionCode;
	}

	/**
	 * The raw response code from the asset request
	 */
	@Override
	public int getResponseCode()
	{
		return m_ResponseCode;
	}

	@Override
	public int mapResponseToPermission()
	{
		// This mapping differs from the one in fromJson: 0 gives 1 here, and non-positive unlisted
		// codes give 15. For example, -10 maps to 15 here but to -2 there.
		switch (m_ResponseCode)
		{
			case 0:
				return 1;
			case -64:
				return 17;
			case -62:
				return 14;
			case -61:
				return 13;
			default:
				if (m_ResponseCode > 0)
					return 16;
				else
					return 15;
		}
	}

	@Override
	public String toString() {
		return "{"
				+ "AssetPermission:{"
				+ "\"mAccountDownloadsPerDevice\":[" + joinList(m_AccountDownloadsPerDevice) + "]"
				+ ",\" mAssetDownloadsPerDevice\":[" + joinList(m_AssetDownloadsPerDevice) + "]"
				+ ",\" mPermissionCode\":" + m_PermissionCode + ""
				+ ",\" mAccountTotal\":" + m_AccountTotal + ""
				+ ",\" mAssetTotal\":" + m_AssetTotal + ""
				+ '}';
	}

	/**
	 * The response code stays MIN_VALUE here, so mapResponseToPermission returns 15 for objects
	 * built this way.
	 */
	public AssetPermissionResponse(int permissionCode, int accountTotal, int assetTotal)
	{
		this();
		m_PermissionCode = permissionCode;
		m_AccountTotal = accountTotal;
		m_AssetTotal = assetTotal;
	}

}
