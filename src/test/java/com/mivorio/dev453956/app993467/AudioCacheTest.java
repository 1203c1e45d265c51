/*
 * Drives AudioCacheService, obtained through Host, against a local HttpServer, and checks the
 * outcome through the broadcasts recorded in setUp, the files on disk and the shadow notification
 * manager. Each test calls the service, then uses Host.waitFor to deliver started intents and idle
 * loopers until a condition holds. setUp and tearDown both clear the static cache-map registry, so
 * a test never sees maps left by another. The slow handler and the cancel test share two latches:
 * the handler signals once its first megabyte is flushed, then blocks until the test or tearDown
 * releases it.
 */
package com.mivorio.dev453956.app993467;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app993467.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through the host, against a small HTTP server on localhost: audio under
 * /audio/, an HTML page, a slow download that waits until released, and 404 for anything else.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefix of every action name and extra key the cache and the downloader broadcast; received()
	 * puts it in front of the short names.
	 */
	private static final String NS = "com.mivorio.dev453956.app993467.";
	/**
	 * Filled in setUp with the pattern i * 31 (byte 1 is 31, byte 9 is 23 after wrapping), so
	 * assertArrayEquals can tell a shifted or truncated file from the served one.
	 */
	private static final byte[] AUDIO = new byte[100000];
	/**
	 * 3 << 20 is 3145728 bytes: the slow handler sends the first 1 MiB at once and the remaining 2
	 * MiB only after slowRelease.
	 */
	private static final int SLOW_SIZE = 3 << 20;

	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Counted down by sendSlowly once the first megabyte is flushed, so the test knows the
	 * download is running before it cancels.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Holds sendSlowly after its first megabyte; released by the cancel test, or by tearDown so
	 * that no handler thread is left waiting.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private Application app;
	private AudioCacheService cache;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) (i * 31);
		}
		// Port 0 makes the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A cached pool gives each exchange its own thread, so a slow download blocked on its
		// latch does not hold back the queued one.
		server.setExecutor(Executors.newCachedThreadPool());
		// A context matches every path under /audio/, so each episode URL gets the same AUDIO
		// bytes; paths without a context get 404.
		server.createContext("/audio/", exchange -> send(exchange, "audio/mpeg", AUDIO));
		server.createContext("/page.html", exchange -> send(exchange, "text/html", "<html></html>".getBytes()));
		server.createContext("/slow.mp3", this::sendSlowly);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		// Cleared before the service is created, so it starts without maps registered by an
		// earlier test.
		forgetCacheMaps();
		cache = Host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" }) {
			filter.addAction(NS + "FileDownloader.broadcast." + action);
		}
		for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) {
			filter.addAction(NS + "AudioCache.broadcast." + action);
		}
		// An intent passes a filter only if the filter lists every category the intent carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		forgetCacheMaps();
		// Released before stopping, so a slow handler still waiting ends at once instead of after
		// its ten-second timeout.
		slowRelease.countDown();
		server.stop(0);
	}

	/** The registry of cache maps is static: a new process, like a new test, starts without it. */
	private static void forgetCacheMaps() {
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap("Podcast37883_cache.dat", null);
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A fixed length becomes the Content-Length header, which gives the client the total for
		// its progress.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void sendSlowly(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// Announces the full 3 MiB although only 1 MiB follows at first, so the client keeps
		// reading.
		exchange.sendResponseHeaders(200, SLOW_SIZE);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(new byte[1 << 20]);
			out.flush();
			slowStarted.countDown();
			// Waits at most ten seconds; on timeout the rest is still written.
			slowRelease.await(10, TimeUnit.SECONDS);
			out.write(new byte[SLOW_SIZE - (1 << 20)]);
		} catch (IOException | InterruptedException e) {
			// the client stopped reading
		}
	}

	/**
	 * Keeps broadcast order, so get(0) is the first matching intent.
	 */
	private List<Intent> received(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ((NS + action).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private boolean notificationsGone() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty();
	}

	@Test
	public void downloadsPlaysAndDeletes() throws IOException {
		cache.switchCache("audio_cache.dat");
		String url = base + "/audio/episode1.mp3";

		// waitFor keeps delivering started intents, which hands the download to the downloader and
		// runs it.
		assertTrue(cache.download(url, false));
		Host.waitFor(() -> cache.isInCache(url));

		assertFalse(received("FileDownloader.broadcast.DOWNLOADING").isEmpty());
		assertFalse(received("FileDownloader.broadcast.PROGRESS").isEmpty());
		// Exactly one: a second DOWNLOADED would mean the file was fetched twice.
		assertEquals(1, received("FileDownloader.broadcast.DOWNLOADED").size());
		assertEquals(url, received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(NS + "extra.FROM_URI"));
		String path = cache.getFilePath(url);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// The list screens look the file up by its stored name.
		assertEquals(path, cache.getFilePath(cache.getCacheItem(url).fileName));
		assertTrue(notificationsGone());
		// A URL already in the cache is still accepted, and no notification is posted for it.
		assertTrue(cache.download(url, false));
		assertTrue(notificationsGone());

		String played = base + "/audio/episode2.mp3";
		PendingIntent play = PendingIntent.getActivity(app, 0, new Intent(app, HomeActivity.class), 0);
		// With autoplay, the pending intent is sent once the download ends; the two checks below
		// require exactly one started activity.
		assertTrue(cache.downloadWithAutoplay(played, false, true, play));
		Host.waitFor(() -> cache.isInCache(played));
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());

		assertTrue(cache.deleteCachedFile(url));
		// Deletion ends asynchronously, so the test waits for its broadcast before checking the
		// file.
		Host.waitFor(() -> !received("AudioCache.broadcast.DELETED").isEmpty());
		assertFalse(new File(path).exists());
		assertFalse(cache.isInCache(url));
		assertEquals(url, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(NS + "extra.FROM_URI"));
	}

	@Test
	public void htmlPageAndMissingFileEndInError() {
		cache.switchCache("audio_cache.dat");
		String page = base + "/page.html";
		String missing = base + "/missing.mp3";

		cache.download(page, false);
		cache.download(missing, false);
		// Both downloads run in the same cache; the wait ends only when both have reached ERROR.
		Host.waitFor(() -> cache.getEntry(page) == CacheState.ERROR && cache.getEntry(missing) == CacheState.ERROR);

		// The first error is the missing audio_cache.dat, which carries neither key nor message.
		List<Intent> errors = received("AudioCache.broadcast.ERROR");
		assertEquals(3, errors.size());
		assertEquals(page, errors.get(1).getStringExtra(NS + "extra.FROM_URI"));
		assertEquals(missing, errors.get(2).getStringExtra(NS + "extra.FROM_URI"));
		assertFalse(errors.get(1).getStringExtra(NS + "extra.ERROR_MESSAGE").isEmpty());
		// The missing file is answered with 404 by the server, and the message must carry that
		// code.
		assertTrue(errors.get(2).getStringExtra(NS + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheState.ERROR, cache.getEntry(page));
		assertFalse(cache.isInCache(missing));
		assertTrue(notificationsGone());
	}

	@Test
	public void cancellingARunningDownloadEndsInCancelledOnceAndTheQueuedOneFollows() throws InterruptedException {
		String url = base + "/slow.mp3";
		String queued = base + "/audio/queued.mp3";
		// Without switchCache, the service runs on whatever map it opens by default.
		assertTrue(cache.download(url, false));
		// Handed over by hand: Host.deliver() would wait for the download to end.
		FileDownloader downloader = Host.service(FileDownloader.class);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Waiting here makes sure the cancel below meets a running download, not a queued one.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		assertTrue(cache.download(queued, false));
		// Start ids go 1, 2, 3 in the order the downloader receives its commands.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

		cache.cancelDownload(url);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
		// Lets the server finish the slow response; the client has stopped reading it by then.
		slowRelease.countDown();
		Host.waitFor(() -> cache.getEntry(url) == CacheState.CANCELLED && cache.isInCache(queued));
		// Drains whatever intents the cancel and the finished queued download left.
		Host.deliver();

		// Cancelling must yield one CANCELLED and no ERROR, although the connection is cut
		// mid-transfer.
		assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
		assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertTrue(notificationsGone());
	}

	@Test
	public void oldPodcastCacheIsMergedSavedAndLoadedAfterRestart() throws IOException {
		String url = base + "/audio/old.mp3";
		// Writes the podcast's own cache file with one downloaded entry whose index is 5000, to be
		// merged into audio_cache.dat.
		AudioCacheMap old = new AudioCacheMap();
		old.setPath(url, old.generatePath(url));
		old.setCached(url, true);
		old.setProgressAndStatus(url, 5000, CacheState.DOWNLOADED);
		old.save(app, "Podcast37883_cache.dat", new CancelFlag());

		cache.switchCache("audio_cache.dat");
		cache.loadCache("Podcast37883_cache.dat");
		// The merge ends by deleting the podcast's file, so its disappearance marks the merge as
		// done.
		Host.waitFor(() -> !app.getFileStreamPath("Podcast37883_cache.dat").exists());
		assertTrue(cache.isInCache(url));

		AudioCacheService.saveCache(app, cache);
		Host.waitFor(() -> !received("AudioCache.broadcast.SAVED").isEmpty());
		// Stop plus forgetCacheMaps stand for the end of the process: the next service() creates a
		// new instance with no map in memory, so its state can only come from the saved file.
		Host.stop(AudioCacheService.class);
		Host.deliver();
		forgetCacheMaps();

		AudioCacheService restarted = Host.service(AudioCacheService.class);
		restarted.switchCache("audio_cache.dat");
		Host.waitFor(() -> restarted.isInCache(url));
		assertEquals(CacheState.DOWNLOADED, restarted.getEntry(url));
		// The value given as progress to setProgressAndStatus is what indexOf returns after the
		// merge, save and reload.
		assertEquals(5000, restarted.indexOf(url));
		assertEquals(old.getPath(url), restarted.getFilePath(url));
	}
}
