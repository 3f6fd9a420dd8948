package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import com.briridor.virtuososdk.client.IFile;

import sdk.core.engine.data.store.DeviceInfo;
import sdk.core.engine.data.store.FileSpec;

/**
 * 
 * Extension of {@link IFile} with additional methods used internally by the SDK.
 */
public interface IEngVFile extends IFile, IEngVAsset
{
	/**
	 * Set the title of the file.
	 * @param title The new title.
	 */
	public void setTitle(String title);

	/**
	 * Duration of the file.
	 * @param duration The new duration.
	 */
	@Override
	public void setDuration(double duration);
	
	/**
	 * Load the file's data.
	 * @param d The device info.
	 * @param spec The file spec to load from.
	 * @param context Application context.
	 */
	public void loadFromSpec(DeviceInfo d, FileSpec spec, Context context);
	
	/**
	 * Local path accessors. IEngVAsset separately declares getFilePath for the downloaded file's
	 * path.
	 */
	public String getLocalPath();
	public void setLocalPath(String path);
}
