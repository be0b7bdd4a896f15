/*
 * The launcher activity sets the shared HTTP prefix, hands itself to UpdateManager and
 * ResourceProxy, runs the local file copies, and then starts HotUpdateTask against that prefix. It
 * then inflates the bottom bar, whose checked button chooses the fragment placed in content_frame.
 * It is also the CordovaInterface that the fragments cast their host to: it returns itself as the
 * activity and supplies a cached thread pool, and its other interface methods do nothing.
 */
package com.galbenex.frame.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioGroup;

import com.galbenex.common.Config;
import com.galbenex.common.ResourceProxy;
import com.galbenex.common.UpdateManager;
import com.galbenex.finance.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * The launcher screen: a bottom bar that shows the news tabs or the platform page. It implements
 * CordovaInterface as the host of the fragments' CordovaWebViews.
 */
public class MainActivity extends FragmentActivity implements CordovaInterface, RadioGroup.OnCheckedChangeListener {
	/**
	 * Returned by getThreadPool for Cordova plugins; a cached pool creates threads on demand and
	 * reuses idle ones.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything reads it, because HotUpdateTask receives it as its host and
		// ResourceProxyClient routes requests under it.
		Config.HTTP_PREFIX = "http://news.example/fin_news/";
		UpdateManager.setActivity(this);
		// finishes an install that an earlier run downloaded but did not copy
		UpdateManager.copyFiles();
		UpdateManager.copyAssetsFiles();
		ResourceProxy.setActivity(this);
		// The download runs off the main thread, so the layout below is set up without waiting for
		// it.
		new HotUpdateTask().execute(Config.HTTP_PREFIX);
		setContentView(R.layout.activity_btm_navi);
		RadioGroup navigate = (RadioGroup) findViewById(R.id.main_navigate);
		navigate.setOnCheckedChangeListener(this);
		// Setting a listener does not fire it for the button already checked in the layout, so the
		// first fragment is shown by calling the listener directly.
		onCheckedChanged(navigate, navigate.getCheckedRadioButtonId());
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Every change builds a new fragment and replace destroys the old one, so switching
		// reloads the page; any id other than the platform button shows the news tabs.
		Fragment fragment = checkedId == R.id.navi_item_platform ? new PlatformFragment() : new NewsFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
	}
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
	}
	@Override
	public Activity getActivity() {
		return this;
	}
	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}
	@Override
	public ExecutorService getThreadPool() {
		return this.threadPool;
	}

	/**
	 * Fetches the server's config.json and, when it is newer than the installed one, downloads and
	 * installs the files that changed.
	 */
	static class HotUpdateTask extends AsyncTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... hosts) {
			String serverConfig = UpdateManager.cacheDir + Config.UPDATE_DIR + Config.VERSION_FILE_NAME;
			String staticConfig = UpdateManager.cacheDir + Config.STATIC_DIR + Config.VERSION_FILE_NAME;
			try {
				// The server config is saved under the update dir first, and files are fetched
				// only when that save succeeds and the installed timestamp is strictly lower, as
				// UpdateManagerReadersTest pins down.
				if (UpdateManager.getServerFile(hosts[0] + Config.VERSION_FILE_NAME, serverConfig)
						&& UpdateManager.isNeedUpdate(FileUtils.readFileToString(new File(staticConfig), "UTF-8"),
								FileUtils.readFileToString(new File(serverConfig), "UTF-8"))) {
					UpdateManager.updateFiles(hosts[0]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
