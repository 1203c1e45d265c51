/*
 * Runs the user's paths through each podcast's list and episode screens. openList starts the
 * launcher, taps the podcast's row and waits until the list screen's adapter holds every feed
 * title; openEpisode taps a row and starts the screen that tap asks for. Playback is judged from
 * the local broadcasts setUp records: lastState and lastTrack read the newest STATE_CHANGED and
 * TRACK_CHANGED. Context-menu entries are chosen by building the menu as a long press does and
 * matching the title. Cache and player state are read from the services Host.service returns, and
 * a download that must stay running is held at the stub server and released in a finally block.
 */
package com.mivorio.dev453956.app993467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of a podcast's list and episode screens (GUIDE.md), from the home screen through the
 * host helper, against the stub server. Run once per podcast: the screens are found by their
 * names, "Podcast" + N and "Podcast" + N + "_Episode"; add a podcast's number to podcasts().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastJobsTest
{
	/**
	 * Broadcasts and extras under this prefix are shared by all podcasts, unlike the manager
	 * actions, which carry "Podcast" + N.
	 */
	private static final String NS = "com.mivorio.dev453956.app993467";

	/**
	 * As in PlaylistManagerTest, "#" keeps 37883 free of grouping in the run's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
	public static List<Object[]> podcasts() {
		return Arrays.asList(new Object[][] { { 37883 }, { 37884 }, { 37885 }, { 37886 }, { 37887 }, { 37888 }, { 37889 }, { 37890 } });
	}

	private final int podcast;
	/**
	 * Kept in arrival order; last() scans from the end, so the newest broadcast of an action wins.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Application app;

	public PodcastJobsTest(int podcast) {
		this.podcast = podcast;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// 60000 is the maximum the list's seek bar is expected to take in
		// listButtonsPlayShowingThePositionAndPauseAndItsMenuStops.
		Host.playableMedia(60000);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { ".broadcast.STATE_CHANGED", ".broadcast.TRACK_CHANGED",
				".FileDownloader.broadcast.PROGRESS" }) {
			filter.addAction(NS + action);
		}
		// Lets through broadcasts sent with the default category, since a filter must hold each
		// category an intent carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Host.localBroadcasts().registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		Host.localBroadcasts().unregisterReceiver(recorder);
	}

	@Test
	public void listShowsTheFeedsEpisodesAndRefreshExpandsThemAgain() throws Exception {
		Activity list = openList();
		List<String> titles = rowTitles(list);
		List<String> feed = feedTitles();
		// containsAll and not equals, because the list may show rows beyond the feed's episodes.
		assertTrue(titles + " has " + feed, titles.containsAll(feed));
		Object first = item(list, 0);

		shadowOf(list).clickMenuItem(R.id.refresh);

		// The refresh must leave this podcast's EXPAND as the next started service.
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals(NS + ".Podcast" + podcast + ".PlaylistManager.action.EXPAND", expand.getAction());
		// Reference inequality shows the adapter now holds new item objects, while equal titles
		// show the expansion gave the same episodes.
		Host.waitFor(() -> item(list, 0) != first && rowTitles(list).equals(titles));
	}

	@Test
	public void rowTapOpensTheEpisodeWithItsTitleNumberDateAndDescription() {
		Activity list = openList();
		AudioItem item = item(list, 0);

		Activity episode = openEpisode(list, 0);

		assertEquals(item.title, text(episode, R.id.title_text));
		// The track line shows the 1-based position, so row 0 of a 5-row list is formatted with 1
		// and 5.
		assertEquals(episode.getString(R.string.x_of_y, 1, adapter(list).getItemCount()), text(episode, R.id.track_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals(item.description, text(episode, R.id.description_text));
	}

	@Test
	public void playOnTheEpisodeBroadcastsPlayingAndTheListShowsIt() {
		Activity list = openList();
		AudioItem item = item(list, 0);
		Activity episode = openEpisode(list, 0);

		episode.findViewById(R.id.play).performClick();

		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);
		assertEquals(item.url, ((AudioItem) last(".broadcast.STATE_CHANGED").getParcelableExtra(NS + ".extra.CURRENT_ITEM")).url);
		// The list is restarted before it is checked, so the now-playing state is what it shows on
		// coming back.
		Host.restart(list);
		assertTrue(nowPlayingShown(list, item));
	}

	@Test
	public void pauseStopNextAndPreviousAct() {
		Activity list = openList();
		Activity episode = openEpisode(list, 0);
		episode.findViewById(R.id.play).performClick();
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);

		episode.findViewById(R.id.pause).performClick();
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Paused);

		list.findViewById(R.id.next).performClick();
		// Next from Paused is expected to move to track 1 and also resume playing.
		Host.waitFor(() -> lastTrack() == 1 && lastState() == AudioService.PlaybackState.Playing);
		list.findViewById(R.id.prev).performClick();
		Host.waitFor(() -> lastTrack() == 0 && lastState() == AudioService.PlaybackState.Playing);

		list.findViewById(R.id.stop).performClick();
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Stopped);
	}

	@Test
	public void rowMenuDownloadShowsProgressAndEndsCachedThenDeleteRemovesIt() {
		Activity list = openList();
		AudioItem item = item(list, 0);
		Activity episode = openEpisode(list, 0);
		List<String> shown = watch(episode, R.id.status_text);
		AudioCacheService cache = Host.service(AudioCacheService.class);

		rowMenu(list, 0, R.string.audio_context_menu_download);
		Host.waitFor(() -> cache.getEntry(item.url) == CacheItem.CacheState.DOWNLOADED);

		assertTrue(cache.isInCache(item.url));
		File file = new File(cache.getFilePath(item.url));
		assertTrue(file.exists());
		String progress = episode.getString(R.string.downloading_x_of_y_bytesize);
		// Only the text before the first '%' of the format is fixed, so a progress line is
		// recognised by that prefix.
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith(progress.substring(0, progress.indexOf('%')))));
		// The status text the episode screen shows last must be the DOWNLOADED label.
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), shown.get(shown.size() - 1));

		rowMenu(list, 0, R.string.audio_context_menu_delete);
		Host.waitFor(() -> !file.exists());
		assertFalse(cache.isInCache(item.url));
	}

	@Test
	public void rowMenuCancelStopsARunningDownload() throws Exception {
		Activity list = openList();
		AudioItem item = item(list, 0);
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String path = new java.net.URL(item.url).getPath();
		Host.startStubServer().hold(path);
		try {
			rowMenu(list, 0, R.string.audio_context_menu_download);
			long end = System.currentTimeMillis() + 10000;
			// Polls for up to 10000 ms of wall time until the entry reads DOWNLOADING; if it never
			// does, the loop ends anyway and the CANCELLED wait below decides.
			while (cache.getEntry(item.url) != CacheItem.CacheState.DOWNLOADING && System.currentTimeMillis() < end) {
				Host.deliverLeavingWorkers();
			}

			rowMenu(list, 0, R.string.audio_context_menu_cancel_download);
			Host.deliverLeavingWorkers();
		} finally {
			// Releasing in finally ends the held request even when a step inside fails.
			Host.startStubServer().release(path);
		}
		Host.waitFor(() -> cache.getEntry(item.url) == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isInCache(item.url));
	}

	@Test
	public void rowMenuStreamPlaysWithoutCaching() {
		Activity list = openList();
		AudioItem item = item(list, 0);

		rowMenu(list, 0, R.string.audio_context_menu_stream);

		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);
		AudioService player = Host.service(AudioService.class);
		assertTrue(player.isStreaming());
		assertEquals(item.url, player.getCurrentItem().url);
		assertFalse(Host.service(AudioCacheService.class).isInCache(item.url));
		// Streaming must not start a download, so no PROGRESS broadcast may appear anywhere in the
		// record.
		assertTrue(broadcasts.stream().noneMatch(b -> b.getAction().endsWith(".PROGRESS")));
	}

	@Test
	public void shareSendsTheEpisodeAsText() {
		Activity list = openList();
		AudioItem item = item(list, 0);

		rowMenu(list, 0, R.string.audio_context_menu_share);
		String text = sentText(list);
		assertTrue(text, text.contains(item.title) && text.contains(item.url));

		// A date the parser can't read is left out rather than failing the share.
		item.date = "someday";
		rowMenu(list, 0, R.string.audio_context_menu_share);
		// With the unreadable date, only the title is checked.
		assertTrue(sentText(list).contains(item.title));

		shadowOf(list).clickMenuItem(R.id.share);
		// The options-menu share text starts with the fixed part of the listening_to format.
		assertTrue(sentText(list).startsWith(prefix(list, R.string.listening_to)));

		Activity episode = openEpisode(list, 1);
		shadowOf(episode).clickMenuItem(R.id.share);
		text = sentText(episode);
		assertTrue(text, text.contains(item(list, 1).title) && text.contains(item(list, 1).url));
	}

	@Test
	public void preferencesOpenFromBothScreens() {
		Activity list = openList();
		shadowOf(list).clickMenuItem(R.id.preferences);
		// getNextStartedActivity removes the intent it returns, so it is read only once here.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		Activity episode = openEpisode(list, 0);
		shadowOf(episode).clickMenuItem(R.id.preferences);
		assertTrue(Host.startNext(episode) instanceof PodcastPreferences);
	}

	@Test
	public void playModeDownloadMakesPlayDownloadTheEpisodeFirst() {
		// commit() writes at once, so the screens opened next already see DOWNLOAD mode.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
		Activity list = openList();
		AudioItem item = item(list, 0);
		Activity episode = openEpisode(list, 0);
		AudioCacheService cache = Host.service(AudioCacheService.class);

		episode.findViewById(R.id.play).performClick();

		Host.waitFor(() -> cache.getEntry(item.url) == CacheItem.CacheState.DOWNLOADED);
		assertTrue(cache.isInCache(item.url));
		// In DOWNLOAD mode the first play only fetches the file: no STATE_CHANGED at all may have
		// arrived.
		assertNull(lastState());
		episode.findViewById(R.id.play).performClick();
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);
		assertTrue(Host.service(AudioService.class).isPlayingFromCache());
	}

	@Test
	public void repeatMenuItemsSetTheServicesMode() throws Exception {
		Activity list = openList();
		AudioService player = Host.service(AudioService.class);
		// The mode is a private field, so it is read by reflection after each menu click.
		java.lang.reflect.Field mode = AudioService.class.getDeclaredField("repeatMode");
		mode.setAccessible(true);

		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, mode.get(player));
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, mode.get(player));
		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, mode.get(player));
	}

	@Test
	public void goToCurrentTrackOpensThePlayingEpisode() {
		Activity list = openList();
		// Row 1 is streamed so that the screen goto_current_track opens differs from the first
		// row.
		rowMenu(list, 1, R.string.audio_context_menu_stream);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);

		shadowOf(list).clickMenuItem(R.id.goto_current_track);

		Activity episode = Host.startNext(list);
		assertEquals(app.getPackageName() + ".Podcast" + podcast + "_Episode", episode.getClass().getName());
		assertEquals(item(list, 1).title, text(episode, R.id.title_text));
	}

	@Test
	public void listButtonsPlayShowingThePositionAndPauseAndItsMenuStops() {
		Activity list = openList();
		AudioService player = Host.service(AudioService.class);

		list.findViewById(R.id.play).performClick();
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);
		assertEquals(item(list, 0).url, player.getCurrentItem().url);
		// 20000 of the 60000 set in setUp, a third of the way in.
		player.seekTo(20000);
		// The player reports its position once a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SeekBar bar = list.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		// At least and not equal, since playback moves on during the idled second.
		assertTrue(bar.getProgress() >= 20000);
		// The elapsed-time text must agree with the bar's progress as TimeFormatter writes it.
		assertEquals(TimeFormatter.formatTime(bar.getProgress()), text(list, R.id.time_current));
		list.findViewById(R.id.pause).performClick();
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Paused);
		list.findViewById(R.id.play).performClick();
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);

		shadowOf(list).clickMenuItem(R.id.stop);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Stopped);
	}

	@Test
	public void rowMenuDownloadAndPlayThenPausePlayRewindAndStop() {
		Activity list = openList();
		AudioItem item = item(list, 0);
		AudioService player = Host.service(AudioService.class);

		rowMenu(list, 0, R.string.audio_context_menu_download_and_play);
		// Both must hold: the file cached and playback started from it.
		Host.waitFor(() -> Host.service(AudioCacheService.class).isInCache(item.url)
				&& lastState() == AudioService.PlaybackState.Playing);
		assertFalse(player.isStreaming());
		assertEquals(item.url, player.getCurrentItem().url);

		rowMenu(list, 0, R.string.audio_context_menu_pause);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Paused);
		rowMenu(list, 0, R.string.audio_context_menu_play);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);
		player.seekTo(20000);
		Host.waitFor(() -> player.getPosition() >= 20000);
		rowMenu(list, 0, R.string.audio_context_menu_rewind);
		// Rewind is checked only as a move back below the 20000 seeked to.
		Host.waitFor(() -> player.getPosition() < 20000);
		rowMenu(list, 0, R.string.audio_context_menu_stop);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Stopped);
	}

	@Test
	public void episodeSeekBarSeeksAndItsMenuRewindsGoesToTheCurrentTrackAndStops() {
		Activity list = openList();
		AudioService player = Host.service(AudioService.class);
		Activity episode = openEpisode(list, 1);
		episode.findViewById(R.id.play).performClick();
		Host.waitFor(() -> lastTrack() == 1 && lastState() == AudioService.PlaybackState.Playing);
		SeekBar bar = episode.findViewById(R.id.seekbar);

		// The key press counts as a change from the user, so the bar itself asks the player to
		// seek.
		int target = seekForward(bar);
		Host.deliver();
		assertTrue(player.getPosition() + " after seeking to " + target, player.getPosition() >= target);

		shadowOf(episode).clickMenuItem(R.id.rewind);
		Host.waitFor(() -> player.getPosition() < target);

		// Episode 0's screen is opened while track 1 plays; goto_current_track must switch this
		// same screen to track 1.
		Activity first = openEpisode(list, 0);
		assertEquals(item(list, 0).title, text(first, R.id.title_text));
		shadowOf(first).clickMenuItem(R.id.goto_current_track);
		Host.deliver();
		assertEquals(item(list, 1).title, text(first, R.id.title_text));

		shadowOf(first).clickMenuItem(R.id.stop);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Stopped);
	}

	@Test
	public void episodeMenuDownloadsShowingProgressDeletesAndCancels() throws Exception {
		Activity list = openList();
		AudioItem item = item(list, 0);
		Activity episode = openEpisode(list, 0);
		AudioCacheService cache = Host.service(AudioCacheService.class);
		ProgressBar bar = episode.findViewById(R.id.download_progress);

		shadowOf(episode).clickMenuItem(R.id.download);
		Host.waitFor(() -> cache.isInCache(item.url));
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
		// The bar took the download's size (not its default 100) and ran to the end.
		assertTrue(bar.getMax() != 100 && bar.getProgress() == bar.getMax());
		// delete is checked as the options menu looks once created and prepared, after the file is
		// cached.
		assertTrue(optionsItem(episode, R.id.delete).isVisible());

		// The path is read while the entry still exists, before delete removes it.
		File file = new File(cache.getFilePath(item.url));
		shadowOf(episode).clickMenuItem(R.id.delete);
		Host.waitFor(() -> !file.exists());
		assertFalse(cache.isInCache(item.url));

		String path = new java.net.URL(item.url).getPath();
		Host.startStubServer().hold(path);
		try {
			shadowOf(episode).clickMenuItem(R.id.download);
			long end = System.currentTimeMillis() + 10000;
			while (cache.getEntry(item.url) != CacheItem.CacheState.DOWNLOADING && System.currentTimeMillis() < end) {
				Host.deliverLeavingWorkers();
			}
			shadowOf(episode).clickMenuItem(R.id.cancel_download);
			Host.deliverLeavingWorkers();
		} finally {
			Host.startStubServer().release(path);
		}
		Host.waitFor(() -> cache.getEntry(item.url) == CacheItem.CacheState.CANCELLED);
		// The episode screen's status text must follow the entry into CANCELLED.
		assertEquals(CacheItem.CacheState.CANCELLED.getLabel(episode), text(episode, R.id.status_text));
	}

	@Test
	public void controlsMenuStreamsStopsDownloadsAndPlaysPausesRewindsAndDeletes() {
		Activity list = openList();
		AudioItem item = item(list, 0);
		Activity episode = openEpisode(list, 0);
		AudioService player = Host.service(AudioService.class);
		AudioCacheService cache = Host.service(AudioCacheService.class);

		// These entries come from the menu of the episode screen's buttons view, not from a row.
		controlsMenu(episode, R.string.audio_context_menu_stream);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);
		assertTrue(player.isStreaming());
		controlsMenu(episode, R.string.audio_context_menu_stop);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Stopped);

		controlsMenu(episode, R.string.audio_context_menu_download_and_play);
		Host.waitFor(() -> cache.isInCache(item.url) && lastState() == AudioService.PlaybackState.Playing);
		assertFalse(player.isStreaming());
		controlsMenu(episode, R.string.audio_context_menu_pause);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Paused);
		controlsMenu(episode, R.string.audio_context_menu_play);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Playing);
		int target = seekForward(episode.findViewById(R.id.seekbar));
		Host.waitFor(() -> player.getPosition() >= target);
		controlsMenu(episode, R.string.audio_context_menu_rewind);
		Host.waitFor(() -> player.getPosition() < target);

		controlsMenu(episode, R.string.audio_context_menu_stop);
		Host.waitFor(() -> lastState() == AudioService.PlaybackState.Stopped);
		// The file's path is taken before delete, so its removal can be awaited after.
		File file = new File(cache.getFilePath(item.url));
		controlsMenu(episode, R.string.audio_context_menu_delete);
		Host.waitFor(() -> !file.exists());
	}

	// --- The way through the screens

	/** Home, then the podcast; waits until its list shows the episodes. */
	private Activity openList() {
		Activity home = Host.startLauncher();
		ListView podcasts = home.findViewById(R.id.podcast_list);
		// binarySearch needs HomeActivity.PODCASTS sorted ascending and holding this podcast; the
		// row's position is its index there.
		int position = Arrays.binarySearch(HomeActivity.PODCASTS, podcast);
		// The row's position doubles as its id; no row view is passed.
		podcasts.performItemClick(null, position, position);
		Activity list = Host.startNext(home);
		// The screen started must be named "Podcast" + N under the app's package.
		assertEquals(app.getPackageName() + ".Podcast" + podcast, list.getClass().getName());
		// Waiting on containsAll lets the list hold more rows than the feed has items.
		Host.waitFor(() -> rowTitles(list).containsAll(feedTitles()));
		return list;
	}

	/** Taps the row and opens the screen it asks for. */
	private Activity openEpisode(Activity list, int position) {
		row(list, position).performClick();
		return Host.startNext(list);
	}

	private static void rowMenu(Activity list, int position, int title) {
		contextMenu(list, row(list, position), title);
	}

	/** The episode screen's controls' menu. */
	private static void controlsMenu(Activity episode, int title) {
		contextMenu(episode, episode.findViewById(R.id.buttons), title);
	}

	/** Builds the view's context menu as a long press does and picks the entry with that title. */
	private static void contextMenu(Activity activity, View view, int title) {
		// Built by hand; createContextMenu fills it as the view's long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		MenuItem entry = null;
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
			// Titles are compared as the activity's own strings; if two entries match, the later
			// one is picked.
			if (activity.getString(title).equals(titles.get(i))) {
				entry = menu.getItem(i);
			}
		}
		// On failure the message lists every title the menu held.
		assertNotNull(activity.getString(title) + " in " + titles, entry);
		// The choice goes to the activity's onContextItemSelected, the way a picked context entry
		// reaches it.
		activity.onContextItemSelected(entry);
	}

	/** The item of the screen's options menu, as the menu is when it opens. */
	private static MenuItem optionsItem(Activity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		// Create then prepare, so visibility set in onPrepareOptionsMenu is what the caller sees.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	/** Moves the seek bar one step forward as the arrow key does (a change from the user); returns where to. */
	private static int seekForward(SeekBar bar) {
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// A progress of 0 would mean the key did not move the bar.
		assertTrue(bar.getProgress() > 0);
		return bar.getProgress();
	}

	private static PlaylistAdapter adapter(Activity list) {
		return (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
	}

	private static AudioItem item(Activity list, int position) {
		return (AudioItem) adapter(list).getItem(position);
	}

	private static View row(Activity list, int position) {
		// A RecyclerView makes view holders only when laid out; without this,
		// findViewHolderForAdapterPosition returns null.
		layout(list);
		RecyclerView recycler = list.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Exact 1080 by 1920 gives the rows a screen to fill; a row laid out beyond it has no
		// holder.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	private static List<String> rowTitles(Activity list) {
		List<String> titles = new ArrayList<>();
		PlaylistAdapter adapter = adapter(list);
		// A null adapter gives an empty list, so openList's wait keeps polling until the adapter
		// is set.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		return titles;
	}

	private List<String> feedTitles() {
		try {
			String feed = new String(Files.readAllBytes(Paths.get("stubs/www/podcast" + podcast + "/feed.xml")),
					StandardCharsets.UTF_8);
			List<String> titles = new ArrayList<>();
			// The lazy group stops each title at its first </title>.
			Matcher item = Pattern.compile("<item>\\s*<title>(.*?)</title>").matcher(feed);
			while (item.find()) {
				titles.add(item.group(1));
			}
			return titles;
		} catch (java.io.IOException e) {
			// The unchecked error lets feedTitles run inside the waitFor lambda in openList.
			throw new AssertionError(e);
		}
	}

	/**
	 * The list shows what plays: its now-playing line names the item, or the item's row shows the
	 * playing state.
	 */
	private static boolean nowPlayingShown(Activity list, AudioItem item) {
		// The now-playing line may be absent from the layout, hence the null check.
		TextView line = list.findViewById(R.id.track_title);
		if (line != null && line.getText().toString().contains(item.title)) {
			return true;
		}
		// The row is found by the item's title; with an empty adapter, row 0 is used.
		View row = row(list, adapter(list).getItemCount() > 0 ? rowTitles(list).indexOf(item.title) : 0);
		String state = ((TextView) row.findViewById(R.id.status_text)).getText().toString();
		// Either label passes: the item may be streaming or playing from the cache.
		return state.equals(CacheItem.CacheState.STREAMING.getLabel(list))
				|| state.equals(CacheItem.CacheState.PLAYING.getLabel(list));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String prefix(Activity activity, int format) {
		String text = activity.getString(format);
		// The format must contain '%'; the text before it is what does not vary.
		return text.substring(0, text.indexOf('%'));
	}

	/** Every text the view shows from now on. */
	private static List<String> watch(Activity activity, int id) {
		List<String> shown = new ArrayList<>();
		((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		return shown;
	}

	/** The text of the ACTION_SEND the screen started last. */
	private static String sentText(Activity activity) {
		// Robolectric's getNextStartedActivity removes the intent it returns, so successive calls
		// read successive starts.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(NS + action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	private AudioService.PlaybackState lastState() {
		Intent state = last(".broadcast.STATE_CHANGED");
		// A missing STATE_CHANGED gives null; a STATE extra naming no constant makes valueOf
		// throw.
		return state == null ? null : AudioService.PlaybackState.valueOf(state.getStringExtra(NS + ".extra.STATE"));
	}

	private int lastTrack() {
		Intent track = last(".broadcast.TRACK_CHANGED");
		// -1 stands both for no TRACK_CHANGED yet and for one without the index extra.
		return track == null ? -1 : track.getIntExtra(NS + ".extra.TRACK_INDEX", -1);
	}
}
