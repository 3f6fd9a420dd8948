/*
 * Gives each Observers.IEngineObserver method it overrides an empty body, so a subclass can
 * override only the engine events it handles and ignore the rest.
 */
package com.briridor.virtuososdk.client;

public class EngineObserver implements Observers.IEngineObserver {

	@Override
	public void onAssetChanged(IIdentifier asset, boolean finished) {
	}
	
	@Override
	public void onDownloadProgress(int value) {
	}
	
	@Override
	public void onAssetDeleted(IIdentifier asset) {
	}

	@Override
	public void onEngineStatusUpdate(int status) {
	}

	@Override
	public void onSettingsError(String error) {
	}
	
	@Override
	public void onManifestParseFailed(String url, String error) {
	}		

	@Override
	public void onEngineStarted() {
	}

	@Override
	public void onProxyPortUpdate(int port) {
	
	}
}
