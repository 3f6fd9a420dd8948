/*
 * Callback interface for events from a cast device controller: connection, disconnection, errors,
 * launch failures, messages, request responses and timeouts, and status, volume, input and standby
 * changes. CastDeviceControllerListenerStub decodes each incoming binder transaction and calls the
 * matching method here, and every method may throw RemoteException.
 */
package app.cast;

import android.os.IInterface;
import android.os.RemoteException;

import app.castapi.CastDevice;

public interface CastDeviceControllerListener extends IInterface {
    /**
     * The stub builds the final boolean from a parcel int, with any nonzero value meaning true.
     */
    void onApplicationConnected(CastDevice paramCastDevice, String paramString1, String paramString2, boolean paramBoolean) throws RemoteException;

    void onDeviceStatusChanged(DeviceStatus appStatus) throws RemoteException;

    void onDisconnected(int paramInt) throws RemoteException;

    void onError(int paramInt) throws RemoteException;

    void onLaunchFailed(int code) throws RemoteException;

    void onMessageReceived(String paramString, byte[] paramArrayOfByte) throws RemoteException;

    void onRequestTimeout(String paramString, long paramLong) throws RemoteException;

    void onResponse(String paramString, long paramLong, int paramInt) throws RemoteException;

    void onStatusUpdated(CastAppId appStatus) throws RemoteException;

    void onVolumeChanged(int volume) throws RemoteException;

    void onInputChanged(int paramInt) throws RemoteException;

    void onStandbyChanged(int paramInt) throws RemoteException;

    void onNamespaceMessage(String appId, String status) throws RemoteException;

    void onRemoteDisplayStopped(int code) throws RemoteException;

    void onVolumeStatus(String appId, double volume, boolean isMuted) throws RemoteException;
}
