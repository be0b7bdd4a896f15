package com.galbenex.frame.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioGroup;

import com.galbenex.finance.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * The launcher screen: a bottom bar that shows the news tabs or the platform page. It implements
 * CordovaInterface as the host of the fragments' CordovaWebViews.
 */
public class MainActivity extends FragmentActivity implements CordovaInterface, RadioGroup.OnCheckedChangeListener {
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_btm_navi);
		RadioGroup navigate = (RadioGroup) findViewById(R.id.main_navigate);
		navigate.setOnCheckedChangeListener(this);
		onCheckedChanged(navigate, navigate.getCheckedRadioButtonId());
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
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
}
