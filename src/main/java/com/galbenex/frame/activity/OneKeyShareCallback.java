/*
 * Completion and cancel are logged at info level and failures at error level with the throwable's
 * stack trace, and every message names the platform.
 */
package com.galbenex.frame.activity;

import android.util.Log;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * Logs the outcome of a share started by WebActivity.
 */
public class OneKeyShareCallback implements OnekeyShare.Callback {
	private final String TAG = "OneKeyShareCallback";
	@Override
	public void onComplete(String platform) {
		Log.i(TAG, "share completed: " + platform);
	}
	@Override
	public void onError(String platform, Throwable t) {
		Log.e(TAG, "share failed: " + platform, t);
	}
	@Override
	public void onCancel(String platform) {
		Log.i(TAG, "share canceled: " + platform);
	}
}
