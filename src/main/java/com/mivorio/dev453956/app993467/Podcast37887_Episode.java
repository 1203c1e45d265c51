/*
 * Displays one episode of a playlist and lets the user play, pause, stream, rewind, download,
 * cancel a download of, delete or share it. In onStart the screen binds to two services.
 * AudioService plays a Playlist and reports its state, position and track changes over local
 * broadcasts. AudioCacheService downloads files and keeps a status and a saved position for each
 * URL. Three receivers turn those broadcasts into updates of the seek bar, time labels, status
 * text, play and pause buttons and menu items, acting only on the URL or index of the shown track
 * (trackIndex); onStop releases everything onStart binds or registers and sets the service fields
 * back to null.
 */
package com.mivorio.dev453956.app993467;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/** Shows a single podcast episode with playback and download controls */
public class Podcast37887_Episode extends MivorioActivity
{
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String TRACK_INDEX_KEY = "Track";
    /**
     * Resource id looked up once in onCreate; -1 means it has not been looked up yet.
     */
    int analyticsId = -1;
    /**
     * Item ids for the context menu built in onCreateContextMenu and handled in
     * onContextItemSelected; they must stay distinct, because addMenuItemIfAbsent finds existing
     * entries by id.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE_CACHED_FILE = 19;

    /**
     * Checked together with the cache state before any download entry is offered in the options
     * menu or the context menu.
     */
    private static boolean downloadAllowed = true;
    /**
     * Static, so every instance shares one helper; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Last background color received in onToolbarSwatchReady, applied to the controls and header
     * layouts.
     */
    private int toolbarSwatch;
    private LocalBroadcastManager broadcastManager;

/** The current list of audio items to be rendered */
    private Playlist playlist;
    /**
     * Index in playlist of the episode on screen, or -1 when none is shown; showTrack sets it only
     * after confirming that the playlist has an item at that index.
     */
    private int trackIndex = -1;
    /**
     * Read in onCreateOptionsMenu to decide whether the share item is pinned to the toolbar or
     * removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * These menu items are taken from the menu in onCreateOptionsMenu and stay null until the menu
     * is built, so every method that touches them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view fields are looked up lazily by the helpers that use them; onStop clears some of
     * them, and they are found again on the next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView statusText;
    private TextView timeTotal;
    private ProgressBar downloadProgress;
    private View buttonsView;

    /* Defines the playback method (stream or download first) */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Main-thread handler that restores the status text a few seconds after a deletion broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB color for the control icons and labels until applyColorTheme resolves one from the
     * theme or receives one from the toolbar swatch.
     */
    private int statusColor = 0xDFFFFFFF;

