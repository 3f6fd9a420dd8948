/*
 * Runs a local HTTP proxy server inside an Android service and hands its URL to bound clients over
 * IPC. startProxy launches ServerStartThread, which holds the shared lock while it binds the local
 * server. It first tries the port saved in shared preferences and falls back to an OS-assigned
 * port. It then saves the new port and broadcasts a port-change message when a previously saved
 * port changed. For one client package it also binds a second server on the first usable IPv4
 * interface address. getProxyUrl polls the fields the start thread writes, waiting about five
 * seconds at most, before building the URL, and onDestroy closes whichever servers exist.
 */
package com.briridor.virtuososdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import virtuoso.sdk.internal.di.AppComponent;
import virtuoso.sdk.internal.ipc.ProxyService;
import virtuoso.sdk.internal.server.HttpProxyServer;
import virtuoso.sdk.internal.config.ProxyConfig;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class VirtuosoClientHTTPService extends Service {
	
	/**
	 * Written by ServerStartThread and read by getProxyUrl on a binder thread, hence volatile; 0
	 * means no bind has succeeded yet.
	 */
	public volatile int localPort =  0;
	/**
	 * Public-interface counterparts, written only by bindPublicInterface and never read by
	 * getProxyUrl.
	 */
	public int publicPort = 0;
	public volatile InetAddress localAddress = null;
	public InetAddress publicAddress = null;
	public volatile HttpProxyServer localServer;
	public HttpProxyServer publicServer;
	public Context context;
	/**
	 * Both configs are filled in onCreate, so the start thread depends on onCreate having run
	 * before startProxy.
	 */
	public ProxyConfig localConfig;
	public ProxyConfig publicConfig;
	
	public class ServerStartThread extends Thread {
	   @Override
	   public void run() {
		   // startProxy checks localServer without the lock, so two start threads can be launched;
		   // the lock and this re-check turn the second into a no-op once the first has bound.
		   synchronized(lock) {
				if(localServer == null)  {
					// Tag socket traffic from this thread for network usage accounting
					TrafficStats.setThreadStatsTag(0xEE000002);
					localServer = new HttpProxyServer();
					context = getApplicationContext();
					SharedPreferences p = context.getSharedPreferences("VirtuosoProxy", Context.MODE_PRIVATE);
					// A missing preference yields 0, which makes the bind below request an
					// OS-assigned port.
					int savedPort = p.getInt("port", 0);
					String packageName = CommonUtil.getClientPackage(context);
					localServer.setConfig(localConfig);
				
						try {
							// If the host name cannot be resolved, the loopback address is used
							// instead; if both fail, no bind is attempted and localPort stays 0.
							localAddress = InetAddress.getLocalHost();
						} catch (UnknownHostException e1) {
							try {
								localAddress = InetAddress.getByAddress(new byte[] {127,0,0,1});
							} catch (UnknownHostException e2) {
								localAddress = null;
							}
						}

						Exception ex = null;
						if(localAddress!=null) {
							try {
								if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Trying to bind", new Object[0]);
								}
								try {
									// Reusing the remembered port lets clients keep the same proxy
									// URL across service restarts.
									localServer.bind(localAddress, savedPort);
								} catch (IOException e) {
									if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Connection on port "+savedPort+" failed, trying OS assigned", new Object[0]); }
									// A fresh server instance with the config reapplied is used
									// for the retry, and port 0 asks the OS for any free port.
									localServer = new HttpProxyServer();
									localServer.setConfig(localConfig);
									localServer.bind(localAddress, 0);
								}
								localPort = localServer.port;

								// The shared config receives the actual port and address, not the
								// requested ones.
								localConfig.setPort(localPort);
								localConfig.setAddress(localAddress);
								
								if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "port "+ localPort + " obtained on "+ localAddress.getHostAddress(), new Object[0]);
								}

								
								// Store the new port in the shared preferences, only if it has changed.
								if (savedPort != localPort) 
									p.edit().putInt("port", localPort).apply();

								// The broadcast goes out only when a real earlier port changed:
								// saved 8080 rebinding as 40123 stores and broadcasts, while a
								// first run with saved 0 only stores 40123.
								if(savedPort != 0 && savedPort != localPort) {
									if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
										CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Sending broadcast for changed port", new Object[0]);
									}
									CommonUtil.Broadcasts.sendBroadcast(packageName+".PROXY_PORT_UPDATE", null, null, null, VirtuosoContentBox.ClientMessageReceiver.class);
								}
								
								if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Ready, Waiting for requests...", new Object[0]);
								}
								

							} catch (IOException e) {
								ex = e;
							}
						}
						if(ex != null) {
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Exception starting VirtuosoClientHttpService: " + ex.toString(), new Object[0]);
						}
						// Not bound, so a later startProxy may try again.
						if(localPort <= 0)
							localServer = null;
					
					// The public interface is attempted only for this exact client package, and
					// only once per service while publicServer stays set.
					if(publicServer == null && packageName.equals("com.briridor.virtuososdk.provider.reference"))
						bindPublicInterface();
				}
			}
		}

		/**
		 * Picks the first IPv4 address on the first interface that is up, not loopback and not
		 * virtual, then binds a second proxy server there.
		 */
		public final void bindPublicInterface() {
			Exception ex = null;
			try {
				Enumeration<NetworkInterface> ints = NetworkInterface.getNetworkInterfaces();
				while(ints.hasMoreElements()) {
					NetworkInterface iface = ints.nextElement();
					if(iface.isUp() && !iface.isLoopback() && !iface.isVirtual()) {
						Enumeration<InetAddress> addrs = iface.getInetAddresses();
						while(addrs.hasMoreElements()) {
							InetAddress addr = addrs.nextElement();
							if(addr instanceof Inet4Address) {
								publicAddress = addr;
								// This break leaves only the address loop; the check below stops
								// the interface loop.
								break;
							}
						}
					}
					if(publicAddress != null)
						break;
				}
				
				if(publicAddress!=null) {
					publicServer = new HttpProxyServer();
					publicServer.setConfig(publicConfig);
					try {
						if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Trying to bind on public", new Object[0]);
						}
						try {
							// The preferred public port is derived from the local one, e.g. local
							// 40123 tries 40125 first, then falls back to an OS-assigned port.
							publicServer.bind(publicAddress, localPort +2);
						} catch (IOException e) {
							if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Connection on public port "+(localPort +2)+" failed, trying OS assigned", new Object[0]); }
							publicServer = new HttpProxyServer();
							publicServer.setConfig(publicConfig);
							publicServer.bind(publicAddress, 0);
						}
						
						publicPort = publicServer.port;

						publicConfig.setPort(publicPort);
						publicConfig.setAddress(publicAddress);
						
						if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "port "+ publicPort + " obtained on "+ publicAddress.getHostAddress(), new Object[0]);
						}

						
						
						if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Ready, Waiting for requests...", new Object[0]);
						}
						

					} catch (IOException e) {
						ex = e;
					}
				}
			} catch (Exception e) {
				// Clearing the address after an enumeration or interface error lets a later call
				// rescan from scratch.
				ex = e;
				publicAddress = null;
			}
			if(ex != null) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Exception starting VirtuosoClientHttpService public interface: " + ex.toString(), new Object[0]);
			}
		}
	};
	
	public final void startProxy() {
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "onStart(): Entering the onStart method", new Object[0]);
		}
		if (localServer == null) {
			try {
				ServerStartThread t = new ServerStartThread();
				t.start();
			}
			catch (IllegalThreadStateException ex) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Exception starting http service start thread", new Object[0]);
			}
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		startProxy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startProxy();
		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// startProxy again.
		return START_STICKY;
	}
	
	/**
	 * Shared by every ServerStartThread instance so only one of them binds at a time.
	 */
	public final Object lock = new Object();
	public final ProxyService.ProxyServiceStub binder = new ProxyService.ProxyServiceStub() {
		
		// Returns null if the server is still unbound after polling up to 50 times at 100 ms,
		// about five seconds; an interrupt is swallowed and still counts as one retry.
		@Override public String getProxyUrl() throws RemoteException {
			if(localServer == null || localAddress == null || localPort <= 0) {
				int retry = 0;
				while((localServer == null || localAddress == null || localPort <= 0) && retry < 50) {
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "WAITING FOR SERVICE THREAD TO START", new Object[0]);
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						
					}
					retry++;
				}
			}
			if(localAddress != null && localPort > 0) {
				return "http://"+localAddress.getHostAddress()+":"+localPort+"/";
			}
			return null;
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not invoked for later binds.
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Entering the onCreate method", new Object[0]);
		}
		// Ensures the shared utility context exists before the DI component is fetched.
		if (CommonUtil.appContext == null)
			CommonUtil.appContext = getApplicationContext();
		AppComponent diComponent = ((AppComponent)CommonUtil.getDiComponent());
		// The start thread later overwrites this with the application context.
		context = diComponent.contextProvider.get();
		localConfig = (ProxyConfig) diComponent.proxyConfig();
		publicConfig = (ProxyConfig) diComponent.proxyConfig();

	}

	@Override
	public void onDestroy() {
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Entering the onDestroy method", new Object[0]);
		}
	
		// Close failures are ignored so that shutdown always reaches super.onDestroy.
		if (localServer != null) {
			try {
				localServer.close();
			} catch (IOException e) {
				// ok
			}
		}
		if (publicServer != null) {
			try {
				publicServer.close();
			} catch (IOException e) {
				// ok
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) {
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "onRebind", new Object[0]);
		}
		super.onRebind(intent);
	}

	
	@Override
	public void onLowMemory()
	{
		CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Service: OnLowMemory()", new Object[0]);
		super.onLowMemory();
	}

}
