/*
 * Pins down how UpdateManager reads config JSON: the fallback value for each kind of broken or
 * incomplete input, and that an update is due only when the server's timestamp is strictly greater
 * than the installed one.
 */
package com.galbenex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerReadersTest {
	private static final String CONFIG = "{\"timestamp\":20,\"updateLevel\":2,\"fileList\":{\"news.css\":5}}";

	@Test
	public void readsTimestampFileListAndLevel() throws Exception {
		assertEquals(20, UpdateManager.getConfigTimestamp(CONFIG));
		// Unparsable JSON gives timestamp 0 and an empty file list, while updateLevel separates a
		// missing key (-1) from broken JSON (-2).
		assertEquals(0, UpdateManager.getConfigTimestamp("not json"));
		JSONObject files = UpdateManager.getConfigFileList(CONFIG);
		assertEquals(1, files.length());
		assertEquals(5, files.getLong("news.css"));
		assertEquals(0, UpdateManager.getConfigFileList("{broken").length());
		assertEquals(2, UpdateManager.getConfigUpdateLevel(CONFIG));
		assertEquals(-1, UpdateManager.getConfigUpdateLevel("{\"timestamp\":20}"));
		assertEquals(-2, UpdateManager.getConfigUpdateLevel("{broken"));
	}

	@Test
	public void updatesOnlyWhenTheServerIsNewer() {
		assertTrue(UpdateManager.isNeedUpdate("{\"timestamp\":10}", CONFIG));
		assertFalse(UpdateManager.isNeedUpdate(CONFIG, CONFIG));
		assertFalse(UpdateManager.isNeedUpdate(CONFIG, "{\"timestamp\":10}"));
	}
}