    /* Starts playback of the shown track */
    private PlayClickListener playClick = new PlayClickListener();
    /**
     * Set on the play button, and on the buttons container while nothing is playing;
     * updatePlayButtons swaps the container between this listener and pauseClick.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // Uses the mode that onStart read from the preferences, so the choice between
            // streaming and downloading first follows the user's setting.
            playFromMode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /** Pauses the currently playing track */
    private PauseClickListener pauseClick = new PauseClickListener();
    /**
     * Set on the pause button, and on the buttons container while the track is playing.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // pausePlayback does nothing unless the shown track is the one the service is playing.
            pausePlayback();
        }
    }

    /**
     * serviceBinding becomes true when bindService is called, and serviceBound when the connection
     * arrives. onStart checks both so a bind that is still in progress is not repeated, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound, serviceBinding;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference that may already have been cleared. In that case the
            // method returns with serviceBound still false, and the pending bind is released only
            // in onStop.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;
            // Now that the service can report positions, the seek bar is brought up to date.
            updateSeekBar();
            if (playlist != null)
            {
                // Lines up this screen's playlist with the one the service holds, so that both
                // sides share one object whenever they describe the same list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Taking the service's object means the current index and playback state that
                    // the service updates are visible directly through playlist.
                    if (playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                    else
                    {
                        // Don't bother changing the service playlist if the service is
                        // busy with its current playlist.
                        if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Paused))
                        {
                            // Handing over the playlist also sets player type 2, the value this
                            // screen sends in its START and PLAY intents and requires in
                            // STATE_CHANGED broadcasts.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // A service with an empty or missing playlist always receives this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so the goto-track and download items reflect the new
                // binding.
                supportInvalidateOptionsMenu();
                // When the service is paused on the very track shown here, the current-time field
                // stops blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.playbackState == AudioService.PlaybackState.Paused)
                {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.isSameAs(audioService.getCurrentItem()))
                        stopTimeBlink();
                }
            }
            else
            {
                // Without a playlist of its own, the screen takes the service's list only when the
                // service reports player type 2 and the list's class name equals this activity's
                // class name, or its class name fragment appears in it. The service's current
                // index then becomes the shown track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0)
                {
                    // Verify that the service playlist matches this activity
                    if (audioService.getPlayerType() == 2)
                    {
                        String activityName = getClass().getName();
                        if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classNameFragment))
                        {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // With the reference cleared, every later code path treats the player as unavailable
            // until the next bind completes.
            serviceBound = false;
            audioService = null;
        }
    };

    private boolean cacheBound, cacheConnecting;
    private AudioCacheService audioCache;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheBound is set even if the reference was cleared, so onStart will not bind again
            // while audioCache stays null.
            audioCache = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            if (audioCache != null)
            {
                // Switches to the shared cache file and then loads this podcast's own cache file;
                // onStart repeats the same two calls when the cache is still bound, and the LOADED
                // handler matches both file names.
                audioCache.switchCache("audio_cache.dat");
                audioCache.loadCache("Podcast37887_cache.dat");
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // The status text for the shown track now reflects its cache entry.
                        updateCacheStatus(item.url);
                        // When the service is playing this very track, its live position wins, so
                        // the saved position is not restored over it.
                        boolean currentTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex;
                        if (!currentTrack)
                            restoreProgress(item.url);
                    }
                    // The download, cancel and delete items depend on the cache, so they are
                    // checked again once it is bound.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Flipped on every timer tick, so the current-time field alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Make sure we are still in the activity
            if (timeCurrent != null)
            {
                // Each tick applies the flag and then inverts it: true shows the field and leaves
                // false, so the next tick hides it.
                timeCurrent.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Called when the episode activity is first created
     * @param savedInstanceState a Bundle containing the activity's previous
     * saved instance state, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same LocalBroadcastManager instance registers and unregisters all three receivers,
        // which keeps the service broadcasts inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37887_activity_title);

        // Inflate music playback controls
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            // The episode controls layout is swapped into the stub. Passing NO_ID to setInflatedId
            // keeps the inflated root's own id, so the later lookups of play, pause and seekbar
            // find the inflated views.
            controlStub.setLayoutResource(R.layout.episode_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            // If inflation returns no view, the stub is hidden so it leaves no empty space.
            if (controlStub.inflate() == null)
                controlStub.setVisibility(View.GONE);
        }

        // Wire the buttons
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Registering the button for a context menu lets a long press open the download and
        // playback options built in onCreateContextMenu.
        if (playButton != null)
        {
            playButton.setOnClickListener(playClick);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClick);
            registerForContextMenu(pauseButton);
        }

        // The whole buttons area also gets the context menu; updatePlayButtons sets its click
        // listener later.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Looked up only once per instance, keyed by the podcast's package-qualified name.
        if (analyticsId == -1)
            analyticsId = AppResources.getAnalyticsId(this, "com.mivorio.dev453956.app993467.Podcast37887");

        // See if we are restoring an existing instance
        if (savedInstanceState != null)
        {
            // The restored index is kept even though no playlist is loaded yet; onStart loads the
            // playlist and shows this index when it is not -1.
            trackIndex = savedInstanceState.getInt(TRACK_INDEX_KEY);
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // If no restoration occurred, we start with the current playlist (if any)
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = this.getIntent();
            if (intent != null)
            {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37887_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // Load the content ad
        AdManager.load(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set the audio stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyColorTheme take the color from the toolbar theme attribute instead
        // of a supplied value.
        applyColorTheme(-1);
    }

    /**
     * Fired when it is time for the options menu to be displayed.
     * @param menu The options menu.
     * @return The result of the base implementation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Define the options menu
        MenuInflater inflater = getMenuInflater();
        // The menu resource is inflated first so that findItem can pick up the optional items that
        // follow.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get references to the goto and download items (they may be null if not supplied)
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        // Any of these items may be absent from the menu resource. Its field is then null, and the
        // later visibility updates skip it.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Implement the share item if enabled
        if (showShareItem)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    // Add an icon
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Hands the inflater and the menu to the base class overload and returns its result.
        return  super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Fired just before the options menu is displayed to allow for changes to be made.
     * @param menu The options menu.
     * @return The result of the base implementation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The goto item is shown only when the service plays this same playlist, the playlist has
        // a current track, and that track is not the one on screen. For example, a current index
        // of 3 with trackIndex 5 shows the item, while a current index of 5 hides it.
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist && current != -1 && current != trackIndex);
            }
            else
                gotoTrackItem.setVisible(false);
        }
        // Download, cancel and delete need both the cache and a playlist; if either is missing,
        // all three are hidden.
        if (Podcast37887_Episode.downloadAllowed && audioCache != null && playlist != null)
        {
            String url = this.getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // A downloadable item that is already cached counts as not downloadable here, which
            // hides download and cancel and leaves only delete.
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCache.isInCache(url);
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canDownload(url));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isInCache(url));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles any items clicked in the options menu.
     * @param item The selected item.
     * @return True if the item was successfully handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Rewind works only while the service holds this playlist. It seeks the service to 0
            // and zeroes the saved progress of the playlist's current item, which need not be the
            // shown track.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                            audioCache.setProgress2(current.url, 0);
                    }
                    // The seek bar is reset only when the shown track is the one playing, so
                    // viewing another episode keeps that episode's position on screen.
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                // Stop is sent to the service as a STOP intent rather than as a method call, and
                // only while the service holds this playlist.
                if (isPlaylistActive())
                    startService(new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                break;
            // With the cache service bound, the download starts through a direct call. Otherwise
            // the URL and an autoplay flag of false travel in a DOWNLOAD intent, which also starts
            // the service.
            case R.id.download:
                // Trigger a download
                if (audioCache != null)
                    audioCache.download(getCurrentFile(), false);
                else
                {
                    // This context is not linked to the AudioCache service yet.
                    // Ask the service to queue the download.
                    Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                    startService(intent);
                }
                // Returns right away instead of breaking; either way the item is reported as
                // handled.
                return true;
            case R.id.cancel_download:
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCache != null)
                    audioCache.deleteCachedFile(getCurrentFile());
                else
                {
                    // This context is not linked to the AudioCache service yet.
                    // Ask the service to delete the file.
                    Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Without a playlist item for the shown track, the shared text falls back to the
                // activity title.
                String message = "";
                String title = this.getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String itemTitle = audioItem.title;
                        String itemArtist = audioItem.artist;
                        String itemAlbum = audioItem.album;
                        String itemDate = audioItem.date;
                        boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                        boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        boolean haveDate = itemDate != null && itemDate.length() > 0;
                        // Builds a suffix in parentheses from whichever of artist, album and date
                        // are present, in that order and separated by commas; the date is added
                        // only if DateParser can read it. For example, title "Ep 5" with artist
                        // "A", no album and a readable date gives "Ep 5 (A, <short date>) "
                        // followed by the URL.
                        if (haveArtist || haveAlbum || haveDate)
                        {
                            itemTitle += " (";
                            if (haveArtist)
                            {
                                itemTitle += itemArtist;
                                if (haveAlbum)
                                    itemTitle += ", " + itemAlbum;
                                if (haveDate)
                                {
                                    // FORMAT_SHOW_DATE together with FORMAT_ABBREV_ALL renders the
                                    // date alone, with an abbreviated month and no time of day.
                                    Date parsedDate = DateParser.parse(itemDate);
                                    if (parsedDate != null)
                                    {
                                        itemTitle += ", " +
                                            DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveAlbum)
                            {
                                // With no artist, the album comes first and the date follows after
                                // a comma.
                                itemTitle += itemAlbum;
                                if (haveDate)
                                {
                                    Date parsedDate = DateParser.parse(itemDate);
                                    if (parsedDate != null)
                                    {
                                        itemTitle += ", " +
                                            DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveDate)
                            {
                                // With only a date, the date stands alone inside the parentheses,
                                // with no leading comma.
                                Date parsedDate = DateParser.parse(itemDate);
                                if (parsedDate != null)
                                {
                                    itemTitle += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        // A space separates the descriptive text from the URL appended next.
                        itemTitle += " ";
                        message = itemTitle + audioItem.url;
                        // When the playlist has the shown item, the item text replaces the
                        // activity title in the share message.
                        title = message;
                    }
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Whichever title was chosen is placed into the listening_to string and sent as
                // plain text with ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // Load the current track, if any.
                if (playlist != null)
                {
                    // A current index of -1 means the playlist has no current track, so a toast is
                    // shown instead of switching tracks.
                    int track = playlist.getCurrentIndex();
                    if (track != -1)
                        showTrack(track);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                // Show the general application preferences
                Intent preferencesIntent = new Intent(Podcast37887_Episode.this,
                    PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            default:
                // Items not handled here go to the base class, and its result is returned.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Fired when it is time for the context menu to be displayed.
     * @param menu The context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Nothing is added if the framework supplies no menu.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add playlist/file context menu options.
        // Options vary depending on whether or not the selected track is in the cache.
        if (audioCache != null && playlist != null)
        {
            // isDownloadable is true only for a downloadable item that is not yet cached. In that
            // case the menu offers download-related choices; otherwise it offers playback choices.
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() &&
                    !audioCache.isInCache(getCurrentFile());
            if (isDownloadable)
            {
                // The download entries appear only when canDownload finds the entry neither
                // queued, downloading, downloaded nor playing.
                if (downloadAllowed && canDownload(getCurrentFile()))
                {
                    // Offer the option to download a file and (optionally) play it
                    addMenuItemIfAbsent(menu, CONTEXT_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, CONTEXT_DOWNLOAD_ONLY,
                            R.string.audio_context_menu_download);
                }
                // If this file has been queued or is downloading, offer the
                // option to cancel download.
                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItemIfAbsent(menu, CONTEXT_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }

                // Offer the option to stream unless the entry is already
                // streaming, downloading, downloaded, playing or paused.
                boolean allowStream = false;
                String url = getCurrentFile();
                if (audioCache != null)
                {
                    // Streaming is allowed for any other entry state. For example, NONE or
                    // CANCELLED allows it, while DOWNLOADING or PAUSED does not.
                    CacheItem.CacheState status = audioCache.getEntry(url);
                    allowStream = status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED;
                }
                if (allowStream)
                {
                    addMenuItemIfAbsent(menu, CONTEXT_STREAM,
                            R.string.audio_context_menu_stream);
                }

                // Provide an option to pause if this track is currently playing.
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    // isCurrentTrackActive checks audioService first, so isPlaying is reached only
                    // when the service is bound.
                    addMenuItemIfAbsent(menu, CONTEXT_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                // Provide an option to stop if this track is currently playing or paused.
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                {
                    // Stop is offered when the shown track is either playing or paused.
                    addMenuItemIfAbsent(menu, CONTEXT_STOP,
                        R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (audioService == null)
                {
                    // Offer the option to play unless this track is currently playing.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, CONTEXT_PLAY,
                            R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // Offer the option to play unless this track is currently playing.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        // Play is offered whenever the shown track is not the one currently
                        // playing, including when it is paused.
                        addMenuItemIfAbsent(menu, CONTEXT_PLAY,
                            R.string.audio_context_menu_play);
                    }
                    // Provide an option to pause if this track is currently playing.
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, CONTEXT_PAUSE,
                            R.string.audio_context_menu_pause);
                    }
                    // Provide an option to stop if this track is currently playing or paused.
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItemIfAbsent(menu, CONTEXT_STOP,
                            R.string.audio_context_menu_stop);
                    }
                }
            }
            // Offer a rewind option if this track is not at the start
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                // Rewind appears only when the seek bar shows a position above 0.
                addMenuItemIfAbsent(menu, CONTEXT_REWIND,
                    R.string.audio_context_menu_rewind);
            }
            // Offer the option to delete a file from the cache
            if (audioCache.isInCache(getCurrentFile()))
            {
                // Delete appears whenever the file is in the cache, whichever branch above was
                // taken.
                addMenuItemIfAbsent(menu, CONTEXT_DELETE_CACHED_FILE,
                    R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the item only when the menu does not already hold one with that id, so no id appears
     * twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int name)
    {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, 0, name);
    }

    /**
     * Processes the context menu.
     * @param item The selected item.
     * @return True if the item was handled correctly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // One intent variable serves every case that needs to send a service request.
        Intent intent;

        switch (item.getItemId())
        {
            // Same download path as the options menu, with autoplay off.
            case CONTEXT_DOWNLOAD_ONLY:
                // Download the file, but don't play it
                if (audioCache != null)
                    audioCache.download(getCurrentFile(), false);
                else
                {
                    // This context is not linked to the AudioCache service yet.
                    // Ask the service to queue the download.
                    intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                // Download the file and play it once it is ready
                if (playlist == null) break;
                // Download-and-play needs a real item, because its title goes into the autoplay
                // intent.
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) break;
                // A fresh request code keeps this PendingIntent distinct from earlier ones, since
                // PendingIntents that differ only in their extras are otherwise treated as the
                // same.
                int requestID = RequestCodes.next();
                // Create the intent that will be fired once the file has completely downloaded
                final PendingIntent autoplayIntent =
                        Podcast37887.createPlayIntent(this, playlist, trackIndex,
                                audioItem.title, requestID);
                // A bound cache service receives the PendingIntent through a direct call.
                // Otherwise the PendingIntent travels in the DOWNLOAD intent with AUTOPLAY set to
                // true.
                if (audioCache != null)
                    audioCache.downloadWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
                else
                {
                    // This context is not linked to the AudioCache service yet.
                    // Ask the service to queue the download.
                    intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancel the download
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFile());
                break;
            case CONTEXT_DELETE_CACHED_FILE:
                // Delete the cache file
                if (audioCache != null)
                    audioCache.deleteCachedFile(getCurrentFile());
                else
                {
                    // This context is not linked to the AudioCache service yet.
                    // Ask the service to delete the file.
                    intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case CONTEXT_PLAY:
                // Same path as the play button, following the preferred mode.
                playFromMode(playerMode);
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PAUSE:
                // Pause this if it is currently playing.
                if (isCurrentTrackActive())
                    pausePlayback();
                break;
            case CONTEXT_REWIND:
                // Rewind this track
                if (isPlaylistActive())
                {
                    // Same steps as the rewind item in the options menu.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                            audioCache.setProgress2(current.url, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case CONTEXT_STREAM:
                // Forces streaming regardless of the preferred mode.
                playFromMode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_STOP:
                // Stop this if it is currently playing or paused.
                if (isPlaylistActive())
                    startService(new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * Handles the AudioService broadcasts that onStart registers for: playback state, position,
     * track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action))
            {
                // This broadcast is relevant if it is receiving a cached playlist
                String stateName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.CURRENT_ITEM");
                // A state change updates this screen only when it comes from player type 2, the
                // playlist's current index is the shown track, and the broadcast's item matches
                // that track. Any other state change resets the seek bar, shows the play button
                // and starts the blink, since the shown track is then not the one being played.
                if (playerType == 2 &&
                    playlist != null && item != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    item.isSameAs(playlist.getCurrentItem()))
                {
                    // valueOf throws if the name is null or matches no PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startTimeBlink();
                        // resolveCacheStatus shows the cache entry's state when one exists and
                        // falls back to PLAYING, so a downloaded file that is playing shows its
                        // DOWNLOADED label.
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopTimeBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        // On stop, the bar returns to 0 and the time field blinks.
                        resetSeekBar();
                        startTimeBlink();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        // The Preparing branch returns early, so the goto item is left unchanged
                        // until playback actually starts.
                        startTimeBlink();
                        // If the playlist has a download-first item at this index, then show "Buffering".
                        if (playlist != null)
                        {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable())
                            {
                                // If this is not a cached item, show Buffering status.
                                boolean cached = audioCache != null && audioCache.isInCache(item.url);
                                if (!cached)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    }
                    // Only a change into Playing checks the goto item again.
                    if (state == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else
                {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startTimeBlink();
                }
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
                // Position updates are matched by URL rather than by index, and a null or empty
                // file name never matches.
                if (isCurrentFile(file))
                {
                    int progress = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    // Storing every reported position in the cache lets restoreProgress and
                    // updateSeekBar resume from it later.
                    if (audioCache != null)
                        audioCache.setProgress2(file, progress);
                }
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now-playing text is not shown on this screen
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action))
            {
                // The index defaults to -1 when the extra is missing; showTrack ignores any index
                // for which the playlist returns no item.
                int track = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", -1);
                if (track != trackIndex)
                    showTrack(track);
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action))
            {
                // Display an error if the audio service has been created.
                if (audioService != null)
                    setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Handles the AudioCacheService broadcasts. Apart from LOADED, each one is acted on only when
     * its URL equals the shown track's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
                // Loading either of the two cache files can change which entries exist, so the
                // download items are checked again.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        (filename.equals("Podcast37887_cache.dat"))))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile()))
                {
                    // Update menu item status
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile()))
                {
                    // The download has finished, so the progress bar is hidden and the menu and
                    // status switch to the downloaded state.
                    hideDownloadProgress();
                    updateMenuItems();
                    // Show the downloaded status
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // Store the downloaded status with the current playback position, if any
                    if (audioCache != null && playlist != null)
                    {
                        // If the shown track is the one playing, its current position is stored
                        // with the DOWNLOADED status; otherwise only the status is written.
                        int position = -1;
                        if (isCurrentTrackActive())
                            position = audioService.getPosition();
                        if (position != -1)
                        {
                            audioCache.setProgressStatus(url, position,
                                    CacheItem.CacheState.DOWNLOADED);
                        }
                        else
                            audioCache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile()))
                {
                    // The deletion message shows first, and the posted runnable replaces it after
                    // 4500 ms.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The replacement text reflects the live player state when the
                                // service is bound and playing or paused, and otherwise the file's
                                // cache entry.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else
                                    {
                                        if (audioCache != null)
                                            setStatusText(audioCache.getEntry(getCurrentFile()));
                                    }
                                }
                                else
                                {
                                    if (audioCache != null)
                                        setStatusText(audioCache.getEntry(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast37887_Episode.this,
                        context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile()))
                {
                    // A non-empty message from the service is placed into the error_message
                    // string; otherwise the generic ERROR label is shown.
                    String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    String statusName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATUS");
                    if (statusName != null)
                    {
                        // valueOf throws if the name is not a CacheState constant.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles FileDownloader broadcasts for the shown URL: byte progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile()))
                {
                    // Update the status with the download progress
                    long progress = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown. Only the bytes received so far are
                    // shown, and the progress bar is left alone.
                    if (total > 0)
                    {
                        String message = TimeFormatter.formatProgress(context, progress, total,
                            context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);
                        // Update the progress bar
                        int barProgress = TimeFormatter.toProgressUnits(progress);
                        int barMax = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(barMax);
                            downloadProgress.setProgress(barProgress);
                            // The bar stays visible until the progress reaches the maximum. For
                            // example, 400 of 1000 units shows it, while 1000 of 1000 hides it.
                            downloadProgress.setVisibility(barProgress < barMax ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String message = TimeFormatter.formatProgress(context, progress,
                            context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile()))
                {
                    String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Apply the supplied color (or the toolbar theme color) to the controls and header text
    private void applyColorTheme(int initialColor)
    {
        // Use the attributes toolbar_theme to look up a style id for custom settings
        int color = initialColor;
        // A color of -1 means the color comes from the toolbar_theme attribute. If that attribute
        // resolves to 0, statusColor keeps its current value, which is then applied unchanged.
        if (color == -1)
        {
            int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrId != 0)
            {
                int textColor = ThemeUtils.resolveAttr(this, attrId);
                // The chained assignment updates both the local variable and the field.
                statusColor = color = ThemeUtils.resolveColor(textColor);
            }
        }
        else
            statusColor = color;

        // Playback buttons and status text
        ImageView image = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its color with statusColor.
        if (image != null)
            image.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        TextView field = (TextView)findViewById(R.id.time_current);
        if (field != null)
            field.setTextColor(statusColor);
        field = (TextView)findViewById(R.id.status_text);
        if (field != null)
            field.setTextColor(statusColor);
        field = (TextView)findViewById(R.id.time_total);
        if (field != null)
            field.setTextColor(statusColor);
        // Episode header
        field = (TextView)findViewById(R.id.track_text);
        // The episode header's track and date labels take the same color as the controls.
        if (field != null)
            field.setTextColor(statusColor);
        field = (TextView)findViewById(R.id.date_text);
        if (field != null)
            field.setTextColor(statusColor);
    }

    /**
     * Saves the instance state variables to the bundle.
     * @param out The output bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        // Only the track index is saved; onStart fetches the playlist again from
        // Podcast37887_PlaylistManager.
        out.putInt(TRACK_INDEX_KEY, trackIndex);
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Called when the Episode activity resumes.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Restores the instance state variables.
     * @param savedInstanceState The bundle containing the instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Called when the activity is started. */
    @Override
    protected void onStart()
    {
        super.onStart();

        // If the current track is not set, use the current playlist index
        if (playlist == null)
            playlist = Podcast37887_PlaylistManager.getCurrentPlaylist();
        // Without a playlist, one is fetched from Podcast37887_PlaylistManager. A known
        // trackIndex, from a restore or an earlier showTrack, takes priority over the TRACK_INDEX
        // extra of the launching intent.
        if (playlist != null)
        {
            int newIndex;
            if (trackIndex != -1)
            {
                newIndex = trackIndex;
                showTrack(newIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1)
                        showTrack(newIndex);
                }
            }
        }

