/*
 * onCreateView builds this tag's list URL, wires the web view to a Cordova chrome client and
 * ResourceProxyClient, and starts ReFrushTask. The task probes the URL off the main thread. Back
 * on the main thread, it either loads the page or hides the web view behind the retry panel and
 * shows a toast. A tap on the panel runs a new probe, and onDestroyView releases the web view.
 */
package com.galbenex.frame.navi;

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

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * The news list of one tag, given by the "tag" argument, in a CordovaWebView with a tap-to-retry
 * panel while it can't be reached.
 */
public class NewsListFragment extends BaseFragment implements View.OnClickListener {
	private View view;
	public CordovaWebView cordovaWebView;
	public LinearLayout ll_shopping_loading;
	private String url;

	/**
	 * The tag travels in the arguments Bundle, which survives the system recreating the fragment,
	 * unlike constructor parameters.
	 */
	public static NewsListFragment newInstance(String tag) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putString("tag", tag);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The tag is appended as given, without URL encoding, as the expected URL in
		// MainActivityTest shows.
		url = "http://news.example/fin_news/news_list.html?klg_from=app&tags=" + getArguments().getString("tag");
		view = inflater.inflate(R.layout.main_frg_platform, container, false);
		initView();
		return view;
	}

	public void initView() {
		ll_shopping_loading = (LinearLayout) view.findViewById(R.id.ll_shopping_loading);
		ll_shopping_loading.setOnClickListener(this);
		cordovaWebView = (CordovaWebView) view.findViewById(R.id.webview);
		// The cast means the fragment can only live in an activity that implements
		// CordovaInterface, as MainActivity does.
		CordovaInterface cordovaInterface = (CordovaInterface) getActivity();
		CordovaChromeClient cordovaChromeClient = new CordovaChromeClient(cordovaInterface, cordovaWebView);
		cordovaWebView.setWebChromeClient(cordovaChromeClient);
		ResourceProxyClient.attach(cordovaInterface, cordovaWebView, cordovaChromeClient);
		new ReFrushTask().execute(0);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_shopping_loading) {
			new ReFrushTask().execute(0);
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the web view's Cordova resources along with the view; a page that is shown
		// again gets a fresh web view from onCreateView.
		cordovaWebView.handleDestroy();
	}

	class ReFrushTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			return URLAvailability.isConnect(url);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				cordovaWebView.loadUrl(url);
				cordovaWebView.setVisibility(View.VISIBLE);
				ll_shopping_loading.setVisibility(View.GONE);
			} else {
				cordovaWebView.setVisibility(View.GONE);
				ll_shopping_loading.setVisibility(View.VISIBLE);
				Toast.makeText(view.getContext(), "网络可能有点问题....", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
