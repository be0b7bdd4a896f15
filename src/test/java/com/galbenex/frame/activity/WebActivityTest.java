/*
 * Opens WebActivity with intents shaped like the ones ActivityPlugin starts and checks several
 * things. These are the title, the probed page load, the back and share buttons, and the retry
 * panel for unreachable, unlisted or missing URLs. The test also checks how ActivityPlugin turns a
 * JavaScript argument array into the extras of the intent it starts. A NewsServer serves
 * detail.html, and AsyncTasks run inline, so one looper drain completes each open.
 */
package com.galbenex.frame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galbenex.NewsServer;
import com.galbenex.finance.R;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	private static final String PAGE = "http://news.example/fin_news/detail.html";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private NewsServer server;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Files.write(new File(folder.newFolder("fin_news"), "detail.html").toPath(), "<p>detail</p>".getBytes());
		server = new NewsServer(folder.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private WebActivity open(Intent intent) {
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The extras WebActivity reads: baseurl is the page, isShare shows the share button, and
	 * content and shareUrl go into the share dialog's message.
	 */
	private Intent page(String baseurl, boolean isShare) {
		return new Intent().putExtra("baseurl", baseurl).putExtra("title", "要闻").putExtra("isShare", isShare)
				.putExtra("content", "今日要闻").putExtra("shareUrl", "http://news.example/s/1");
	}

	@Test
	public void showsTitleLoadsThePageAndBackCloses() {
		WebActivity activity = open(page(PAGE, false));
		assertEquals("要闻", ((TextView) activity.findViewById(R.id.txt)).getText().toString());
		// The probe reached the server, so the web view loaded exactly the baseurl extra and the
		// retry panel stayed gone.
		assertEquals(PAGE, shadowOf(activity.cordovaWebView).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_shopping_loading).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.webview_share).getVisibility());
		activity.findViewById(R.id.webview_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void retryLoadsIntoItsOwnPageWhenALaterOneIsOpen() throws Exception {
		// With the server down, both activities show their retry panels; after a restart, a tap on
		// the first one's panel must load into the first activity's web view, not the later one's.
		server.close();
		WebActivity first = open(page(PAGE, false));
		open(page(PAGE, false));
		server = new NewsServer(folder.getRoot());
		first.findViewById(R.id.ll_shopping_loading).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView own = (WebView) first.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, own.getVisibility());
		assertEquals(PAGE, shadowOf(own).getLastLoadedUrl());
	}

	@Test
	public void urlsOutsideTheWhitelistOrMissingShowTheRetryPanelWithoutARequest() {
		// The other host fails the whitelist and null gives no URL at all; both must show the
		// panel and toast without a probe, which leaves the server's request list empty.
		for (String url : new String[] { "http://elsewhere.example/fin_news/detail.html", null }) {
			WebActivity activity = open(page(url, false));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_shopping_loading).getVisibility());
			assertNull(shadowOf(activity.cordovaWebView).getLastLoadedUrl());
			assertTrue(ShadowToast.showedToast("网络可能有点问题...."));
		}
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void shareButtonOpensTheShareDialog() {
		WebActivity activity = open(page(PAGE, true));
		View share = activity.findViewById(R.id.webview_share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message.contains("今日要闻") && message.contains("http://news.example/s/1"));
	}

	/**
	 * Sends raw JSON arguments through the plugin manager, the path page JavaScript takes, and
	 * returns the intent the activity then started, or null if none was started.
	 */
	private Intent exec(String rawArgs) {
		WebActivity activity = open(page(PAGE, false));
		activity.cordovaWebView.pluginManager.exec("ActivityPlugin", "open", "ActivityPlugin1", rawArgs);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void activityPluginOpensWebActivityWithTheExtras() throws Exception {
		// The positions map to isShare, an int, baseurl, title, content, imgUrl and shareUrl.
		Intent intent = exec("[true, 0, \"" + PAGE + "\", \"要闻\", \"今日要闻\", \"http://news.example/i.png\", \"http://news.example/s/1\"]");
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isShare", false));
		assertEquals(PAGE, intent.getStringExtra("baseurl"));
		assertEquals("要闻", intent.getStringExtra("title"));
		assertEquals("今日要闻", intent.getStringExtra("content"));
		assertEquals("http://news.example/i.png", intent.getStringExtra("imgUrl"));
		assertEquals("http://news.example/s/1", intent.getStringExtra("shareUrl"));

		// a handled action answers true, so Cordova sends the page no invalid-action error
		WebActivity activity = open(page(PAGE, false));
		CordovaPlugin plugin = activity.cordovaWebView.pluginManager.getPlugin("ActivityPlugin");
		// With only the first four arguments the intent still starts and carries isShare false,
		// baseurl and title.
		assertTrue(plugin.execute("open", new JSONArray("[false, 1, \"" + PAGE + "\", \"要闻\"]"), null));
		intent = shadowOf(activity).getNextStartedActivity();
		assertFalse(intent.getBooleanExtra("isShare", true));
		assertEquals(PAGE, intent.getStringExtra("baseurl"));
		assertEquals("要闻", intent.getStringExtra("title"));
	}

	@Test
	public void activityPluginOpensNothingForAMissingArgument() {
		// Six of the seven arguments, without shareUrl: no activity may start.
		assertNull(exec("[true, 0, \"" + PAGE + "\", \"要闻\", \"今日要闻\", \"http://news.example/i.png\"]"));
	}
}
