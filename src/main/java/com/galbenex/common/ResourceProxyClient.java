/*
 * Every request from a web view set up by attach goes first to ResourceProxy's singleton. A
 * non-null response is used as it is, and a null one sends the request through
 * IceCreamCordovaWebViewClient's own handling. attach builds the view with this client and the
 * process-wide Cordova configuration, so every page ends up with the same plugins, whitelists and
 * preferences.
 */
package com.galbenex.common;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.IceCreamCordovaWebViewClient;

/**
 * Answers a web view's requests under Config.HTTP_PREFIX from ResourceProxy's local copy, and
 * leaves the others to Cordova.
 */
public class ResourceProxyClient extends IceCreamCordovaWebViewClient {
	public ResourceProxyClient(CordovaInterface cordova, CordovaWebView view) {
		super(cordova, view);
	}

	/**
	 * Initialises the web view with this client, as CordovaWebView would do with its own client on
	 * its first load.
	 */
	public static void attach(CordovaInterface cordova, CordovaWebView view, CordovaChromeClient chromeClient) {
		// Config is static, so the first attach in the process reads the activity's configuration
		// and later attaches reuse it.
		if (!org.apache.cordova.Config.isInitialized()) {
			org.apache.cordova.Config.init(cordova.getActivity());
		}
		view.init(cordova, new ResourceProxyClient(cordova, view), chromeClient,
				org.apache.cordova.Config.getPluginEntries(), org.apache.cordova.Config.getWhitelist(),
				org.apache.cordova.Config.getExternalWhitelist(), org.apache.cordova.Config.getPreferences());
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse response = ResourceProxy.getSingleton().getResource(url);
		// A null from the proxy means it has no local copy for this URL, so the request reaches
		// Cordova unchanged.
		return response != null ? response : super.shouldInterceptRequest(view, url);
	}
}
