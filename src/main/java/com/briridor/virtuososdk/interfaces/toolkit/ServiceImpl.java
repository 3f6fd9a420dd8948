package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import shared.virtuoso.engine.EngineConstants;
import shared.virtuoso.engine.service.IServiceBinder;

/**
 * Binds to the <em>VirtuosoService</em> and forwards download control calls to it.
 */
public class ServiceImpl {
	/**
	 * Stores the binder, which is the callback from the service 
	 */
	public IServiceBinder mService = null; 
	/**
	 * Flag indicating whether the service is bound to the toolkit or not. 
	 */
	public boolean mBound;
	/**
	 * Context used for binding to the service  
	 */
	public final Context mContext;
	/** 
	 * Used to implement an observer on the binding of the service to the toolkit
	 */
	public IService.IConnectionObserver mObserver;
	/**
	 * True while mServiceConnection is registered with the context through bindService.
	 */
	private boolean mBindRequested;
	/**
	 * Implementation of the ServiceConnection used to bind the Client Interface service
	 * to the toolkit.
	 */
	public final ServiceConnection mServiceConnection = new ServiceConnection() {
	  @Override
	  public void onServiceConnected(ComponentName name, IBinder service) {
		  if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			  CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Service Connected: " +name.getClassName()); //$NON-NLS-1$
		  }
	    // Only a connection to VirtuosoService counts. Other components leave mService, mBound and
	    // the observer untouched.
	    if (VirtuosoService.class.getName().equals(name.getClassName())) {
	      mService = IServiceBinder.Stub.asInterface(service);
	      // asInterface gives null for a null binder. In that case mBound keeps the value bind()
	      // set and the observer is not notified.
	      if (mService == null) {
	    	  CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "service null"); //$NON-NLS-1$
	      } else {
	    	  mBound = true;
	    	  if (mObserver != null) {
	    		  mObserver.onConnected();
	    	  }
	      }
	    }
	  }

	  @Override
	  public void onServiceDisconnected(ComponentName name) {
		  if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			  CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Service Disconnected: " +name.getClassName()); //$NON-NLS-1$
		  }
	      // Both are cleared so the next bind() call issues a new bind request instead of
	      // returning the stale flag.
	      mService = null;
	      mBound = false;
	      if (mObserver != null) {
	    	  mObserver.onDisconnected();
	      }
	  }
	};
	
	/**
	 * Constructor
	 * 
	 * @param aContext  The context used for binding the service
	 */
	public ServiceImpl(Context aContext) {
		if (aContext == null) {
			throw new IllegalArgumentException("Context is invalid"); //$NON-NLS-1$
		}
		// Binding through the application context keeps the connection from being tied to a
		// shorter-lived caller context.
		mContext = aContext.getApplicationContext();
	}
	
	synchronized public boolean bind() {
		// mBound is true as soon as bindService accepts the request, which can be before
		// onServiceConnected sets mService. Checking mService too makes the method rebind in that
		// window.
		if (mBound == false || mService == null) {
			// Creating service intent
			Intent mServiceIntent = new Intent(mContext, VirtuosoService.class);
			// Setting the action (necessary for binding to the service)
			mServiceIntent.setAction(EngineConstants.SERVICE_BIND_ACTION);
			// Attempting to bind (returns true if started successfully)
			mBound = mContext.bindService(mServiceIntent, mServiceConnection,
					Context.BIND_AUTO_CREATE);
			if (mBound) {
				mBindRequested = true;
			}
			
		}
		return mBound;
	}
	
	synchronized public void unbind() {
		// unbind() does nothing unless a bindService request is registered.
		if (mBindRequested) {
			mContext.unbindService(mServiceConnection);
			mBindRequested = false;
			mService = null;
			mBound = false;
		}
	}
	
	public boolean isBound() {
		return mBound;
	}
	
	public void pauseDownloads() throws ServiceException {
		// A null mService shows up as NullPointerException and is rethrown as "Service is not
		// connected". A RemoteException keeps its own message. The throughput and resume calls
		// below follow the same pattern.
		try {
			mService.pauseDownloads();
		} catch (RemoteException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "rpc failure", e);  //$NON-NLS-1$
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "service null", e); //$NON-NLS-1$
			throw new ServiceException("Service is not connected", e); //$NON-NLS-1$
		}
	}
	
	public double getCurrentThroughput() throws ServiceException {
		try {
			return mService.getCurrentThroughput();
		} catch (RemoteException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "rpc failure", e);  //$NON-NLS-1$
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "service null", e); //$NON-NLS-1$
			throw new ServiceException("Service is not connected", e); //$NON-NLS-1$
		}
	}
	
	public double getOverallThroughput() throws ServiceException {
		try {
			return mService.getOverallThroughput();
		} catch (RemoteException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "rpc failure", e); //$NON-NLS-1$
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "service null", e); //$NON-NLS-1$
			throw new ServiceException("Service is not connected", e); //$NON-NLS-1$
		}
	}
	
	public double getWindowedThroughput() throws ServiceException {
		try {
			return mService.getWindowedThroughput();
		} catch (RemoteException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "rpc failure", e); //$NON-NLS-1$
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "service null", e); //$NON-NLS-1$
			throw new ServiceException("Service is not connected", e); //$NON-NLS-1$
		}
	}
	
	synchronized public int getStatus() throws ServiceException {
		try {
			// When mBound is false, 1 is returned without calling the service. When mBound is true
			// but mService is still null, the call ends in the NullPointerException branch.
			if (mBound) {
				return mService.state();
			} else {
				return 1;
			}
		} catch (RemoteException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "rpc failure", e); //$NON-NLS-1$
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "service null", e); //$NON-NLS-1$
			throw new ServiceException("Service is not connected", e); //$NON-NLS-1$
		}
	}

	public void resumeDownloads() throws ServiceException {
		try {
			mService.resumeDownloads();
		} catch (RemoteException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "rpc failure", e); //$NON-NLS-1$
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "service null", e); //$NON-NLS-1$
			throw new ServiceException("Service is not connected", e); //$NON-NLS-1$
		}		
	}
	
	/**
	 * Only callbacks after this call are reported. A connection that already exists does not
	 * trigger onConnected.
	 */
	public void setConnectionObserver(IService.IConnectionObserver aObserver) {
		mObserver = aObserver;		
	}
}
