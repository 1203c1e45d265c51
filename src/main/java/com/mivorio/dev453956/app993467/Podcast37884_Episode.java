/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel and delete it. In onStart the activity binds to AudioService for playback
 * and to AudioCacheService for downloads and saved positions, and registers three local broadcast
 * receivers; onStop undoes all of this. Broadcasts from playback, the cache and the downloader
 * update the status line, the seek bar, the play/pause buttons and which menu items are visible.
 * Every one of these updates refers to the playlist item at trackIndex. Most actions call a bound
 * service directly and, when none is connected, send a start-service intent with the matching
 * action instead.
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

/**
 * Service connection callbacks, LocalBroadcastManager receivers, the Handler and the seek bar
 * posts all run on the main thread. The fields below can therefore be shared without locking. The
 * key shared state is playlist, trackIndex, audioService and audioCacheService, and any of the
 * three objects can be null at any time.
 */
public class Podcast37884_Episode extends MivorioActivity {
    /**
     * Item ids for the context menu are built in onCreateContextMenu and matched in
     * onContextItemSelected. They must stay distinct from each other, because addMenuItem skips an
     * id that is already present.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * A static switch shared by every instance. When it is false, onCreateContextMenu leaves out
     * the download entries, and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Bound to the looper of the thread that creates the activity. It is used only to post the
     * delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means the id has not been looked up yet; onCreate fills it in from
     * AppResources.getAnalyticsId.
     */
    int podcastResourceId = -1;
    /**
     * Set before bindService is called, so onStart does not bind a second time while a connection
     * is still pending. Cleared only in onStop, after unbindService.
     */
    private boolean serviceBindRequested;
    /**
     * Becomes true only when onServiceConnected obtains a non-null service; startAudioService
     * reads it to decide between binding and refreshing the seek bar.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance. When get() yields null, the
            // connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;
            // Runs before the playlist is reconciled, so the seek bar first reflects whatever the
            // service reports for the shown track.
            updateSeekBar();

            // When this screen already has a playlist: if the service holds the same one, the
            // service's instance is adopted so its current index and state are used. If the
            // service holds a different one, ours replaces it only when the service is not
            // preparing, playing or paused, so a running session is not taken over. A null or
            // empty service playlist is replaced unconditionally.
            if (playlist != null) {
                Playlist ap = audioService.getPlaylist();

                if (ap != null && ap.size() != 0) {
                    if (playlist.isSamePlaylist(ap)) {
                        playlist = ap;
                    } else {
                        if (ap.playbackState != AudioService.PlaybackState.Preparing &&
                            ap.playbackState != AudioService.PlaybackState.Playing &&
                            ap.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value that every intent sent from this screen
                            // carries in PLAYER_TYPE. The STATE_CHANGED handler only reacts to
                            // broadcasts of that type.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Menu visibility depends on audioService, so the menu is rebuilt once the service
                // is known.
                supportInvalidateOptionsMenu();

                // Blinking resumes only if the shown index is the playlist's current index and the
                // service is paused on that same item. Comparing the items as well as the indexes
                // keeps a paused track with an equal index from triggering it.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            startProgressBlink();
                        }
                    }
                }
            } else {
                // Adopt the service's playlist if it belongs to this activity
                Playlist ap = audioService.getPlaylist();

                // The service's playlist is adopted only when the service uses player type 2, and
                // only when this class name equals the playlist's className or contains its
                // classNameFragment. After that, the track the service is on is displayed.
                if (ap != null && ap.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast37884_Episode.this.getClass().getName();

                        if (activityClassName.equals(ap.className)
                                || activityClassName.contains(ap.classNameFragment)) {
                            playlist = ap;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connection state is cleared here. serviceBindRequested stays true, so
            // onStart does not bind again, and onStop still calls unbindService.
            serviceBound = false;
            audioService = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Comes from Podcast37884_PlaylistManager.getCurrentPlaylist or is adopted from the service.
     * While it is null, showTrack and most menu and playback paths do nothing.
     */
    private Playlist playlist;
    /**
     * Static, so every instance of this screen shares one helper for the parent reachability
     * check.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means no track is shown. showTrack changes it only after the playlist returns an item for
     * the index. It is saved under "Track" and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * These menu item references are captured in onCreateOptionsMenu. They are null until the
     * options menu exists, which is why every updater checks them first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean showShareAction = true;
    private AudioCacheService audioCacheService;
    /**
     * Connects to the cache service. The cache must be loaded before cache states and saved
     * positions for the shown track can be read.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Unlike the audio connection, cacheBound is set even when the reference yields null.
            // The checks below then skip all cache work.
            cacheBound = true;

            if (audioCacheService != null) {
                // switchCache followed by loadCache is also done in onStart when already bound.
                // The LOADED receiver accepts either of these two file names.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadCache("Podcast37884_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.url);

                        // isPlaying is true when the service is on this playlist at the shown
                        // index. In that case the saved position is not restored, because
                        // updateSeekBar and progressUpdater show the live position.
                        boolean isPlaying = false;

                        if (audioService != null) {
                            Playlist ap = audioService.getPlaylist();

                            if (playlist.isSamePlaylist(ap) && audioService.currentIndex == trackIndex) {
                                isPlaying = true;
                            }
                        }

                        if (!isPlaying) {
                            restoreSeekProgress(item.url);
                        }
                    }

                    // Now that cache states can be read, the download, cancel and delete menu
                    // items are brought in line with them.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Looked up on first use and cleared in onStop, so the view is found again after a restart.
     */
    private SeekBar seekBar;

    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Returns the seek bar progress, or 0 without a seek bar. playEpisode sends it as SEEK_TO.
     * Progress is in milliseconds, because showTrack sets the maximum to duration seconds times
     * 1000: with a 125 s episode the maximum is 125000, and a progress of 30000 starts playback 30
     * s in.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * Same pattern as the audio binding flags: requested is set before bindService, and bound is
     * set in onServiceConnected.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    /**
     * Flipped by the blink runnable; it decides whether the next tick shows or hides
     * currentTimeText.
     */
    private boolean statusVisible;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * STREAM until onStart reads the preference. It is passed to playEpisode by the play button
     * and by MENU_PLAY, while MENU_STREAM always uses STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Each time BlinkTimer runs this runnable, currentTimeText alternates between hidden and
     * visible. The first run hides it because statusVisible starts false. stopProgressBlink forces
     * the text back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                if (statusVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);

                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Returns the cache service's state for the file unless that state is NONE or no service is
     * bound; in either of those cases backupStatus is returned. For example, a stream with no
     * cache entry yields NONE, so a PLAYING backup makes the status line read as playing.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileUri, CacheItem.CacheState backupStatus) {
        CacheItem.CacheState cs = CacheItem.CacheState.NONE;

        if (audioCacheService != null)
            cs = audioCacheService.getEntry(fileUri);

        if (cs != CacheItem.CacheState.NONE)
            return cs;
        else
            return backupStatus;
    }

    /**
     * A starting tint that applyColorTheme overwrites once it has a color from the theme or from
     * the toolbar swatch.
     */
    private int tintColor = -0x20000001;
    private int toolbarColor;

    /**
     * An argument of -1 means the color is resolved from the toolbar_theme attribute. If that
     * attribute resolves to 0, tintColor keeps its previous value. The parameter shadows the
     * toolbarColor field, so only the local changes. The tint is then applied to each control that
     * exists in the layout.
     */
    private void applyColorTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarColorAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarColorAttr != 0) {
                toolbarColor = ThemeUtils.resolveColor(ThemeUtils.resolveAttr(this, toolbarColorAttr));
                tintColor = toolbarColor;
            }
        } else
            tintColor = toolbarColor;

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            // SRC_IN replaces the icon's color with the tint while keeping its alpha, so the icon
            // shape is unchanged.
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setTextColor(tintColor);

        // This local shadows the statusText field, so the cached field is not touched here.
        TextView statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setTextColor(tintColor);

        timeView = (TextView) findViewById(R.id.time_total);

        if (timeView != null)
            timeView.setTextColor(tintColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);

        if (trackText != null)
            trackText.setTextColor(tintColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);

        if (dateText != null) dateText.setTextColor(tintColor);
    }

    /**
     * startService keeps the service running after this screen unbinds. Binding happens only when
     * not already bound, and in that case onServiceConnected refreshes the seek bar. When already
     * bound that callback will not run again, so the seek bar is refreshed directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so branches that can offer the same
     * action do not create duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service and a playlist, the menu gets only its header title and no
        // items.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // Downloadable episodes that are not cached yet also get the download options
            if (item != null && item.isDownloadable() && !audioCacheService.isInCache(getCurrentTrackUri())) {
                // Download entries require the global switch and a cache state that isDownloadable
                // accepts, for example NONE or CANCELLED but not QUEUED or DOWNLOADED.
                if (downloadsEnabled && isDownloadable(getCurrentTrackUri())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isDownloading(getCurrentTrackUri()))
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                String fileUri = getCurrentTrackUri();
                // Streaming is offered only when the cache state is none of STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
                boolean notPlayable = false;

                if (audioCacheService != null) {
                    CacheItem.CacheState cs = audioCacheService.getEntry(fileUri);
                    notPlayable = cs == CacheItem.CacheState.STREAMING || cs == CacheItem.CacheState.DOWNLOADING ||
                            cs == CacheItem.CacheState.DOWNLOADED || cs == CacheItem.CacheState.PLAYING ||
                            cs == CacheItem.CacheState.PAUSED;
                }

                if (!notPlayable)
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

                // isCurrentTrackActive returns false without a service, so the isPlaying calls
                // after it are reached only with a bound service.
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                if (isCurrentTrackActive() &&
                    (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            } else {
                // Show start/stop playback options only
                if (audioService == null) {
                    // In this branch audioService is null, so isCurrentTrackActive is false and
                    // Play is added without isPlaying being evaluated.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered unless this track is active and playing, and Pause only when
                    // it is. Stop is offered while it is active and playing or paused. So an
                    // active, paused track gets Play and Stop.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                    if (isCurrentTrackActive() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // This reads the field directly, which is null after onStop until something looks the
            // seek bar up again, and rewind is offered only past position 0.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0)
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered in both branches whenever the shown track's file is in the cache.
            if (audioCacheService.isInCache(getCurrentTrackUri()))
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case MENU_PLAY:
                playEpisode(playerMode);
                getActivityTitleForAnalytics();
                return true;

            case MENU_PAUSE:
                // Pause only reaches the service when the shown track is the one the service
                // holds.
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;

            case MENU_STOP:
                // Stop needs only the same playlist in the service, whatever its current track is.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Seeks the service to 0 and clears the stored progress of the playlist's current
            // item, which may differ from the shown track. The seek bar is reset only when the
            // shown track is the active one.
            case MENU_REWIND:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();

                        if (ai != null)
                            audioCacheService.setProgress2(ai.url, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null) {
                        // Each PendingIntent gets a fresh request code, so Android does not merge
                        // it with an earlier pending intent that has an equal Intent.
                        int rc = RequestCodes.next();
                        PendingIntent pIntent = Podcast37884.buildPlayIntent(this, playlist,
                                trackIndex, ai.title, rc);

                        if (audioCacheService != null) {
                            audioCacheService.downloadWithAutoplay(getCurrentTrackUri(), false, true, pIntent);
                        } else {
                            // Without a bound cache service, the same request goes to the service
                            // as a DOWNLOAD intent, with AUTOPLAY set and the play PendingIntent
                            // attached.
                            intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentTrackUri());
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", pIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }

            case MENU_STREAM:
                // Streams regardless of the play-mode preference.
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    // Download without autoplay; the intent fallback sets AUTOPLAY to false.
                    audioCacheService.download(getCurrentTrackUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                return true;

            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentTrackUri());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                return true;

        }

        return super.onContextItemSelected(item);
    }

    /* Create the screen */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers and before onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37884_activity_title);

        ViewStub infoStub = (ViewStub) findViewById(R.id.music_controls);

        if (infoStub != null) {
            // Inflates episode_controls in place of the stub. With NO_ID as the inflated id, the
            // inflated root keeps the id from its own layout.
            infoStub.setLayoutResource(R.layout.episode_controls);
            infoStub.setInflatedId(View.NO_ID);

            View inflated = infoStub.inflate();

            if (inflated == null)
                infoStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // The buttons get click listeners and are registered for the context menu, so a long press
        // opens the menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (podcastResourceId == -1)
            podcastResourceId = AppResources.getAnalyticsId(this,
                    "com.mivorio.dev453956.app993467.Podcast37884");

        // The restored index is displayed by onStart, which shows trackIndex when it is not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37884_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // Ads are loaded into contentAdLayout here and again in onDelayedAdLoad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);

        // Volume keys adjust the music stream while this screen is in front, even before playback
        // starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tints the controls from the theme now. onToolbarSwatchReady later re-tints them with the
        // swatch's content color.
        applyColorTheme(-1);
    }

    /**
     * Picks the playback route in this order. A local file or resource plays directly. A
     * downloadable non-live item plays from the cache if present. Otherwise it streams in STREAM
     * mode, or in any other mode downloads with autoplay. A false from isValidIndex, or a null
     * item, does nothing.
     */
    private void playEpisode(PlayerType playerType) {
        // The service gets this playlist before any PLAY intent, so TRACK_INDEX refers to our
        // list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar stands. The position is also stored in
                    // the cache so that it can be restored later.
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);

                    if (audioCacheService != null)
                        audioCacheService.setProgress2(item.url, position);

                    // The status is set before the service confirms playback; the next
                    // STATE_CHANGED broadcast replaces it.
                    setStatusFromCache(CacheItem.CacheState.PLAYING);
                    // Start the service to begin playback
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    // Downloadable items need the cache service to decide between cache, stream
                    // and download, so without it the user only sees a toast.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (audioCacheService.isInCache(item.url)) {
                        Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);
                        audioCacheService.setProgress2(item.url, position);
                        // Shows STREAMING if the service's current item is this file and the
                        // service is streaming it, otherwise PLAYING, because the file is already
                        // cached.
                        setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                && audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                : CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                        return;
                    }

                    // In STREAM mode the item plays without being downloaded first. The status
                    // reads PLAYING only if the service reports playing from the cache.
                    if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);
                        audioCacheService.setProgress2(item.url, position);
                        setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING
                                : CacheItem.CacheState.STREAMING);
                        startAudioService(intent);
                        return;
                    }

                    // Any other mode downloads the file with the second argument true. The
                    // position is stored first so that later playback from the cache can resume
                    // there. Nothing happens if the cache state is QUEUED, DOWNLOADING, DOWNLOADED
                    // or PLAYING, or if the URL is empty.
                    if (isDownloadable(item.url)) {
                        String url = item.url;

                        if (url != null && url.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress2(item.url, getSeekPosition());

                                if (!audioCacheService.download(url, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }

                            // Reached when a URL exists but external storage is not available, so
                            // the download is not started.
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept for onPrepareOptionsMenu, updateCacheMenuItems and
        // updateGoToCurrentItem; any item missing from the menu resource stays null.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When enabled, share always shows as an action with its own icon; otherwise it is removed
        // from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Miscellaneous menu items handling
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only preferences and share break out of the switch to reach startActivity below; every
        // other case returns on its own.
        Intent intent;

        switch ((item.getItemId())) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share:
                String podcastTitle = "";
                // Without a playlist item, the shared text is the activity title.
                String shareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);

                    if (episode != null) {
                        String title = episode.title;
                        String artist = episode.artist;
                        String album = episode.album;
                        String dateText = episode.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasAirDate = dateText != null && dateText.length() > 0;

                        // Builds "title (artist, album, date)" from whichever parts are present,
                        // then appends a space and the episode URL. For example, with artist A and
                        // a parseable date but no album, the text is "title (A, <abbreviated
                        // date>) url". A date that does not parse is left out of the parentheses.
                        if (hasArtist || hasAlbum || hasAirDate) {
                            String caption = title + " (";

                            if (hasArtist) {
                                caption += artist;

                                if (hasAlbum)
                                    caption += ", " + album;

                                if (hasAirDate) {
                                    Date d = DateParser.parse(dateText);

                                    if (d != null) {
                                        caption += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                caption += album;

                                if (hasAirDate) {
                                    Date d = DateParser.parse(dateText);

                                    if (d != null) {
                                        caption += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAirDate) {
                                Date d = DateParser.parse(dateText);

                                if (d != null) {
                                    caption += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = caption + ")";
                        }

                        podcastTitle = title + " ";
                        podcastTitle += episode.url;
                        shareText = podcastTitle;
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The string resource listening_to is filled with the composed text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;

            case R.id.rewind:
                // Same rewind steps as the MENU_REWIND context action.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();

                        if (ai != null)
                            audioCacheService.setProgress2(ai.url, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 means the playlist has no current track, so the user gets a toast
                    // instead.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;

            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentTrackUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentTrackUri());
                    downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                return true;

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentTrackUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentTrackUri());
                    startService(deleteIntent);
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only by the preferences and share cases.
        startActivity(intent);
        return true;
    }

    /* Prepares the menu if it must be displayed */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the goto current track item only while this playlist is playing
        // and another track than the shown one is current.
        if (goToCurrentItem != null) {
            boolean gotoEnabled;

            if (playlist != null && audioService != null) {
                // isPlaying here means only that the service holds the same playlist; its playback
                // state is not checked.
                boolean isPlaying = false;
                Playlist ap = audioService.getPlaylist();

                if (playlist.isSamePlaylist(ap))
                    isPlaying = true;

                int currentTrackIndex = playlist.getCurrentIndex();

                gotoEnabled = (isPlaying && currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            } else
                gotoEnabled = false;

            goToCurrentItem.setVisible(gotoEnabled);
        }

        // For a downloadable item that is not cached: download is shown when its state allows a
        // download, and cancel while it is QUEUED or DOWNLOADING. Once the file is cached, only
        // delete is shown. Without downloads enabled, a cache service or a playlist, all three are
        // hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentTrackUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() &&
                (!audioCacheService.isInCache(fileUri));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isDownloading(fileUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() &&
                    audioCacheService.isInCache(getCurrentTrackUri()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Returns the activity title used in the Analytics reports.
    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the same resource title that onCreate sets on the toolbar.
        return getString(R.string.Podcast37884_activity_title);
    }

    // Returns the type code used for this activity in the Analytics reports.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate; -1 is saved when no track was shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Each onStart can re-read the playlist, shows a track, re-reads the play mode so a preference
     * change applies on return, binds both services if needed and registers receivers. onStop
     * clears the flags and fields checked here, so every start after a stop repeats all of this
     * once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast37884_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (newTrackIndex != -1)
                        showTrack(newTrackIndex);
                }
            }
        }

        playerMode = PodcastPreferences.getPlayMode(this);

        // The playback service is only bound here, not started; BIND_AUTO_CREATE keeps it alive
        // while bound. startAudioService also starts it once playback is requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. BIND_IMPORTANT raises its priority to that
        // of this visible client. If it is already bound, only the cache files are switched and
        // reloaded.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // Start and bind to the audio cache service
            final Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadCache("Podcast37884_cache.dat");
            }
        }

        // Receivers are created and registered only while their field is null; onStop unregisters
        // them and sets the fields back to null.
        if (audioServiceReceiver == null) {
            // Register to receive playback updates from the AudioService
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            // Register to receive file download updates from the FileDownloader
            IntentFilter DLfilter = new IntentFilter("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADED");
            DLfilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS");
            DLfilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED");
            DLfilter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR");
            DLfilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, DLfilter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter CacheFilter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
            CacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
            CacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
            CacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
            CacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
            CacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
            CacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
            CacheFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING");
            CacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                        CacheFilter);
            }
        }

        // If the services are not connected yet, this only finds the seek bar; onServiceConnected
        // calls it again with a service.
        updateSeekBar();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        if (intent != null) {
            // setIntent makes later getIntent calls in onStart see the new extras. The playlist is
            // refreshed from the manager, and the shown track changes only when TRACK_INDEX is
            // present.
            setIntent(intent);

            Playlist pl = Podcast37884_PlaylistManager.getCurrentPlaylist();

            if (pl != null)
                playlist = pl;

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1)
                showTrack(newTrackIndex);
        }
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * saveCache is passed the cache service before the field is cleared below, so the save still
     * gets the live instance.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // onServiceConnected starts it again after the next onStart when still paused here.
        stopProgressBlink();

        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinding only after a bind request avoids the IllegalArgumentException that
        // unbindService throws for an unknown connection. Clearing both flags lets the next
        // onStart bind again.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These two views are looked up again after a restart; currentTimeText, totalTimeText and
        // the buttons keep their references.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Plays the shown track in the mode chosen in preferences.
     */
    private final class PlayClickListener implements ImageButton.OnClickListener {

        @Override
        public void onClick(View v) {
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * This listener and pauseListener are also swapped onto buttonsView by updatePlayPauseButtons.
     */
    private PlayClickListener playListener = new PlayClickListener();

    private final class PauseClickListener implements ImageButton.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu directly to the cached menu items.
     * It asks for a menu rebuild only when at least one visibility actually changed, so repeated
     * progress broadcasts do not rebuild the menu on every tick.
     */
    private void updateCacheMenuItems() {
        boolean menuChanged = false;

        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentTrackUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() &&
                    !audioCacheService.isInCache(fileUri);

            if (downloadItem != null) {
                boolean isEnabled = false;

                if (isDownloadable &&
                    isDownloadable(fileUri))
                    isEnabled = true;

                if (downloadItem.isVisible() != isEnabled) {
                    downloadItem.setVisible(isEnabled);
                    menuChanged = true;
                }
            }


            if (cancelDownloadItem != null) {
                boolean isEnabled = false;

                if (isDownloadable && isDownloading(fileUri))
                    isEnabled = true;

                if (cancelDownloadItem.isVisible() != isEnabled) {
                    cancelDownloadItem.setVisible(isEnabled);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean isEnabled = false;

                if (item != null && item.isDownloadable() &&
                    audioCacheService.isInCache(getCurrentTrackUri()))
                    isEnabled = true;

                if (deleteItem.isVisible() != isEnabled) {
                    deleteItem.setVisible(isEnabled);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false when no cache service is bound.
     */
    private boolean isDownloading(final String fileUri) {
        if (audioCacheService == null)
            return false;

        final CacheItem.CacheState cs = audioCacheService.getEntry(fileUri);
        return cs == CacheItem.CacheState.QUEUED ||
                cs == CacheItem.CacheState.DOWNLOADING;
    }

    /*
     * Call this routine as a predicate to check whether the audio file
     * referenced by @fileUri can be downloaded successfully or not.
     */
    private boolean isDownloadable(final String fileUri) {
        // Reasons the file might not be downloadable:
        // 1. Download service not connected - not bound to service
        // 2. Already queued for download or downloading
        // 3. Already in cache and, hence downloaded
        // 4. Currently playing
        if (audioCacheService == null)
            return false;

        // Only these four states block a download; for example STREAMING, PAUSED, CANCELLED or
        // NONE still allow one.
        final CacheItem.CacheState cs = audioCacheService.getEntry(fileUri);
        return !(cs == CacheItem.CacheState.QUEUED ||
                cs == CacheItem.CacheState.DOWNLOADING ||
                cs == CacheItem.CacheState.DOWNLOADED ||
                cs == CacheItem.CacheState.PLAYING);
    }

    /**
     * Registered for STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
     * ERROR from the playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                // A missing player type reads as 0. The UI follows the state only for type 2
                // broadcasts whose item is the playlist's current item at the shown index; any
                // other broadcast resets the seek bar, buttons and blink.
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null &&
                        item != null && playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, because Enum.valueOf
                    // throws for any other string and for null.
                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

                    updatePlayPauseButtons(ps == AudioService.PlaybackState.Playing);

                    if (ps == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopProgressBlink();

                        String currentFile = getCurrentTrackUri();
                        CacheItem.CacheState backupCacheState = CacheItem.CacheState.PLAYING;
                        // While playing, the cache state wins, so a cached file can show its own
                        // label; with no entry, PLAYING is shown.
                        CacheItem.CacheState cacheState = resolveCacheStatus(currentFile, backupCacheState);
                        setStatusFromCache(cacheState);
                    } else if (ps == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                        setStatusFromCache(CacheItem.CacheState.PAUSED);
                    } else if (ps == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopProgressBlink();

                        String currentFile = getCurrentTrackUri();
                        CacheItem.CacheState backupCacheState = CacheItem.CacheState.STOPPED;
                        CacheItem.CacheState cacheState = resolveCacheStatus(currentFile, backupCacheState);

                        setStatusFromCache(cacheState);
                    } else if (ps == AudioService.PlaybackState.Preparing) {
                        // Preparing shows buffering only for a downloadable item that is not in
                        // the cache, or when the cache service is not bound.
                        stopProgressBlink();

                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);

                            // If the audio is not in the cache then display the buffering status
                            if (ai != null && ai.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isInCache(ai.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Once playback runs, the goto-current item is re-evaluated against the new
                    // current index.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGoToCurrentItem();
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopProgressBlink();
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");

                // Only positions for the shown file update the bar and time text. Each position is
                // also stored in the cache, so reopening the track restores it.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(filename, position);
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The episode screen does not show the now playing text
            } else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track unless that track is already
                // shown.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex)
                    showTrack(newTrackIndex);
            } else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
                // The ERROR state label is shown only while the playback service is bound.
                if (audioService != null)
                    setStatusFromCache(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * True when the service holds the same playlist, whatever its playback state or track.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist ap = audioService.getPlaylist();

            if (playlist.isSamePlaylist(ap))
                result = true;
        }

        return result;
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label.
     */
    private void setStatusFromCache(CacheItem.CacheState cacheState) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            if (cacheState != CacheItem.CacheState.STOPPED &&
                cacheState != CacheItem.CacheState.READY)
                statusText.setText(cacheState.getLabel(this));
            else
                statusText.setText("");
        }
    }

    /**
     * Redraws everything for the item at index. A missing playlist or item leaves the screen and
     * trackIndex unchanged. After the texts, it refreshes the cache status, seek bar, duration,
     * menus and play state. The later steps read trackIndex, so it is assigned first.
     */
    private void showTrack(int index) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(index);

        if (item == null)
            return;

        trackIndex = index;

        String title, artist = item.artist;

        title = item.title;

        String dateCaption = "";

        // A date that parses is shown relative to now at minute resolution, with abbreviated month
        // and relative wording. A date that does not parse is shown as the raw string, and an
        // empty date hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();

            if (date != null) {
                CharSequence relative = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                dateCaption = relative.toString();
            } else
                dateCaption = item.date;
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);

        if (titleText != null)
            titleText.setText(title);

        TextView trackView = (TextView) findViewById(R.id.track_text);

        if (trackIndex != -1) {
            String trackText;

            if (trackIndex != -1 && playlist != null)
                trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            else
                trackText = "";

            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null)
                trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);

        if (dateCaption != null && dateCaption.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateCaption);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null)
                dateView.setVisibility(View.GONE);
        }

        TextView descView = (TextView) findViewById(R.id.description_text);

        if (descView != null) {
            // Only a null description shows the placeholder; an empty string is shown as empty.
            if (item.description == null)
                descView.setText(R.string.no_description);
            else
                descView.setText(item.description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if (artist != null && artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);

            if (artistLine != null)
                artistLine.setVisibility(View.GONE);

            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        String currentFile;

        updateCacheStatus(item.url);

        CacheItem.CacheState cs = audioCacheService != null ?
                audioCacheService.getEntry(item.url) : CacheItem.CacheState.NONE;

        // The download bar stays only while this track is DOWNLOADING; a bar left from another
        // track is hidden. PROGRESS broadcasts show it again.
        if (cs != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        // The bar is reset first, so a track without a saved position starts at 0:00 instead of
        // keeping the previous track's position.
        resetSeekBar();
        restoreSeekProgress(item.url);

        // When the item has no positive duration, the seek bar maximum and total time are left as
        // they were; updateSeekBar sets them from the service when this track is active and
        // prepared.
        int duration = item.duration;

        if (duration > 0) {
            // Duration is in seconds, so we adjust it to milliseconds for the seekbar.
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        updateGoToCurrentItem();
        updateCacheMenuItems();

        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();

            // The buttons follow the service-wide playing flag, and the status line follows the
            // service's playback state in the same way as the STATE_CHANGED handler.
            updatePlayPauseButtons(isPlaying);

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();

            CacheItem.CacheState backupCacheState;
            CacheItem.CacheState cacheState;

            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopProgressBlink();

                currentFile = getCurrentTrackUri();
                backupCacheState = CacheItem.CacheState.PLAYING;
                cacheState = resolveCacheStatus(currentFile, backupCacheState);

                setStatusFromCache(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startProgressBlink();

                setStatusFromCache(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopProgressBlink();

                currentFile = getCurrentTrackUri();
                backupCacheState = CacheItem.CacheState.STOPPED;
                cacheState = resolveCacheStatus(currentFile, backupCacheState);

                setStatusFromCache(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopProgressBlink();

                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);

                    // If the audio is not in the cache then display the buffering status
                    if (ai != null && ai.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isInCache(ai.url)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        String analyticsDescription = "Podcast (" + AppResources.getResourceName(this,
                podcastResourceId) + ")";
    }


    /**
     * The value indexOf returns for the file is used in the same millisecond units as seek bar
     * progress and setProgress2. Only positive values are applied, so a stored 0 leaves the bar as
     * it was.
     */
    private void restoreSeekProgress(final String fileUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.indexOf(fileUri);

            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * Without a bound cache service the status text is left unchanged.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getEntry(fileUri);
            setStatusFromCache(cacheState);
        }
    }

    /**
     * True only with a bound service holding the same playlist and a service index equal to the
     * shown trackIndex.
     */
    private boolean isCurrentTrackActive() {
        boolean result = false;

        if (audioService != null) {
            Playlist ap = audioService.getPlaylist();

            if (playlist != null && playlist.isSamePlaylist(ap)) {
                if (audioService.currentIndex == trackIndex)
                    result = true;
            }
        }

        return result;
    }

    /**
     * Returns "" when there is no playlist or item. The receivers require a non-empty broadcast
     * URI before comparing, so "" does not match any broadcast.
     */
    private String getCurrentTrackUri() {
        String uri = "";

        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);

            if (ai != null)
                uri = ai.url;
        }

        return uri;
    }

    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Null or empty input returns false even when the shown track has no URI.
     */
    private boolean isCurrentFile(String fileUri) {
        boolean result = false;

        if (fileUri != null && fileUri.length() > 0) {
            String currentUri = getCurrentTrackUri();

            if (fileUri.equals(currentUri))
                result = true;
        }

        return result;
    }

    /**
     * The goto item is visible while the service plays this playlist and the playlist's current
     * index differs from the shown one; for example, shown index 2 with current index 5 makes it
     * visible. The menu is rebuilt only when the visibility flips.
     */
    private void updateGoToCurrentItem() {
        if (goToCurrentItem != null) {
            boolean currentShown = goToCurrentItem.isVisible();
            boolean showCurrent = false;

            if (audioService != null && trackIndex != -1 && isPlaylistPlaying()) {
                boolean isCurrent = false;

                if (playlist != null && playlist.getCurrentIndex() == trackIndex)
                    isCurrent = true;

                if (!isCurrent)
                    showCurrent = true;
            }

            if (currentShown != showCurrent) {
                goToCurrentItem.setVisible(showCurrent);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Also looks up the seek bar when the field is null, and resets the time text even when no
     * seek bar exists.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Pauses only when the service is on this playlist and track. The cache is marked PAUSED
     * before the PAUSE intent is sent, so the cache state shows the pause before the service
     * reports it.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            Playlist ap = audioService.getPlaylist();

            if (playlist.isSamePlaylist(ap)) {
                if (audioService.currentIndex == trackIndex) {
                    if (audioCacheService != null)
                        audioCacheService.setStatus(getCurrentTrackUri(), CacheItem.CacheState.PAUSED);

                    Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PAUSE", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on buttonsView does whatever the visible
     * button does: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Always re-finds the seek bar. If the shown track is not active or the service is not
     * prepared, the bar shows the position saved in the cache. Otherwise it shows the service's
     * live position with the service's duration as maximum, and while playing it schedules
     * progressUpdater after one second. Without a service, nothing beyond the lookup happens.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                boolean active = false;

                if (playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        if (audioService.currentIndex == trackIndex)
                            active = true;
                    }
                }

                if (!audioService.isPrepared() || !active) {
                    AudioItem item = null;

                    if (playlist != null)
                        item = playlist.getItem(trackIndex);

                    if (audioCacheService != null && item != null) {
                        int cachePosition = audioCacheService.indexOf(item.url);

                        // For example, a saved 65000 puts the bar at 65000 and the time text at
                        // the formatted value for 65 seconds. Zero or less shows 0:00.
                        if (cachePosition > 0) {
                            seekBar.setProgress(cachePosition);
                            CharSequence formattedCurrentTime = TimeFormatter.formatTime(cachePosition);
                            setCurrentTimeText(formattedCurrentTime.toString());
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else
                        seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    int pos = audioService.getPosition();

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        CharSequence formattedCurrentTime = TimeFormatter.formatTime(pos);
                        setCurrentTimeText(formattedCurrentTime.toString());
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    String durationText;

                    if (duration > 0)
                        durationText = TimeFormatter.formatTime(duration);
                    else
                        durationText = "0:00";

                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // The listener is replaced on every call and acts only on user drags. It seeks the
                // service only when this track is active, but it updates the time text and stores
                // the position in the cache either way. So dragging an inactive track sets where
                // the next play starts.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean active = false;

                            if (playlist != null) {
                                Playlist audioPlaylist = audioService.getPlaylist();

                                if (playlist.isSamePlaylist(audioPlaylist)) {
                                    if (audioService.currentIndex == trackIndex)
                                        active = true;
                                }
                            }

                            if (active)
                                audioService.seekTo(progress);

                            CharSequence formattedCurrentTime = TimeFormatter.formatTime(progress);
                            setCurrentTimeText(formattedCurrentTime.toString());

                            if (audioCacheService != null)
                                audioCacheService.setProgress2(getCurrentTrackUri(), progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons show pause only when the service is playing and this track is the
                // active one.
                boolean buttonState = audioService.isPlaying() && active;
                updatePlayPauseButtons(buttonState);
            }
        }
    }

    /**
     * Runs on the seek bar's thread, updates the bar once per second while this track is active,
     * and schedules itself again only while the service is playing. It stops when playback pauses
     * or stops, and when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() ||
                    audioService.isPaused())) {
                boolean active = false;

                if (playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(audioPlaylist))
                        if (audioService.currentIndex == trackIndex)
                            active = true;
                }

                if (active) {
                    int pos = audioService.getPosition();

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        CharSequence formattedCurrentTime = TimeFormatter.formatTime(pos);
                        setCurrentTimeText(formattedCurrentTime.toString());
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    private void startProgressBlink() {
        // Guards against a null timer, although the field is assigned at construction.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopProgressBlink() {
        if (blinkTimer != null)
            blinkTimer.stop();

        // The time text is made visible again so it does not stay hidden after the last blink
        // tick.
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    private void setCurrentTimeText(String timeStr) {
        // The view is looked up on first use and then reused, including after onStop.
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(timeStr);
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared helper with the argument "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        // A toolbar color of -1 leaves both backgrounds as they are. The content color goes to
        // applyColorTheme, where -1 falls back to the theme attribute.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (headerLayout != null)
                headerLayout.setBackgroundColor(this.toolbarColor);
        }

        applyColorTheme(contentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);
    }

    /**
     * Reacts to cache broadcasts. LOADED is matched against the two cache file names this screen
     * loads, and every other action only against the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");

                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast37884_cache.dat"))) {
                    // Once either cache file is loaded, cache states can be read, so the menu
                    // items are refreshed.
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fileUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                // After a download of the shown file completes, the playback position is stored
                // with the DOWNLOADED state when the service plays or pauses this very track, so
                // playing from the cache resumes there. Otherwise lastPosition stays -1 and only
                // the state is written.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
                    // A finished or already-cached download of the shown track hides the progress
                    // bar, refreshes the menu and shows DOWNLOADED before the cache entry is
                    // updated.
                    hideDownloadProgress();
                    updateCacheMenuItems();

                    setStatusFromCache(CacheItem.CacheState.DOWNLOADED);

                    if (fileUri != null && audioCacheService != null) {
                        if (playlist != null) {
                            int lastPosition = -1;

                            if (audioService != null && isCurrentTrackActive() &&
                                    (audioService.isPlaying() || audioService.isPaused()))
                                lastPosition = audioService.getPosition();

                            if (lastPosition != -1) {
                                audioCacheService.setProgressStatus(fileUri, lastPosition,
                                        CacheItem.CacheState.DOWNLOADED);
                            } else
                                audioCacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
                String fromFileUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                if (fromFileUri != null && fromFileUri.length() > 0 && fromFileUri.equals(getCurrentTrackUri())) {
                    // The deleted message stays for 4.5 seconds. Then the status is restored from
                    // the service: PLAYING or PAUSED if it is in either state, otherwise the
                    // track's cache entry. Without a service, only the cache entry is used.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusFromCache(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusFromCache(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusFromCache(audioCacheService.getEntry(getCurrentTrackUri()));
                                } else {
                                    if (audioCacheService != null) {
                                        CacheItem.CacheState cacheState = audioCacheService.getEntry(getCurrentTrackUri());
                                        setStatusFromCache(cacheState);
                                    }
                                }

                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast37884_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
                    // A cancelled cache download shows CANCELLED; the FileDownloader CANCELLED
                    // broadcast also hides the progress bar.
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");

                    // A non-empty error message is shown through the error_message resource;
                    // otherwise the ERROR state label is shown.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));
                    else
                        setStatusFromCache(CacheItem.CacheState.ERROR);

                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATUS");

                    if (status != null) {
                        // The STATUS extra must name a CacheState constant, because Enum.valueOf
                        // throws for any other string.
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                        setStatusFromCache(cacheStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Acts on PROGRESS, CANCELLED and ERROR broadcasts from the downloader, and only for the shown
     * track's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentTrackUri())) {
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows downloaded of total bytes and the
                        // bar tracks the ratio. With a total of 0, only the downloaded byte count
                        // is shown and the bar is left unchanged.
                        if (totalBytes > 0) {
                            String progressText = TimeFormatter.formatProgress(context, bytesDownloaded,
                                    totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(progressText);

                            // Both values go through the same toProgressUnits call so the bar's ratio
                            // matches the byte ratio. The bar hides once progress reaches the
                            // total.
                            int progressBytes = TimeFormatter.toProgressUnits(bytesDownloaded);
                            int totalKBytes = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKBytes);
                                downloadProgress.setProgress(progressBytes);
                                downloadProgress.setVisibility(progressBytes < totalKBytes ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressText = TimeFormatter.formatProgress(context,
                                    bytesDownloaded, context.getString(
                                            R.string.downloading_x_bytesize));

                            setStatusMessage(progressText);
                        }

                        // Menu items are refreshed on each progress tick, but the menu is rebuilt
                        // only when a visibility changes.
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentTrackUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));
                    else
                        setStatusFromCache(CacheItem.CacheState.ERROR);

                    // After an error the progress bar is hidden and the menu refreshed, so the
                    // download entry can appear again.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
}
