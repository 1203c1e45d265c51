/*
 * Tests each podcast's playlist manager service only through intents whose actions carry that
 * podcast's prefix, and watch it through the local broadcasts it sends back, which setUp records
 * in arrival order in received. start() passes an intent to startService and then calls
 * Host.deliver, and awaitBroadcast waits through Host.waitFor until an action appears in that
 * record. The playlist the manager holds is read and written by reflection on a static get/set
 * pair of the podcast's manager class. Expected titles and URLs come from the stub feed file on
 * disk and from the podcast's string-array resources.
 */
package com.mivorio.dev453956.app993467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each podcast's playlist manager, started by intent: expand against the stub server, save and
 * load, and the load and expand failures.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extra keys are not per podcast: every manager is given its extras under this one prefix,
	 * unlike the actions built by prefix().
	 */
	private static final String EXTRA = "com.mivorio.dev453956.app993467.PlaylistManager.extra.";

	/**
	 * The "#" pattern formats without grouping, so 37883 names the run "Podcast37883" and not
	 * "Podcast37,883".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
	public static List<Object[]> podcasts() {
		List<Object[]> podcasts = new ArrayList<>();
		// Both ends are included, so eight podcasts run, 37883 through 37890.
		for (int n = 37883; n <= 37890; n++) {
			podcasts.add(new Object[] {n});
		}
		return podcasts;
	}

	private final int podcast;
	private final String file;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time and only
	 * grows within a test.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Context context;

	public PlaylistManagerTest(int podcast) {
		this.podcast = podcast;
		// For 37885 this is "Podcast37885_playlist.json", the name that both SAVE and LOAD carry.
		file = "Podcast" + podcast + "_playlist.json";
	}

	@Before
	public void setUp() {
		// expandAgainstAMissingFeedFails calls this again to reach the server it withdraws a path
		// from.
		Host.startStubServer();
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// For 37883 an action reads
		// "com.mivorio.dev453956.app993467.Podcast37883.PlaylistManager.broadcast.ERROR".
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + name);
		}
		// A broadcast matches only if the filter holds each of its categories, so this admits
		// broadcasts sent with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Test
	public void expandFetchesTheFeedsEpisodes() throws Exception {
		String feed = new String(Files.readAllBytes(Paths.get("stubs/www/podcast" + podcast + "/feed.xml")),
				StandardCharsets.UTF_8);
		// The title must follow <item> directly, so the channel's own title is left out of the
		// episode list.
		List<String> titles = all("<item>\\s*<title>([^<]*)</title>", feed);
		List<String> urls = all("<enclosure url=\"([^\"]*)\"", feed);
		// The expected playlist is the feed's episodes in order followed by entry 1 of the
		// podcast's track arrays; entry 0 of those arrays is not expected.
		titles.add(array("titles")[1]);
		urls.add(array("files")[1]);

		expand();

		awaitBroadcast("PLAYLIST_EXPANDED");
		Playlist playlist = currentPlaylist();
		assertEquals(titles, titles(playlist));
		assertEquals(urls, urls(playlist));
		assertEquals(all("<channel>\\s*<title>([^<]*)</title>", feed).get(0), playlist.title);
		assertEquals(1, playlist.getItem(0).duration);
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception {
		// Built from the resource arrays alone, so this test does not depend on the stub feed.
		Playlist saved = new Playlist.PlaylistExpander(context).withTracks(context, id("files"), id("titles"),
				id("descriptions"), id("types")).build();
		save(saved);
		// Clearing the slot makes the loaded playlist come from the file and not from memory.
		setCurrentPlaylist(null);

		// 86400000 ms is one day, far above the age of a file saved moments earlier.
		start(load(86400000L));

		awaitBroadcast("PLAYLIST_LOADED");
		Playlist loaded = currentPlaylist();
		assertEquals(titles(saved), titles(loaded));
		assertEquals(urls(saved), urls(loaded));
		assertEquals(saved.getItem(0).date, loaded.getItem(0).date);
	}

	@Test
	public void loadOfAnOldFileIsStale() throws Exception {
		save(new Playlist.PlaylistExpander("Podcast" + podcast + "/old", "Old").expand(new String[] {"http://localhost:8765/a.mp3"},
				new String[] {"A"}, new String[] {""}, new String[] {"file"}).build());
		// After 20 ms the file is older than the 10 ms allowed below, so LOAD must answer STALE
		// and not load it.
		Thread.sleep(20);

		start(load(10L));

		assertEquals("STALE", awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadOfAMissingFileIsNotFound() {
		// Nothing is saved in this test before the load.
		start(load(86400000L));

		assertEquals("NOT_FOUND", awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAgainstAMissingFeedFails() throws Exception {
		String path = "/podcast" + podcast + "/feed.xml";
		// The finally block restores the feed path even when an assertion fails.
		Host.startStubServer().withdraw(path);
		try {
			expand();

			assertEquals("ERROR_EXPANDING", awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
			assertNull(find("PLAYLIST_EXPANDED"));
		} finally {
			Host.startStubServer().restore(path);
		}
	}

	@Test
	public void cancelBeforeExpandIsReportedOnce() throws Exception {
		// CANCEL is sent before EXPAND, so the cancel must hold for the expansion that follows.
		start(new Intent(prefix() + "action.CANCEL").setClassName(context, managerName()));

		expand();

		List<String> errors = new ArrayList<>();
		for (Intent intent : received) {
			if ((prefix() + "broadcast.ERROR").equals(intent.getAction())) {
				errors.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		// Exactly one status is allowed, so a second ERROR broadcast for the same cancel fails the
		// test.
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
		assertNull(find("PLAYLIST_EXPANDED"));
	}

	/** As the list screen does: a template list in the manager, then EXPAND with the arrays. */
	private void expand() throws Exception {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		// For 37883 the id is "Podcast37883/podcast_playlist_993467_453956_37883".
		template.id = "Podcast" + podcast + "/podcast_playlist_993467_453956_" + podcast;
		template.detailActivityClassName = context.getPackageName() + ".Podcast" + podcast + "_Episode";
		// The template goes into the manager's slot first, because the EXPAND intent carries only
		// resource ids.
		setCurrentPlaylist(template.build());
		Intent intent = new Intent(prefix() + "action.EXPAND").setClassName(context, managerName());
		intent.putExtra(EXTRA + "FILES_RES_ID", id("files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", id("titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id("descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", id("types"));
		start(intent);
	}

	private void save(Playlist playlist) throws Exception {
		setCurrentPlaylist(playlist);
		start(new Intent(prefix() + "action.SAVE").setClassName(context, managerName()).putExtra(EXTRA + "FILENAME", file));
		awaitBroadcast("PLAYLIST_SAVED");
	}

	private Intent load(long maxAge) {
		return new Intent(prefix() + "action.LOAD").setClassName(context, managerName())
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private void start(Intent intent) {
		context.startService(intent);
		Host.deliver();
	}

	private Intent awaitBroadcast(String name) {
		// find returns the earliest match, so a second broadcast of the same action is never the
		// one returned.
		Host.waitFor(() -> find(name) != null);
		return find(name);
	}

	private Intent find(String name) {
		for (Intent intent : received) {
			if ((prefix() + "broadcast." + name).equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private String prefix() {
		return "com.mivorio.dev453956.app993467.Podcast" + podcast + ".PlaylistManager.";
	}

	private String managerName() {
		return context.getPackageName() + ".Podcast" + podcast + "_PlaylistManager";
	}

	/** The manager's static playlist slot (37883 names it the last playlist). */
	private String slot() {
		return podcast == 37883 ? "LastPlaylist" : "CurrentPlaylist";
	}

	private Playlist currentPlaylist() throws Exception {
		// The accessor is static, so it is invoked with a null receiver.
		return (Playlist) Class.forName(managerName()).getDeclaredMethod("get" + slot()).invoke(null);
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		Class.forName(managerName()).getDeclaredMethod("set" + slot(), Playlist.class).invoke(null, playlist);
	}

	private int id(String array) {
		// For 37884 and "files" the resource name is "Podcast37884_track_files"; getIdentifier
		// answers 0 when no such array exists.
		return context.getResources().getIdentifier("Podcast" + podcast + "_track_" + array, "array", context.getPackageName());
	}

	private String[] array(String array) {
		return context.getResources().getStringArray(id(array));
	}

	private static List<String> all(String regex, String text) {
		List<String> found = new ArrayList<>();
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// Group 1 of each match is kept in order; with no match the list is empty, and get(0) on
		// it would throw.
		while (matcher.find()) {
			found.add(matcher.group(1));
		}
		return found;
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			titles.add(playlist.getItem(i).title);
		}
		return titles;
	}

	private static List<String> urls(Playlist playlist) {
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			urls.add(playlist.getUri(i));
		}
		return urls;
	}
}