        // Read the preferred playback mode
        playerMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio playback service
        if (!serviceBound && !serviceBinding)
        {
            // The flag is set before bindService so that a second onStart does not bind again
            // while the first connection is still pending.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // The START intent carries player type 2, the same type this screen uses in every PLAY
            // intent.
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and bind to the audio cache service
        if (!cacheBound && !cacheConnecting)
        {
            cacheConnecting = true;
            Intent intent = new Intent(
                    "com.mivorio.dev453956.app993467.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Because the service is started as well as bound, it keeps running after onStop
            // unbinds; BIND_IMPORTANT asks the system to treat it with the client's priority.
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCache != null)
        {
            // On a restart with the cache still bound, the same two cache files are selected and
            // loaded again.
            audioCache.switchCache("audio_cache.dat");
            audioCache.loadCache("Podcast37887_cache.dat");
        }

        // Register media broadcast receivers
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Brings the seek bar up to date in case the service is already bound; without a bound
        // service the method returns early.
        updateSeekBar();
    }

    /** Called when the activity stops. The activity remains active in memory but will not receive input or user events. */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the cache (queue a request)
        AudioCacheService.saveCache(this, audioCache);

        // The cache save just above runs while audioCache is still set, so it has to come before
        // the unbinding below, which clears that field. Unbinding also happens when only
        // serviceBinding is set, because bindService has already been called.
        if (serviceBound || serviceBinding)
        {
            // Unbind the audio service
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheConnecting)
        {
            // Unbind the audio cache service
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCache = null;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cleared views are looked up again on the next use. progressUpdater also stops
        // posting itself once seekBar is null.
        statusText = null;

        // Clear the UI variables
        seekBar = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The blink timer is stopped here rather than in onStop, so it keeps ticking while the
        // activity is stopped.
        stopTimeBlink();
    }

    @Override
    public void onBackPressed()
    {
        // finish runs before the base handling of the back press.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad into the same container that onCreate uses.
        AdManager.load(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onNewIntent(Intent intent)
        {
            // Extract the current intent
            if (intent != null)
            {
                // setIntent makes later getIntent calls, such as the one in onStart, see the new
                // TRACK_INDEX.
                setIntent(intent);
                // If the manager has no playlist, the current one is kept.
                Playlist newPlaylist = Podcast37887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                    playlist = newPlaylist;

                // Show the requested track
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                // A missing extra gives -1 and leaves the shown track unchanged.
                if (track != -1)
                    showTrack(track);
            }
        }

    /**
     * Called when a toolbar color swatch is available.
     *
     * @param textColor The color to apply to the controls and header text.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // Update the button background and time label color to match
        if (color != -1)
        {
            // A color of -1 leaves the backgrounds alone, but textColor is still applied, and a
            // textColor of -1 makes applyColorTheme fall back to the theme.
            toolbarSwatch = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatch);
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatch);
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        // This layout holds the music_controls stub and the header and description views that
        // showTrack fills.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays, streams or downloads the selected track depending on its cache status
     */
    private void playFromMode(PlayerType playerType)
    {
        // Make the service use this playlist before playing.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service gets this playlist before any PLAY intent is sent, so the TRACK_INDEX sent
        // below refers to this list; setActive(true) is called on the service in the same step.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Items that are neither assets nor local files go through the cache, while assets and
        // local files play directly. Live streams and items that cannot be downloaded return
        // without playing. The rest play from the cache when cached, stream in STREAM mode, or
        // else queue a download if canDownload allows it.
        if (!item.isAsset() && !item.isLocalFile())
        {
            if (item.isLiveStream() || !item.isDownloadable()) return;

            if (audioCache == null)
            {
                // Playing a remote item needs the cache service, so an unbound cache stops here
                // with a toast.
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCache.isInCache(item.url))
            {
                // Play the file from the cache
                Intent intent = new Intent(
                    "com.mivorio.dev453956.app993467.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
                // Get the current file position and pass it as an optional intent parameter
                int progress = getSeekPosition();
                // The seek bar position becomes SEEK_TO and is also written to the cache, so
                // playback and the saved entry start from the same point. For example, a bar at
                // 65000 resumes there.
                intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", progress);
                audioCache.setProgress2(item.url, progress);
                // The status shows STREAMING only if the service is already on this same URL and
                // streaming it; otherwise it shows PLAYING.
                setStatusText(audioService != null &&
                    isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ?
                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBind(intent);
            }
            else if (playerType == PlayerType.STREAM)
            {
                // Stream the file from the server
                Intent intent = new Intent(
                    "com.mivorio.dev453956.app993467.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
                // Get the current file position (if any) and pass it as an optional intent parameter
                int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", progress);
                audioCache.setProgress2(item.url, progress);
                // In STREAM mode the status shows PLAYING only if the service is already on this
                // URL and playing it from the cache; otherwise it shows STREAMING.
                setStatusText(audioService != null &&
                    isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ?
                    CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAndBind(intent);
            }
            else if (canDownload(item.url))
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    // A download needs external storage; without it a toast is shown and nothing
                    // is queued.
                    boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                    if (!externalStorageAvailable)
                        Toast.makeText(this, R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                    else
                    {
                        // Queue the download request
                        // Store the current file position before downloading
                        int progress = getSeekPosition();
                        audioCache.setProgress2(item.url, progress);
                        // The download-only paths pass false where this one passes true; a false
                        // result shows error_unable_to_start_download.
                        boolean success = audioCache.download(url, true);
                        if (!success)
                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else
        {
            // Play the cached or local file
            Intent intent = new Intent(
                "com.mivorio.dev453956.app993467.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            // Get the current file position and pass it as an optional intent parameter
            int progress = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", progress);
            // The position is saved only when the cache is bound, because local playback does not
            // depend on it.
            if (audioCache != null)
                audioCache.setProgress2(item.url, progress);
            setStatusText(CacheItem.CacheState.PLAYING);
            startAndBind(intent);
        }
    }

    /** Starts the audio service if it is stopped and binds to it */
    private void startAndBind(Intent intent)
    {
        // Actually start the service (it may already be running)
        startService(intent);
        // Only bind to the service if it isn't already bound
        if (!serviceBound)
        {
            // serviceBinding is set before binding, as in onStart, so onStop unbinds even if the
            // connection has not arrived yet.
            serviceBinding = true;
            // When this bind completes, onServiceConnected refreshes the seek bar; an existing
            // binding gets that refresh right away in the else branch.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /** Sets the status of the status text object */
    private void setStatusText(CacheItem.CacheState cacheState)
    {
        // The status field is looked up once and reused, and setStatusMessage shares the same
        // reference.
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            // Don't bother setting the text if the status is 'stopped' or 'ready'
            if (cacheState == CacheItem.CacheState.STOPPED ||
                cacheState == CacheItem.CacheState.READY)
            {
                // STOPPED and READY blank the field instead of showing a label, so a stopped track
                // shows no status.
                statusText.setText("");
            }
            else
                statusText.setText(cacheState.getLabel(this));
        }
    }

    /** Sets status text that is not implicitly tied to the cache state */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Returns the cache entry's state for url, or defaultStatus when the cache is unbound or
     * reports NONE. For example, a DOWNLOADED entry with a PLAYING default yields DOWNLOADED,
     * while an unknown URL yields PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState defaultStatus)
    {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCache != null)
            status = audioCache.getEntry(url);
        if (status == CacheItem.CacheState.NONE)
            status = defaultStatus;
        return status;
    }

    /** Shows the details for the specified track index */
    private void showTrack(int index)
    {
        // If the playlist has no item at index, nothing changes, so trackIndex only ever points at
        // an existing item.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A date that DateParser can read becomes a relative span measured against now,
                // with minute resolution and abbreviated months; a date it cannot read is shown as
                // its raw text.
                if (!(item.date == null || item.date.length() == 0))
                {
                    Date now = new Date();
                    Date date = DateParser.parse(item.date);
                    if (date != null)
                    {
                        long longDate = date.getTime();
                        long longNow = now.getTime();
                        dateText = DateUtils.getRelativeTimeSpanString(longDate, longNow, DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else
                        dateText = item.date;
                }

                // Update the title
                TextView text = (TextView)findViewById(R.id.title_text);
                if (text != null)
                    text.setText(title);

                // Update the optional "track x of y" label
                text = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The label uses a one-based position: trackIndex 0 in a playlist of 12 passes
                    // 1 and 12 to the x_of_y string.
                    String trackText = this.getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());
                    if (text != null)
                    {
                        text.setText(trackText);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Update the date label
                text = (TextView)findViewById(R.id.date_text);
                // The date label is hidden when the item has no date.
                if (dateText != null && dateText.length() > 0)
                {
                    if (text != null)
                    {
                        text.setText(dateText);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Update the description - show a default entry if a description is not present
                text = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description string; an empty one is shown as it
                // is.
                if (text != null)
                    text.setText(description == null ? getString(R.string.no_description) : description);

                // Show or hide the artist information field and their label
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // A null artist counts as empty. The heading, divider line and text are then
                // hidden together, and otherwise shown together.
                String artist = item.artist != null ? item.artist : "";
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Immediately update the cache status if the cache is ready
                updateCacheStatus(item.url);

                // Hide the download progress unless this item is downloading.
                CacheItem.CacheState entryStatus = CacheItem.CacheState.NONE;
                // The progress bar stays only if the cache reports this URL as DOWNLOADING; with
                // the cache unbound the entry counts as NONE and the bar is hidden.
                if (audioCache != null)
                    entryStatus = audioCache.getEntry(item.url);
                if (entryStatus != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // Position and time the seekbar to match the selected track
                resetSeekBar();
                // The bar is reset first, so a track without a saved position starts at 0 instead
                // of keeping the previous track's position.
                restoreProgress(item.url);
                // The seek bar maximum is the duration times 1000: a duration of 90 gives 90000,
                // which matches the scale of the positions the service reports.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                // Update the 'goto current track' command
                updateGotoTrackItem();

                // Update the Download, Cancel and Delete menu items
                updateMenuItems();

                // Show the appropriate button for the current service status
                if (audioService != null)
                {
                    // The branches below mirror the STATE_CHANGED handling in
                    // AudioServiceReceiver, but they read the state straight from the bound
                    // service.
                    updatePlayButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startTimeBlink();
                        String url = this.getCurrentFile();
                        setStatusText(resolveCacheStatus(url, CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startTimeBlink();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopTimeBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startTimeBlink();
                        // If the playlist has a download-first item at this index, then show "Buffering".
                        if (playlist != null)
                        {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable())
                            {
                                // If this is not a cached item, show Buffering status.
                                boolean cached = audioCache != null && audioCache.isInCache(item.url);
                                if (!cached)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                StringBuilder sb = new StringBuilder();
                sb.append("Podcast (").append(AppResources.getResourceName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time, and the container's click follows the
     * same state: it pauses while playing and plays otherwise.
     */
    private void updatePlayButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClick : playClick);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call, which replaces a reference cleared in
        // onStop.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        // currentTrack needs both the same playlist and the same index; only then are the
        // service's duration and position shown.
        boolean currentTrack = samePlaylist && audioService.currentIndex == trackIndex;

        if (audioService.isPrepared() && currentTrack)
        {
            // Update the playback progress for the current file
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            // Positions of 0 or less show as 0:00.
            if (seekPosition > 0)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0)
                setTotalTime(TimeFormatter.formatTime(duration));
            else
                setTotalTime("0:00");
            // Polling starts only while playing; progressUpdater then posts itself again every
            // 1000 ms.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            // Otherwise the bar shows the position saved in the cache, read through indexOf. If
            // the cache is unbound or there is no item, the bar goes to 0 and the time label is
            // left as it was.
            AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
            if (audioCache != null && item != null)
            {
                // If there is a cached playback position, seek to it
                int seekPosition = audioCache.indexOf(item.url);
                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        // The listener is replaced on every call. A change made by the user seeks the service only
        // when the shown track is the one playing, but it always updates the label and the cached
        // position, so dragging on another episode sets where that episode will start.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar sk, int seekPosition, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    // Verify the current playlist and track
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && audioService.currentIndex == trackIndex)
                        audioService.seekTo(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    // Immediately update the cache
                    if (audioCache != null)
                        audioCache.setProgress2(getCurrentFile(), seekPosition);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar sk) {}
            @Override
            public void onStopTrackingTouch(SeekBar sk) {}
        });

        // The pause button shows only when the service is playing this very track.
        updatePlayButtons(audioService.isPlaying() && currentTrack);
    }

    /**
     * Stops posting itself once the seek bar has been cleared, the service has unbound, or
     * playback is no longer running; a paused service gets one last update and no further posts.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = samePlaylist && audioService.currentIndex == trackIndex;

                if (currentTrack)
                {
                    // Update the playback progress for the current file
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void stopTimeBlink()
    {
        // The blink timer stops where it is, and the field keeps whatever visibility the last tick
        // set.
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    private void startTimeBlink()
    {
        // Blinking needs timeCurrent, which setCurrentTime looks up; the field is made visible at
        // once so each cycle starts from visible.
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /** Sets the text of the current time field */
    private void setCurrentTime(String text)
    {
        // The field is looked up on first use, and startTimeBlink relies on this lookup having
        // happened.
        if (timeCurrent == null)
            timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(text);
    }

    /** Sets the text of the total time field */
    private void setTotalTime(String text)
    {
        if (timeTotal == null)
            timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(text);
    }

    /** Hides the download progress bar */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /** Returns the URL of the selected track, or an empty string */
    private String getCurrentFile()
    {
        // Returns an empty string when there is no item, and broadcast handlers skip empty URLs,
        // so "" never matches a broadcast.
        String result = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                result = item.url;
        }
        return result;
    }

    /**
     * Returns the audio seek bar, or searches for it if it is null.
     */
    private SeekBar getSeekBar()
    {
        // Shared lookup for the seek bar used by getSeekPosition, restoreProgress, the rewind
        // paths and the position receiver.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    private void resetSeekBar()
    {
        // Sets both the bar and the time label to zero, even if the bar cannot be found.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Updates the 'Goto current track' item. This should be used whenever the
     * current track selection changes.
     */
    private void updateGotoTrackItem()
    {
        // The menu is invalidated only when the visibility actually changes, which avoids a
        // rebuild on every track or state update.
        if (gotoTrackItem == null)
            return;

        // Show or hide the 'Goto current track' item
        boolean prior = gotoTrackItem.isVisible();
        // Only show the menu item if the audio service exists, a track is selected,
        // the service playlist is the same as the Podcasts list,
        // and the selected track isn't the current track
        boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() &&
                !(playlist != null && playlist.getCurrentIndex() == trackIndex);
        // Toggle the menu button on/off
        if (prior != show)
        {
            gotoTrackItem.setVisible(show);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Checks only the playlist; isCurrentTrackActive adds the index check.
     */
    private boolean isPlaylistActive()
    {
        // The playlist is active if the audio service exists and the
        // playlist managed by the service is the same as the Podcasts playlist.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the service holds this playlist and its current index is the shown track.
     */
    private boolean isCurrentTrackActive()
    {
        // The current track is active when the playlist is active
        // and the selected track is the current one.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * Rejects null and empty values before comparing with the shown track's URL.
     */
    private boolean isCurrentFile(String url)
    {
        return url != null && url.length() > 0 && url.equals(getCurrentFile());
    }

    private boolean isQueuedOrDownloading(String file)
    {
        // Without a bound cache, nothing counts as queued.
        if (audioCache == null)
            return false;
        CacheItem.CacheState status = audioCache.getEntry(file);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * For example, NONE, CANCELLED or ERROR allow a download, while QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING do not; an unbound cache returns false.
     */
    private boolean canDownload(String file)
    {
        if (audioCache == null) return false;
        CacheItem.CacheState status = audioCache.getEntry(file);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    private void pausePlayback()
    {
        // The cache entry is marked PAUSED before the PAUSE intent is sent, so the saved status
        // matches even before the service broadcasts its state change.
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex)
        {
            if (audioCache != null)
                audioCache.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PAUSE",
                null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /** Updates the download-related options menu items */
    private void updateMenuItems()
    {
        // Applies the same visibility rules as onPrepareOptionsMenu, but changes only items whose
        // visibility differs and invalidates the menu once at the end if anything changed.
        boolean changed = false;
        if (audioCache != null && playlist != null)
        {
            String url = this.getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCache.isInCache(url);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean show = isDownloadable && canDownload(url);
                if (visible != show)
                {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible= cancelDownloadItem.isVisible();
                boolean show = isDownloadable && isQueuedOrDownloading(url);
                if (visible != show)
                {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean show = item != null && item.isDownloadable() && audioCache.isInCache(url);
                if (visible != show)
                {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed)
            supportInvalidateOptionsMenu();
    }

    private void restoreProgress(String url)
    {
        // If there is a cached playback position, seek to it
        if (audioCache != null)
        {
            // Only positive saved values move the bar; 0 or a negative value leaves it where it
            // is, which after resetSeekBar is 0.
            int pos = audioCache.indexOf(url);
            if (pos > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            }
        }
    }

    private void updateCacheStatus(String url)
    {
        // Update the cache status field
        if (audioCache != null)
        {
            // The label comes straight from the cache entry, so STOPPED or READY clear the field
            // through setStatusText.
            CacheItem.CacheState entryStatus = audioCache.getEntry(url);
            setStatusText(entryStatus);
        }
    }

    /** Returns the seek bar progress position, or 0 if there is no seek bar */
    private int getSeekPosition()
    {
        // Returns 0 when no seek bar can be found, so PLAY intents then start from the beginning.
        int result = 0;
        if (getSeekBar() != null)
            result = seekBar.getProgress();
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The reachability check goes to the shared static helper, with the string "material" as
        // its argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same title resource that onCreate sets on the toolbar.
        return getString(R.string.Podcast37887_activity_title);
    }
}
