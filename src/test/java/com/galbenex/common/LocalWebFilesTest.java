/*
 * Checks the local web-file pipeline against a NewsServer: installing the bundled files, hot
 * updates driven by the server's config.json, resuming and failed downloads, and ResourceProxy
 * refusing URLs outside the prefix or the static dir. Each test gets a fresh server folder and a
 * reset ResourceProxy. Some tests start MainActivity with AsyncTasks run inline, while the
 * lower-level ones call UpdateManager.updateFiles directly after setActivity.
 */
package com.galbenex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galbenex.NewsServer;
import com.galbenex.finance.R;
import com.galbenex.frame.main.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LocalWebFilesTest {
	private static final String HOST = "http://news.example/fin_news/";
	private static final String BUNDLED_CSS = "src/main/assets/www/news.css";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private NewsServer server;
	private File files, staticDir, updateDir;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		folder.newFolder("fin_news");
		server = new NewsServer(folder.getRoot());
		files = RuntimeEnvironment.getApplication().getFilesDir();
		staticDir = new File(files, "jrwd/static");
		updateDir = new File(files, "jrwd/update");
		// the proxy is one per process; each test has its own files dir
		Field proxy = ResourceProxy.class.getDeclaredField("proxy");
		proxy.setAccessible(true);
		// Nulling the static field makes the next getSingleton build a new proxy, and clearing map
		// drops whatever an earlier test left in it.
		proxy.set(null, null);
		ResourceProxy.map.clear();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private MainActivity start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Drains the main looper so fragment transactions and the tasks' posted results finish
		// before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void write(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text, "UTF-8");
	}

	private void serve(String path, String text) throws Exception {
		write(new File(folder.getRoot(), "fin_news/" + path), text);
	}

	private String read(File file) throws Exception {
		return FileUtils.readFileToString(file, "UTF-8");
	}

	@Test
	public void bundleIsInstalledOnFirstStartAndWhenNewerAndKeptOtherwise() throws Exception {
		start();
		// No config is installed on the first start, so the bundled CSS must be copied unchanged.
		assertEquals(read(new File(BUNDLED_CSS)), read(new File(staticDir, "news.css")));
		assertEquals(20260801, UpdateManager.getConfigTimestamp(read(new File(staticDir, "config.json"))));

		// A local edit plus a server config whose timestamp equals the installed one: the second
		// start must fetch config.json but neither copy the bundle nor download news.css.
		write(new File(staticDir, "news.css"), "kept");
		serve("config.json", "{\"timestamp\":20260801,\"fileList\":{\"news.css\":20260802}}");
		serve("news.css", "not newer");
		server.requests.clear();
		start();
		assertEquals("kept", read(new File(staticDir, "news.css")));
		assertTrue(server.requests.contains(HOST + "config.json"));
		assertFalse(server.requests.contains(HOST + "news.css"));

		// Lowering the installed timestamp to 1 makes the bundle newer, so the next start copies
		// the bundled CSS over the edit.
		write(new File(staticDir, "config.json"), "{\"timestamp\":1,\"fileList\":{\"news.css\":1}}");
		start();
		assertEquals(read(new File(BUNDLED_CSS)), read(new File(staticDir, "news.css")));
	}

	@Test
	public void startWithANewerServerInstallsTheUpdateAndTheWebViewsServeIt() throws Exception {
		serve("config.json", "{\"timestamp\":20261201,\"fileList\":{\"news.css\":20261201,\"news.js\":20261201}}");
		serve("news.css", "h1 { color: red; }");
		serve("news.js", "var updated = true;");
		MainActivity activity = start();
		assertEquals("h1 { color: red; }", read(new File(staticDir, "news.css")));
		assertEquals("var updated = true;", read(new File(staticDir, "news.js")));
		assertFalse(updateDir.exists());

		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// Calls the installed client directly with a query string; the local file must still be
		// found and be answered as text/javascript.
		WebResourceResponse response = shadowOf(webView).getWebViewClient()
				.shouldInterceptRequest(webView, HOST + "news.js?v=1");
		assertEquals("var updated = true;", IOUtils.toString(response.getData(), "UTF-8"));
		assertEquals("text/javascript", response.getMimeType());
	}

	@Test
	public void updateResumesRefetchesFailedCopiesAndSkipsPathsOutside() throws Exception {
		// Recreates a half-finished earlier run. The update dir holds the server config, its .temp
		// marker and an a.css that was already downloaded. failCopy.txt lists c.css as a file
		// whose copy failed. The server config also names a path that climbs out of the files dir.
		UpdateManager.setActivity(RuntimeEnvironment.getApplication());
		write(new File(staticDir, "config.json"), "{\"timestamp\":1,\"fileList\":{\"a.css\":1}}");
		write(new File(staticDir, "failCopy.txt"), "c.css\n");
		String server = "{\"timestamp\":2,\"fileList\":{\"a.css\":2,\"b.css\":2,\"../../x.css\":2}}";
		write(new File(updateDir, "config.json"), server);
		write(new File(updateDir, "config.json.temp"), server);
		write(new File(updateDir, "a.css"), "a from the first run");
		serve("a.css", "a");
		serve("b.css", "b");
		serve("c.css", "c");
		UpdateManager.updateFiles(HOST);
		// Only b.css and c.css may be requested: a.css was already downloaded and the climbing
		// path must never be fetched.
		assertEquals(new HashSet<String>(Arrays.asList(HOST + "b.css", HOST + "c.css")), new HashSet<String>(this.server.requests));
		assertEquals("a from the first run", read(new File(staticDir, "a.css")));
		assertEquals("b", read(new File(staticDir, "b.css")));
		assertEquals("c", read(new File(staticDir, "c.css")));
		assertEquals(server, read(new File(staticDir, "config.json")));
		assertFalse(new File(staticDir, "failCopy.txt").exists());
		assertFalse(new File(files, "x.css").exists());
		assertFalse(updateDir.exists());
	}

	@Test
	public void aFailedDownloadInstallsNothingAndIsFetchedAgainOnTheNextTry() throws Exception {
		UpdateManager.setActivity(RuntimeEnvironment.getApplication());
		String installed = "{\"timestamp\":1,\"fileList\":{\"a.css\":1}}";
		write(new File(staticDir, "config.json"), installed);
		write(new File(staticDir, "a.css"), "a1");
		write(new File(updateDir, "config.json"), "{\"timestamp\":2,\"fileList\":{\"a.css\":2}}");
		serve("a.css", "a2 from the server");
		// The server breaks off a.css halfway, so the run fails, the .temp marker stays and
		// neither the file nor the config is installed.
		server.cut = "/fin_news/a.css";
		UpdateManager.updateFiles(HOST);
		assertTrue(new File(updateDir, "config.json.temp").exists());
		assertEquals("a1", read(new File(staticDir, "a.css")));
		assertEquals(installed, read(new File(staticDir, "config.json")));
		server.cut = null;
		// With the cut cleared, a second run fetches a.css again and completes the install.
		UpdateManager.updateFiles(HOST);
		assertEquals("a2 from the server", read(new File(staticDir, "a.css")));
	}

	@Test
	public void resourceProxyAnswersNothingOutsideThePrefixOrTheStaticDir() throws Exception {
		start();
		write(new File(files, "secret.txt"), "secret");
		ResourceProxy proxy = ResourceProxy.getSingleton();
		// A different host with the same path, a path that climbs out of the static dir, and a
		// file that does not exist must all give null, so ResourceProxyClient passes them to
		// Cordova.
		assertNull(proxy.getResource("http://elsewhere.example/fin_news/news.css"));
		assertNull(proxy.getResource(HOST + "../../secret.txt"));
		assertNull(proxy.getResource(HOST + "missing.css"));
	}
}
