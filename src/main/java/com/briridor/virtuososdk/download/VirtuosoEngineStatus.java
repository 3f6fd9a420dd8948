/*
 * Carries a download engine state code and an extras Bundle across processes as a Parcelable;
 * writeToParcel and the Parcel constructor must keep the same order, state then extras, and
 * CREATOR rebuilds instances through that constructor.
 */
package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;

public class VirtuosoEngineStatus implements IVirtuosoDownloadEngineStatus
{
	/**
	 * State of the download engine.
	 */
	public int state = 1;
		
	public Bundle extras;
	
	public VirtuosoEngineStatus()
	{
		extras = new Bundle();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Order must match the Parcel constructor, which reads state first.
		dest.writeInt(state);
		dest.writeBundle(extras);
	}
	
	public VirtuosoEngineStatus(Parcel parcel)
	{
		state = parcel.readInt();
		// This class's loader lets Parcelable values inside the bundle be unmarshalled.
		extras = parcel.readBundle(VirtuosoEngineStatus.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<IVirtuosoDownloadEngineStatus> CREATOR = new Parcelable.Creator<IVirtuosoDownloadEngineStatus>() 
	{

	    @Override
		public IVirtuosoDownloadEngineStatus createFromParcel(Parcel source)
		{
			return new VirtuosoEngineStatus(source);
		}

		@Override
		public IVirtuosoDownloadEngineStatus[] newArray(int size)
		{
			return new VirtuosoEngineStatus[size];
		}

	};
}
