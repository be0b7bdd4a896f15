/*
 * Runs MainActivity against a NewsServer that serves news_list.html and platform_list.html. It
 * checks bottom-bar switching, the news radio buttons and pager following each other, pages
 * loading when the server answers, and the retry panel and toast when it does not. AsyncTasks run
 * inline and every start or tap drains the main looper, so each assertion sees the probe's result.
 */
package com.galbenex.frame.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galbenex.NewsServer;
import com.galbenex.finance.R;
import com.galbenex.frame.navi.NewsListFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String PLATFORM_URL = "http://news.example/fin_news/platform_list.html?klg_from=app";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private NewsServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File news = folder.newFolder("fin_news");
		Files.write(new File(news, "news_list.html").toPath(), "<p>news</p>".getBytes());
		Files.write(new File(news, "platform_list.html").toPath(), "<p>platforms</p>".getBytes());
		server = new NewsServer(folder.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NewsListFragment newsPage(int position) {
		// Pages live in NewsFragment's child fragment manager, where FragmentPagerAdapter tags
		// each one with android:switcher:, the pager id and the position; that tag is how a page
		// off screen is found.
		NewsFragment tabs = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return (NewsListFragment) tabs.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.navi_view_pager + ":" + position);
	}

	private PlatformFragment platform() {
		return (PlatformFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void bottomBarSwitchesBetweenNewsAndPlatform() {
		start();
		assertTrue(((RadioButton) activity.findViewById(R.id.navi_item_news)).isChecked());
		assertTrue(activity.findViewById(R.id.navi_switcher).isShown());
		tap(R.id.navi_item_platform);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlatformFragment);
		// Replacing content_frame removes the news tabs, so their switcher is gone from the
		// hierarchy.
		assertNull(activity.findViewById(R.id.navi_switcher));
		tap(R.id.navi_item_news);
		assertTrue(activity.findViewById(R.id.navi_switcher).isShown());
	}

	@Test
	public void radioButtonsAndPagerFollowEachOther() {
		start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.navi_view_pager);
		// The navi_switcher_item_vp button selects page 2, and moving the pager to page 1 must
		// check navi_switcher_item_lv in turn.
		tap(R.id.navi_switcher_item_vp);
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		assertEquals(R.id.navi_switcher_item_lv, ((RadioGroup) activity.findViewById(R.id.navi_switcher)).getCheckedRadioButtonId());
	}

	@Test
	public void pagesLoadWhenTheServerAnswers() {
		start();
		NewsListFragment page = newsPage(1);
		// Position 1 holds the second tag; the pager also creates the neighbour of the current
		// page, so that page's probe has already run.
		assertEquals("http://news.example/fin_news/news_list.html?klg_from=app&tags=观点",
				shadowOf(page.cordovaWebView).getLastLoadedUrl());
		assertEquals(View.GONE, page.ll_shopping_loading.getVisibility());
		tap(R.id.navi_item_platform);
		assertEquals(PLATFORM_URL, shadowOf(platform().cordovaWebView).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_shopping_loading).getVisibility());
	}

	@Test
	public void retryPanelShowsWhileTheServerIsDownAndATapRetries() throws Exception {
		// Closing the server before start makes every probe fail; the new server started later
		// lets the tap's probe succeed and load the platform page.
		server.close();
		start();
		assertEquals(View.VISIBLE, newsPage(0).ll_shopping_loading.getVisibility());
		assertEquals(View.GONE, newsPage(0).cordovaWebView.getVisibility());
		tap(R.id.navi_item_platform);
		View panel = activity.findViewById(R.id.ll_shopping_loading);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, platform().cordovaWebView.getVisibility());
		assertTrue(ShadowToast.showedToast("网络可能有点问题...."));
		server = new NewsServer(folder.getRoot());
		tap(R.id.ll_shopping_loading);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(PLATFORM_URL, shadowOf(platform().cordovaWebView).getLastLoadedUrl());
	}

	@Test
	public void aProbeThatFailsAfterTheUserLeftThePageStillWarns() throws Exception {
		server.close();
		start();
		// Probes are collected instead of run, so the platform page's probe finishes only after
		// that page has been replaced by the news tabs.
		List<Runnable> probes = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(probes::add);
		tap(R.id.navi_item_platform);
		tap(R.id.navi_item_news);
		ShadowToast.reset();
		probes.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// Every failed probe must still show its toast, including the one whose page is already
		// gone.
		assertEquals(probes.size(), ShadowToast.shownToastCount());
	}
}
