/*
 * Hosts a Cordova web view that shows one page named in the launching Intent, with a title, a back
 * button and an optional share button. onCreate reads the extras, initView looks up the views, and
 * initData wires the Chrome client and resource proxy before starting a ReFrushTask. That task
 * checks the URL off the UI thread, then either loads the page or shows the retry panel. The
 * activity is also its web view's CordovaInterface, supplying itself and a thread pool that lives
 * until onDestroy.
 */
package com.galbenex.frame.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.galbenex.common.ResourceProxyClient;
import com.galbenex.finance.R;
import com.galbenex.frame.utils.URLAvailability;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class WebActivity extends Activity implements CordovaInterface ,View.OnClickListener{
	private final String mPageName = "WebPage";
	public CordovaWebView cordovaWebView;
	public LinearLayout ll_shopping_loading;
	public TextView txt;
	private Button webview_back, webview_share;
	public Intent intent;
	/**
	 * These are all read from the Intent in onCreate, and an absent string extra comes back null,
	 * so baseurl may be null when the background check runs.
	 */
	public String baseurl = "", title = "", content = "", imgUrl = "", shareUrl = "";
	public boolean isShare = false;
	/**
	 * Given to Cordova through getThreadPool; shutdown in onDestroy lets queued work finish but
	 * refuses new tasks.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		// Config.init has to run before ReFrushTask calls Config.isUrlWhiteListed, so it comes
		// ahead of initData.
		Config.init(this);
		intent = getIntent();
		baseurl = intent.getStringExtra("baseurl");
		title = intent.getStringExtra("title");
		isShare = intent.getBooleanExtra("isShare", false);
		content = intent.getStringExtra("content");
		imgUrl = intent.getStringExtra("imgUrl");
		shareUrl = intent.getStringExtra("shareUrl");
		// initView must come first because initData uses every view it looks up.
		initView();
		initData();
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);
	}
	public void initView() {
		cordovaWebView = (CordovaWebView) findViewById(R.id.webview);
		txt = (TextView) findViewById(R.id.txt);
		webview_back = (Button) findViewById(R.id.webview_back);
		webview_share = (Button) findViewById(R.id.webview_share);
		ll_shopping_loading = (LinearLayout) findViewById(R.id.ll_shopping_loading);
		// The loading panel doubles as a retry button: a tap starts a new ReFrushTask.
		ll_shopping_loading.setOnClickListener(this);
	}
	public void initData() {
		// 加载网页
		txt.setText(title);
		CordovaChromeClient cordovaChromeClient = new CordovaChromeClient(this, cordovaWebView);
		cordovaWebView.setWebChromeClient(cordovaChromeClient);
		// Attaches the resource proxy after the Chrome client is installed, passing that same
		// client instance.
		ResourceProxyClient.attach(this, cordovaWebView, cordovaChromeClient);
		ReFrushTask task = new ReFrushTask();
		// The page is loaded only from the task's onPostExecute, so nothing shows until the
		// reachability check ends.
		task.execute(0);
		webview_back.setOnClickListener(this);
		webview_share.setOnClickListener(this);
		// The share button stays hidden unless the caller passed isShare=true, since the extra
		// defaults to false.
		if(!isShare){
			webview_share.setVisibility(View.GONE);
		}
	}
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// 必须重写，由于会触发cordovaInterface的方法
	}
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		// 必须重写，由于会触发cordovaInterface的方法
	}
	@Override
	public Activity getActivity() {
		// 必须重写，由于会触发cordovaInterface的方法
		return this;
	}
	@Override
	public Object onMessage(String id, Object data) {
		// 必须重写，由于会触发cordovaInterface的方法
		return null;
	}
	@Override
	public ExecutorService getThreadPool() {
		return this.threadPool;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.webview_share:
			// Opens the share editor rather than sharing silently, with no fixed platform.
			showShare(false, null, false);
			break;
		case R.id.webview_back:
			finish();
			break;
		case R.id.ll_shopping_loading:
			ReFrushTask task = new ReFrushTask();
			task.execute(0);
			break;
		default:
			break;
		}
	}
	/**
	 * Builds the share card from the Intent extras: content serves as title, comment and text, and
	 * shareUrl as title link, URL and site.
	 */
	public void showShare(boolean silent, String platform, boolean captureView) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitle(content);
		// 设置标题的网络链接
		oks.setTitleUrl(shareUrl);
		oks.setImageUrl(imgUrl);
		oks.setUrl(shareUrl);
		oks.setComment(content);
		oks.setSite(shareUrl);
		oks.setSiteUrl(shareUrl);
		oks.setVenueName("示例站点");
		oks.setText(content);
		oks.setVenueDescription("This is a beautiful place!");
		oks.setLatitude(23.056082f);
		oks.setLongitude(113.385711f);
		// 是否直接分享
		oks.setSilent(silent);
		// 指定分享平台，和slient一起使用可以直接分享到指定的平台
		if (platform != null) {
			// Together with silent=true, this sends directly to the named platform without the
			// chooser.
			oks.setPlatform(platform);
		}
		// 令编辑页面显示为Dialog模式
		oks.setDialogMode();
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();
		// 将快捷分享的操作结果将通过OneKeyShareCallback回调
		oks.setCallback(new OneKeyShareCallback());
		oks.show(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Page time is recorded by hand under mPageName because automatic activity duration
		// tracking was turned off in onCreate.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cordovaWebView.handleDestroy();
		threadPool.shutdown();
	}
	
	/**
	 * Checks reachability on a background thread and updates the UI on the main thread; each check
	 * needs a new instance because an AsyncTask runs only once.
	 */
	class ReFrushTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			// A null or non-whitelisted URL counts as a failed check, so it leads to the retry
			// panel and a toast instead of a load.
			if (baseurl == null || !Config.isUrlWhiteListed(baseurl)) {
				return false;
			}
			return URLAvailability.isConnect(baseurl);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				cordovaWebView.loadUrl(baseurl);
				cordovaWebView.setVisibility(View.VISIBLE);
				ll_shopping_loading.setVisibility(View.GONE);
			} else {
				cordovaWebView.setVisibility(View.GONE);
				ll_shopping_loading.setVisibility(View.VISIBLE);
				// getActivity is this class's own CordovaInterface method, so the toast uses the
				// activity as its context.
				Toast.makeText(getActivity(), "网络可能有点问题....", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
