/*
 * Lets page script open WebActivity through a Cordova plugin call: execute reads the JSON
 * arguments, and both open paths build the shared intent field through open, add any share extras,
 * then start it from the Cordova activity. The isShare field keeps the flag from the last open
 * call and is passed on as an extra.
 */
package com.galbenex.weathermeida.plugins;

import android.content.Intent;

import com.galbenex.frame.activity.WebActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ActivityPlugin extends CordovaPlugin {

	private boolean isShare;
	public static String OPEN = "open";
	Intent intent = new Intent();

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Only the "open" action is handled; returning false tells Cordova the action is unknown.
		if (OPEN.equals(action)) {
			isShare = args.getBoolean(0);
			// With sharing, args holds seven entries (flag, model, base URL, title, content, image
			// URL, share URL); without sharing, it holds four; a missing or mistyped entry makes
			// the getter throw JSONException.
			if (isShare) {
				openWithShare(args.getInt(1), args.getString(2),args.getString(3), args.getString(4),
						args.getString(5), args.getString(6), callbackContext);
			} else {
				openWithoutShare(args.getInt(1), args.getString(2),args.getString(3),
						callbackContext);
			}
			return true;
		}
		return false;
	}

	private void openWithShare(int model, String baseurl,String title, String content, String imgUrl,
			String shareUrl,
			CallbackContext callbackContext) {
		// open must run first, since it may replace the intent that the following extras are added
		// to.
		open(baseurl, isShare, title, model);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("imgUrl", imgUrl);
		intent.putExtra("shareUrl", shareUrl);
		cordova.getActivity().startActivity(intent);
	}

	private void openWithoutShare(int model, String baseurl,String title,
			CallbackContext callbackContext) {
		open(baseurl, isShare, title, model);
		cordova.getActivity().startActivity(intent);
	}

	// Builds the intent for the web page; other model values keep the previous intent
	public void open(String baseurl, boolean isShare, String title, int model) {
		if (model == 0) {
			intent = new Intent(cordova.getActivity(), WebActivity.class);
		} else if(model==1){
			intent = new Intent(cordova.getActivity(), WebActivity.class);
		}
		// These keys are set on whichever intent is current, overwriting values left by an earlier
		// call.
		intent.putExtra("baseurl", baseurl);
		intent.putExtra("isShare", isShare);
		intent.putExtra("title", title);
	}

}
