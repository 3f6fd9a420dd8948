package com.briridor.virtuososdk.client;

import android.database.Cursor;
import android.net.Uri;

public interface IAssetProvider {
	
	/**
	 * Send a specified query through the content provider.
	 */
	Cursor query(String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder);
	
	
	/**
	 * Cursor over all assets.
	 */
	Cursor getAllCursor();
	
	/**
	 * Content URI behind this provider's queries.
	 */
	Uri getContentUri();

	/**
	 * Same as query() but without a sort order.
	 */
	Cursor queryProjection(String[] projection, String selection, String[] selectionArgs);
	
}
