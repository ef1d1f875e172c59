/*
 * Tests UrlFileCache against a stub HTTP server: a first download and later cache hits, expiry at
 * start-up and with a zero lifetime, resuming partial files with Range headers, and errors.
 * fetch() and await() drive each call to its callback by idling the main Looper, where every
 * callback is expected. The stub's request log shows whether the network was used.
 */
package com.galrenex.leto.game.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UrlFileCacheTest {

	private StubServer server;
	private UrlFileCache cache;
	/**
	 * Filled by setUp with i * 7 wrapped to a byte, so a wrong offset in a resumed file changes
	 * the bytes.
	 */
	private final byte[] content = new byte[5000];

	/** Records the callbacks, which arrive on the main thread. */
	private static class Recorder implements DownloadCallback {
		boolean started;
		List<Integer> progress = new ArrayList<Integer>();
		File file;
		String error;
		boolean done;
		Thread thread;

		public void onStart(String url) {
			started = true;
		}

		public void onProgress(String url, int percent) {
			progress.add(percent);
		}

		public void onComplete(String url, File localFile) {
			file = localFile;
			done = true;
			thread = Thread.currentThread();
		}

		public void onError(String url, String err) {
			error = err;
			done = true;
		}
	}

	/**
	 * Static so the expiry set-up in setUp runs once, before the sandbox's first getInstance, and
	 * not again in later tests.
	 */
	private static File expiredBeforeStart;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		if (expiredBeforeStart == null) {
			// The sandbox's first getInstance cleans expired downloads: leave one there for it.
			File dir = new File(StorageUtil.getLetoDir(RuntimeEnvironment.getApplication()), "url_file_cache");
			dir.mkdirs();
			expiredBeforeStart = new File(dir, "old");
			Files.write(expiredBeforeStart.toPath(), content);
			// A meta whose times make the file long expired, so the getInstance below deletes it,
			// as the next assert checks.
			Files.write(new File(dir, "old_meta").toPath(), "{\"complete-time\":1,\"expire\":1000}".getBytes("utf-8"));
			UrlFileCache.getInstance(RuntimeEnvironment.getApplication());
			assertFalse(expiredBeforeStart.exists());
		}
		cache = UrlFileCache.getInstance(RuntimeEnvironment.getApplication());
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 7);
	}

	private Recorder fetch(String url, long expire) throws InterruptedException {
		Recorder recorder = new Recorder();
		cache.fetch(url, expire, recorder);
		return await(recorder, url);
	}

	private Recorder await(Recorder recorder, String url) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!recorder.done && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no callback for " + url, recorder.done);
		return recorder;
	}

	@Test
	public void downloadsThenServesFromCacheUntilExpired() throws Exception {
		String path = "/games/full.bin";
		String url = server.address() + path;
		server.putFile(path, content);
		Recorder first = new Recorder();
		UrlFileCache.getInstance(RuntimeEnvironment.getApplication()).get(url, first);
		await(first, url);
		assertNull(first.error);
		assertTrue(first.started);
		assertEquals(Integer.valueOf(100), first.progress.get(first.progress.size() - 1));
		assertEquals(Looper.getMainLooper().getThread(), first.thread);
		assertArrayEquals(content, Files.readAllBytes(first.file.toPath()));
		assertTrue(cache.isCached(url));

		int requests = server.requests(path).size();
		// Within the 60000 lifetime the same file comes back, with no onStart and no new request.
		Recorder second = fetch(url, 60000);
		assertEquals(first.file, second.file);
		assertFalse(second.started);
		assertEquals(requests, server.requests(path).size());

		String expiring = server.address() + "/games/expiring.bin";
		server.putFile("/games/expiring.bin", content);
		// A zero lifetime still delivers the file, but it is neither cached nor left on disk
		// afterward.
		assertNotNull(fetch(expiring, 0).file);
		assertFalse(cache.isCached(expiring));
		assertFalse(cache.getCacheFile(expiring).exists());
	}

	@Test
	public void resumesAPartialFileWithRangeAndRestartsWhenRangeIsIgnored() throws Exception {
		// server ignores Range, server sends no length, length stored from an earlier size (0: none), partial bytes, Range sent
		Object[][] cases = {
				{false, false, 0, 2000, "bytes=2000-4999"},
				{true, false, 0, 2000, "bytes=2000-4999"},
				{false, true, 0, 2000, "bytes=2000-"},
				{true, true, 0, 2000, "bytes=2000-"},
				{false, false, 8000, 2000, "bytes=2000-7999"},
				{false, false, 8000, 6000, "bytes=6000-7999"}};
		for (Object[] c : cases) {
			// Each case gets its own path and cache file; for the first row the path is
			// /games/partial-falsefalse02000bytes20004999.bin.
			String path = "/games/partial-" + Arrays.toString(c).replaceAll("[^0-9a-z]", "") + ".bin";
			String url = server.address() + path;
			server.putFile(path, content);
			server.setIgnoreRange((Boolean) c[0]);
			server.setWithoutLength((Boolean) c[1]);
			if ((Integer) c[2] > 0)
				Files.write(new File(cache.getCacheFile(url) + "_meta").toPath(), ("{\"content-length\":" + c[2] + "}").getBytes("utf-8"));
			Files.write(cache.getCacheFile(url).toPath(), Arrays.copyOf(content, (Integer) c[3]));
			Recorder recorder = fetch(url, 60000);
			server.setIgnoreRange(false);
			server.setWithoutLength(false);
			assertNull(Arrays.toString(c), recorder.error);
			// With a stored length the first request carries the Range: row five asks
			// bytes=2000-7999 from the stored 8000, though the file has 5000. Without a stored
			// length the Range is on the second request. It is bounded by the server's length, or
			// open-ended when the server sends none.
			assertEquals(c[4], server.requests(path).get((Integer) c[2] > 0 ? 0 : 1).range);
			// Whether the Range was honoured or ignored, the final file must equal the whole
			// content.
			assertArrayEquals(Arrays.toString(c), content, Files.readAllBytes(recorder.file.toPath()));
			assertTrue(cache.isCached(url));
		}
	}

	@Test
	public void reportsErrorForServerErrorAndBadUrl() throws Exception {
		assertNotNull(fetch(server.address() + "/games/missing.bin", 60000).error);
		// A URL without a scheme must end in onError rather than throw, and deliver no file.
		Recorder bad = fetch("no-scheme/file.bin", 60000);
		assertNotNull(bad.error);
		assertNull(bad.file);
	}
}
