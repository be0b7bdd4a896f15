/*
 * Shows a fixed platform list page in a Cordova web view inside a fragment, with a loading panel
 * that doubles as a retry button. onCreateView inflates the layout and initView binds the web view
 * to the host activity as its CordovaInterface, then starts a ReFrushTask. That task probes a
 * fixed URL off the UI thread and either loads the page or shows the retry panel with a toast. The
 * web view is released in onDestroyView.
 */
package com.galbenex.frame.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galbenex.common.ResourceProxyClient;
import com.galbenex.finance.R;
import com.galbenex.frame.base.BaseFragment;
import com.galbenex.frame.utils.URLAvailability;
import com.galbenex.frame.widget.VerticalScrollTextView;
import com.umeng.analytics.MobclickAgent;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class PlatformFragment extends BaseFragment implements View.OnClickListener {
	private View view;

	public CordovaWebView cordovaWebView;
	public LinearLayout ll_shopping_loading;
	public VerticalScrollTextView scrollText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.main_frg_platform, container, false);
		// Automatic activity duration tracking is off, so onResume and onPause record page time by
		// hand.
		MobclickAgent.setDebugMode(true);  
		MobclickAgent.openActivityDurationTrack(false);
		// initView looks up children of view, so it runs only after view is inflated.
		initView();
		return view;
	
	}
	
	public void initView() {
		ll_shopping_loading = (LinearLayout) view.findViewById(R.id.ll_shopping_loading);
		ll_shopping_loading.setOnClickListener(this);
		cordovaWebView = (CordovaWebView) view.findViewById(R.id.webview);
		// 加载网页
		CordovaInterface cordovaInterface = (CordovaInterface) getActivity();
		CordovaChromeClient cordovaChromeClient = new CordovaChromeClient(cordovaInterface, cordovaWebView);
		cordovaWebView.setWebChromeClient(cordovaChromeClient);
		ResourceProxyClient.attach(cordovaInterface, cordovaWebView, cordovaChromeClient);
		ReFrushTask task = new ReFrushTask();
		// The first check starts as soon as the view is built; every retry makes a new task
		// because an AsyncTask runs only once.
		task.execute(0);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_shopping_loading:
			// Tapping the retry panel repeats the check and, on success, the load.
			ReFrushTask task = new ReFrushTask();
			task.execute(0);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Platform"); // 手动统计页面
		MobclickAgent.onResume(getActivity()); // 友盟统计
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Platform");
		// 手动统计页面
		MobclickAgent.onPause(getActivity());
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The web view is torn down with this fragment's view, since the next onCreateView builds
		// a new one.
		cordovaWebView.handleDestroy();
	}
	
	class ReFrushTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			// The result of this probe, not of the page loaded later, decides which view is shown.
			return URLAvailability.isConnect("http://news.example/fin_news/news_list.html?klg_from=app&tags=焦点");
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				cordovaWebView.loadUrl("http://news.example/fin_news/platform_list.html?klg_from=app");
				cordovaWebView.setVisibility(View.VISIBLE);
				ll_shopping_loading.setVisibility(View.GONE);
			} else {
				cordovaWebView.setVisibility(View.GONE);
				ll_shopping_loading.setVisibility(View.VISIBLE);
				// Uses the inflated layout's context for the toast.
				Toast.makeText(view.getContext(), "网络可能有点问题....", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
