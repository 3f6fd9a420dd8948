package com.briridor.virtuososdk.internal.interfaces;

import android.os.Parcelable;

/**
 * Status of the download engine as sent to clients.
 */
public interface IVirtuosoDownloadEngineStatus extends Parcelable {
}
