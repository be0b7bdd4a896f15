/*
 * Checks that URLAvailability.isConnect is true only for an existing file served by a NewsServer
 * rooted at a temporary folder, and false for a missing file or a closed server.
 */
package com.galbenex.frame.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenex.NewsServer;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class URLAvailabilityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onlyAnAnswerOf200IsAConnection() throws Exception {
		Files.write(folder.newFolder("fin_news").toPath().resolve("news_list.html"), "<p>news</p>".getBytes());
		NewsServer server = new NewsServer(folder.getRoot());
		// Query parameters, including non-ASCII ones, still reach the existing file.
		assertTrue(URLAvailability.isConnect("http://news.example/fin_news/news_list.html?klg_from=app&tags=焦点"));
		assertFalse(URLAvailability.isConnect("http://news.example/fin_news/missing.html"));
		server.close();
		assertFalse(URLAvailability.isConnect("http://news.example/fin_news/news_list.html"));
	}
}
