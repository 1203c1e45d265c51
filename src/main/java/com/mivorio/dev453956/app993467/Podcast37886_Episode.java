/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel, delete and share it. In onStart the activity loads the track, binds to
 * AudioService and AudioCacheService through two ServiceConnection objects and registers three
 * local broadcast receivers; onStop saves the cache, then unbinds and unregisters them. The shared
 * state is the playlist, trackIndex and the two service references, which stay null until their
 * connections fire, so code paths test them before use. Playback requests go to AudioService as
 * intents carrying player type 2. Download, delete and progress requests go to the cache service
 * directly when it is bound, or as intents when it is not. Service broadcasts then drive the seek
 * bar, the play/pause buttons, the blinking time text, the status line and the download menu
 * items.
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
 * Episode detail screen built on MivorioActivity. The small overrides below supply its layout,
 * toolbar and analytics settings, and the rest of the class tracks a single trackIndex within
 * playlist against the state the two services report.
 */
public class Podcast37886_Episode extends MivorioActivity {

    /**
     * Static, so every instance of this activity shares it; it is used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * statusText and seekBar are looked up lazily and set to null in onStop, so the next use after
     * a restart finds the views again.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Static switch that gates the download entries in both the context menu and the options menu.
     * Because it is static, it applies to every instance at once.
     */
    private static boolean downloadEnabled = true;

    private int toolbarColor;
    /**
     * Tint applied to the controls until applyTint resolves a theme colour or receives one from
     * the toolbar swatch; if the theme attribute does not resolve, this starting value stays in
     * use.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Visibility the blink timer applies to the current-time text on its next tick; each tick
     * flips it.
     */
    private boolean statusVisible;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * -1 means the analytics ID has not been looked up yet; onCreate fills it once and loadTrack
     * reads it.
     */
    int analyticsId = -1;
    /**
     * The bind-requested flags are set as soon as bindService is called, before any connection
     * callback runs. This keeps onStart from binding twice, and it lets onStop unbind a connection
     * whose onServiceConnected has not fired yet.
     */
    private boolean serviceBindRequested;
    private boolean cacheBindRequested;

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String STATE_TRACK = "Track";

    /**
     * Index of the shown episode in playlist, with -1 meaning none. loadTrack changes it only when
     * the playlist returns an item for the new index.
     */
    private int trackIndex = -1;

    /**
     * These options menu items are captured in onCreateOptionsMenu and stay null before that,
     * which is why every updater checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The three receivers are non-null only between onStart and onStop; the two service references
     * are non-null only while their connections are up.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private static final String TAG = "Podcast Episode";

    /**
     * IDs of the context menu items. addMenuItem uses them to avoid duplicates and
     * onContextItemSelected switches on them; they need to stay distinct from one another.
     */
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_PLAY_STREAM = 14;
    private static final int ID_PLAY = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_REWIND = 18;
    private static final int ID_DELETE = 19;

    /**
     * Created while the activity is being constructed on the main thread, so the delayed runnable
     * posted after a deletion runs on that thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Starts as STREAM and is replaced in onStart by PodcastPreferences.getPlayMode. The play
     * button and ID_PLAY pass it to playMode.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareEnabled = true;

    private Playlist playlist;

    /**
     * The blink timer's tick toggles the current-time text. For example, with statusVisible false
     * the first tick hides the text and sets the flag to true, and the next tick shows it again.
     * This is used while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is filled only by setCurrentTime, so until a time has been shown the
            // tick does nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the time text while this episode is
     * the one playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable acts only while the service is playing or paused. Once neither is true
            // it returns without reposting, which ends the polling loop.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isActivePlaylist = isPlaylistActive();
                // Another playlist, or another track in this playlist, may be playing. In that
                // case the bar is left alone, but the loop still continues while the service
                // plays.
                boolean isCurrentTrack = isActivePlaylist && audioService.currentIndex == trackIndex;
                if (isCurrentTrack) {
                    int pos = audioService.getPosition();
                    // Positions of zero or below show as 0:00 rather than being formatted.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // It reposts itself only while the service is playing. After a pause the loop
                // stops until refreshSeekBar starts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache files, shows the cache
     * status and any stored progress for the shown episode, and refreshes the download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder holds a reference to the service; if get() returns null, cacheBound is
            // still set but nothing else happens.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Selects audio_cache.dat and then loads Podcast37886_cache.dat. onStart repeats
                // the same pair when the service is already bound, and the LOADED broadcast is
                // matched against these two names.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadCache("Podcast37886_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);
                        boolean isCurrentTrack = audioService != null && isPlaylistActive() && audioService.currentIndex == trackIndex;
                        // Stored progress is applied only when this episode is not the service's
                        // current track. When it is the current track, refreshSeekBar shows the
                        // service's live position instead.
                        if (!isCurrentTrack)
                            applyCachedProgress(item.url);
                    }
                    updateDownloadMenuItems();
                }
            }

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clears only the reference and the bound flag. cacheBindRequested stays set, so
            // onStop still unbinds.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop.
     */
    private boolean cacheBound;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the
     * service's playlist, then updates the seek bar, the menu and the blinking.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            // Without a service instance nothing is set and serviceBound stays false; onStop still
            // unbinds because of serviceBindRequested.
            if (audioService == null)
                return;

            serviceBound = true;

            // Runs before playlist reconciliation. refreshSeekBar reads playlist and trackIndex as
            // they stand, so a playlist adopted below is reflected only by later refreshes.
            refreshSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this screen's playlist
                // and tagged with player type 2, the same value the play intents carry.
                if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // When the two lists match, the service's own instance replaces the local one,
                    // so later reads of getCurrentIndex see the service's index.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Local UI playlist is already in sync
                        playlist = servicePlaylist;
                    } else {
                        // Local UI playlist not in sync with service playlist
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            // Service is not playing anything
                            // Set local UI playlist as current
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Makes onPrepareOptionsMenu run again so the go-to-current-track item reflects
                // the reconciled playlist.
                supportInvalidateOptionsMenu();

                // When the service is paused on this same episode, the time text starts blinking
                // as soon as the screen connects.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        startBlinking();
                }
            } else {
                // Activity was started even though playlist may not be in sync, so sync up now
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no local playlist, the service playlist is adopted only if player type 2
                // created it and its className equals this class's full name, or that name
                // contains its classNameFragment.
                if ((servicePlaylist != null && servicePlaylist.size() > 0)
                        && audioService.getPlayerType() == 2) {
                    String fullActivityName = getClass().getName();
                    boolean isValidPlaylist = fullActivityName.equals(servicePlaylist.className);
                    if (!isValidPlaylist) {
                        isValidPlaylist = fullActivityName.contains(servicePlaylist.classNameFragment);
                    }
                    if (isValidPlaylist) {
                        playlist = servicePlaylist;
                        // Shows the service's current track, so a screen opened without a playlist
                        // follows what the service is on.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The bind-requested flag is kept, so onStop still calls unbindService for this
            // connection.
            serviceBound = false;
            audioService = null;
        }
    };

    private boolean serviceBound;

    /**
     * Returns the parent activity class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether a parent is reachable, passing the key
        // "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Layout hook called by the base class; it loads audio_episode_main, which holds the
        // controls stub and the text views used below.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // TAG doubles as the activity type reported to analytics.
        return TAG;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37886_activity_title);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once here; onStart and onStop use it to register and unregister the three
        // receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37886_activity_title);

        // Replaces the music_controls stub with the episode_controls layout. With NO_ID as the
        // inflated ID, the inflated root keeps whatever ID its layout gives it. If inflation
        // yields no view, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the surrounding buttons view are registered for the context menu, so a
        // long press on any of them opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Looked up only while the field still holds -1.
        if (analyticsId == -1) {
            analyticsId = AppResources.getAnalyticsId(this, "com.mivorio.dev453956.app993467.Podcast37886");
        }

        // Restores the saved trackIndex. The track is drawn here only if a playlist is already
        // set; otherwise onStart draws it once the playlist is fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(STATE_TRACK);
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        // The local trackIndex read from the TRACK_INDEX extra shadows the field. loadTrack copies
        // it into the field only when the playlist has an item at that index.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37886_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this when the base class asks.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTint to resolve the colour from the theme.
        applyTint(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch has no colour, so the backgrounds keep their current colour and only
        // the tint is updated.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
    }

    /**
     * Sets tintColor and applies it to the play and pause images and to five text views. A colour
     * of -1 is resolved from the toolbar_theme attribute. If that attribute does not resolve,
     * tintColor keeps its previous value and that value is applied.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.resolveColor(ThemeUtils.resolveAttr(this, attrId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint colour.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Builds the context menu from the cache state of the shown episode and from whether the
     * service is playing it. The menu shows only its header when the cache service or the playlist
     * is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        // The first branch covers an episode that is downloadable and not yet cached. The else
        // branch covers a cached episode or one that cannot be downloaded, which gets play, pause
        // and stop entries instead.
        if (item != null && item.isDownloadable() && !audioCacheService.isInCache(getCurrentFilePath())) {
            // Item can be downloaded...
            if (downloadEnabled && canDownload(getCurrentFilePath()))
            {
                addMenuItem(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isDownloadQueued(getCurrentFilePath()))
                addMenuItem(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            
            String filePath = getCurrentFilePath();
            boolean showStream = false;
            if (audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getEntry(filePath);
                // Stream is offered only when the cache entry is in none of the five listed
                // states. For example, an entry that is DOWNLOADING gets no stream item, while a
                // NONE entry does.
                showStream = state != CacheItem.CacheState.STREAMING
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING
                        && state != CacheItem.CacheState.PAUSED;
            }
            if (showStream)
                addMenuItem(menu, ID_PLAY_STREAM, R.string.audio_context_menu_stream);

            // Pause needs this episode to be the service's current track and playing; stop also
            // accepts paused.
            if (isCurrentTrack() && audioService.isPlaying())
                addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
            if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);

        } else {
            // With no bound service isCurrentTrack is false, so Play is added by short-circuit and
            // the service is never read.
            if (audioService == null) {
                if (!isCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
            } else {
                if (!isCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
                if (isCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered only when the bar is past the start.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);
        }

        // audioCacheService is non-null here because of the early return above.
        if (audioCacheService.isInCache(getCurrentFilePath()))
            addMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
    }

    /**
     * Adds an item only if its ID is not already in the menu, so a second request for the same ID
     * leaves one entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTitle) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, itemTitle);
    }

    /**
     * Cases that return handle the item fully. Cases that break (stream, play, and
     * download-and-play when an item is found) fall through to the analytics title lookup at the
     * end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case ID_STOP:
                if (isPlaylistActive()) {
                    // A stop intent is sent only when the service is on this screen's playlist, so
                    // another player's playback is not stopped.
                    Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case ID_DELETE:
                // When the cache service is bound it is called directly. Otherwise an intent
                // starts it with the action and the episode URL as FROM_URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFilePath());
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;
            case ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFilePath());
                    // AUTOPLAY false means the file is only downloaded, not played afterwards.
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case ID_CANCEL_DOWNLOAD:
                // Cancel works only through a bound cache service; with no binding the selection
                // is consumed and nothing happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each request gets a new code from RequestCodes.next(), so the
                        // PendingIntent is not matched to an earlier one with different extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast37886.createPlayIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithAutoplay(getCurrentFilePath(), false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFilePath());
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        // Leaves the switch only when an item was found; with no playlist or no
                        // item the case returns true below without the analytics call.
                        break;
                    }
                }
                return true;
            case ID_PLAY_STREAM:
                playMode(PlayerType.STREAM);
                break;
            case ID_PLAY:
                playMode(playbackMode);
                break;
            case ID_PAUSE:
                if (isCurrentTrack())
                    pausePlayback();
                return true;
            case ID_REWIND:
                if (isPlaylistActive()) {
                    // Seeks the service to 0 and stores 0 as progress for the playlist's current
                    // item. The seek bar is reset only if that item is the shown episode.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress2(current.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from the cases that break.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Used by the play button and, while nothing is playing, by the whole buttons view; it plays
     * using the preferred playbackMode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playMode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * setPlayingState swaps this listener and pauseClickListener on buttonsView as playback starts
     * and stops.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pauses only when this episode is the service's current track; pausePlayback checks that
     * itself.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad when the base class signals that a delayed ad load is due.
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Captures the four items whose visibility is changed later, so updateGotoTrackVisibility
        // and updateDownloadMenuItems can toggle them without a menu reference.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing on, the share item is pinned to the toolbar and given the share icon; with
        // sharing off it is removed from the menu.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track shows only when the service plays this playlist, it has a current
        // index, and that index is not the shown one. For example, current 3 and trackIndex 1
        // shows it; trackIndex 3 hides it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isActivePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download is shown when the episode is downloadable, not cached and canDownload agrees.
        // Cancel is shown when it is queued or downloading. Delete is shown when it is
        // downloadable and cached. Without the switch, the cache service or a playlist, all three
        // are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isInCache(filePath);
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canDownload(filePath));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isDownloadQueued(filePath));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFilePath()));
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

    /**
     * Only preferences and share break out of the switch, to start the intent they built; every
     * other case returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.rewind:
                // Same rewind steps as the context menu's ID_REWIND.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress2(current.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app993467.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                int current;
                // Loads the playlist's current track. If there is none, the toast says whether the
                // playlist is missing or it simply has no current index.
                if (playlist != null && (current = playlist.getCurrentIndex()) != -1)
                    loadTrack(current);
                else
                    Toast.makeText(this, (playlist != null ? R.string.no_current_track : R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFilePath());
                    downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFilePath());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", getCurrentFilePath());
                    startService(deleteIntent);
                }
                return true;
            case R.id.share:
                // Builds the share text from the episode title, an optional bracketed part with
                // artist, album and date, and the URL. For example, title "E5", artist "A", no
                // album, with a date that parses gives "E5 (A, <short date>) <url>".
                String extraText = getTitle().toString();
                if (playlist != null) {
                    // The activity title stays the shared text if the track index has no item.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        extraText = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // The bracket is opened only if at least one of artist, album or date is
                        // non-empty. A date that fails to parse is left out but still leaves the
                        // brackets.
                        if (hasArtist || hasAlbum || hasDate) {
                            extraText += " (";
                            if (hasArtist) {
                                extraText += artist;
                                if (hasAlbum)
                                    extraText += ", " + album;
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null)
                                        extraText += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else {
                                if (hasAlbum) {
                                    extraText += album;
                                    if (hasDate) {
                                        Date dt = DateParser.parse(date);
                                        if (dt != null)
                                            extraText += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            // With a date and no artist or album, the date goes in with no leading
                            // comma, e.g. "E5 (<short date>) <url>".
                            if (hasDate && !hasArtist && !hasAlbum) {
                                Date dt = DateParser.parse(date);
                                if (dt != null)
                                    extraText += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            extraText += ")";
                        }
                        // The URL always follows the title part, separated by one space.
                        extraText += " ";
                        extraText += audioItem.url;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped by the listening_to format string and sent as a plain-text
                // ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, extraText));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only reached for preferences and share, whose cases set intent before breaking.
        startActivity(intent);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adopts the playlist manager's current playlist when it has one and loads the track from the
     * TRACK_INDEX extra. An extra of -1 or a missing extra keeps the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast37886_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackIndex is the only state saved; the playlist itself is fetched again from
        // Podcast37886_PlaylistManager in onStart.
        outState.putInt(STATE_TRACK, trackIndex);
    }

    /**
     * Fetches the playlist if needed, draws the track, reads the play mode, binds both services,
     * registers the receivers and refreshes the seek bar. Each of these steps is guarded so a
     * repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast37886_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A saved or already set trackIndex wins over the launching intent's TRACK_INDEX
            // extra.
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playbackMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binds with a START action and player type 2. BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so under Android's rules it keeps
            // running after onStop unbinds it. BIND_IMPORTANT raises its priority while this
            // screen is bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast37886_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop sets them
        // back to null so the next start registers them again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter so that broadcasts carrying that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
        }
        if (cacheReceiver == null) {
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs after the bind requests; if the services are not connected yet it does nothing, and
        // the connection callbacks refresh the views later.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the blink timer and leaves the time text visible, so it does not tick while the
        // screen is hidden.
        stopBlinking();

        // Persist cache
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinds when bound or merely requested. Calling unbindService for a connection that was
        // never bound throws IllegalArgumentException, which is why both flags gate the call.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Looks up the seek bar on first use and caches it in the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns 0 when there is no seek bar; playMode sends this value as SEEK_TO.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Re-reads the seek bar, then sets it either from the service's live position (when this
     * episode is prepared and current) or from the cache's stored value. It also reattaches the
     * change listener and the play/pause buttons. It does nothing until both the bar and the audio
     * service exist.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isActivePlaylist && audioService.currentIndex == trackIndex;
            // The bar's max is the service duration here, so the bar and the positions it shows
            // are in the service's units.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                    setTotalTime(TimeFormatter.formatTime(duration));
                else
                    setTotalTime("0:00");
                // Starts the once-a-second progressUpdater loop only while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    // The value indexOf returns for the URL is treated as a stored position. Zero
                    // or less shows 0:00, and with no cache service or item the bar just goes to
                    // 0.
                    int pos = audioCacheService.indexOf(item.url);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Reacts only to user drags. The service is sought only when this is its current
            // track, but the time text and the stored progress are updated either way, so a later
            // play starts from the dragged point through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isActivePlaylist && audioService.currentIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            String filePath = getCurrentFilePath();
                            audioCacheService.setProgress2(filePath, progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // The pause button shows only if the service is playing this exact episode.
            setPlayingState(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Swaps the play and pause buttons and the buttons view's click action. For example, true
     * hides play, shows pause, and makes a tap on the buttons view pause.
     */
    private void setPlayingState(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private boolean isPlaylistActive() {
        // True when the service's playlist matches this screen's, whatever track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Also requires the service's current index to equal trackIndex.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    private boolean isCurrentFile(String filePath) {
        // An empty or null path never matches, even when no episode is shown and
        // getCurrentFilePath returns "".
        return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath());
    }

    /**
     * Queued and downloading count as pending, which is when cancel is offered.
     */
    private boolean isDownloadQueued(String filePath) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getEntry(filePath);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Download is allowed unless the entry is queued, downloading, downloaded or playing; false
     * when the cache service is not bound.
     */
    private boolean canDownload(String filePath) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getEntry(filePath);
        return (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Prefers the cache's own entry and falls back to the given state when the entry is NONE or
     * the cache is not bound. For example, with no entry and fallback PLAYING, PLAYING is shown.
     */
    private CacheItem.CacheState resolveCacheState(String filePath, CacheItem.CacheState state) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getEntry(filePath);
        }
        if (status == CacheItem.CacheState.NONE)
            status = state;
        return status;
    }

    /**
     * Returns the shown episode's URL, or "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFilePath() {
        String filePath = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            filePath = item != null ? item.url : "";
        }
        return filePath;
    }

    /**
     * Draws the episode at the given index and syncs the status, progress, duration, menu items
     * and play state with both services. It does nothing, and keeps the old trackIndex, when the
     * playlist has no item at that index.
     */
    private void loadTrack(int index) {
        AudioItem audioItem;
        if (playlist != null && (audioItem = playlist.getItem(index)) != null) {
            this.trackIndex = index;
            String title = audioItem.title;
            String description = audioItem.description;
            String dateStr = "";
            // A parsable date shows relative to now with abbreviated units and months; an
            // unparsable date is shown as its raw text.
            if (audioItem.date != null && audioItem.date.length() > 0) {
                Date dt = DateParser.parse(audioItem.date);
                long currentTime = (new Date()).getTime();
                if (dt != null)
                    dateStr = DateUtils.getRelativeTimeSpanString(dt.getTime(), currentTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                else
                    dateStr = audioItem.date;
            }
            TextView textView = (TextView) findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(title);

            textView = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // Shows a one-based position, e.g. trackIndex 2 in a playlist of 10 fills x_of_y
                // with 3 and 10.
                String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (textView != null) {
                    textView.setText(trackText);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            textView = (TextView) findViewById(R.id.date_text);
            if (dateStr != null && dateStr.length() > 0) {
                if (textView != null) {
                    textView.setText(dateStr);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            textView = (TextView) findViewById(R.id.description_text);
            if (textView != null) {
                // A null description shows the no_description text; an empty one is shown as is.
                textView.setText(description != null ? description : getString(R.string.no_description));
            }

            TextView labelView = (TextView) findViewById(R.id.artist_heading);
            View lineView = findViewById(R.id.artist_line);
            textView = (TextView) findViewById(R.id.artist_text);
            String artist = audioItem.artist != null ? audioItem.artist : "";

            // The artist heading, divider and text appear together only when the artist is
            // non-empty.
            if (artist.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(artist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            updateCacheStatus(audioItem.url);

            String filePath = audioItem.url;
            CacheItem.CacheState state = CacheItem.CacheState.NONE;

            if (audioCacheService != null) {
                state = audioCacheService.getEntry(filePath);
            }

            // The download bar is hidden unless this episode is downloading now; progress
            // broadcasts show it again.
            boolean downloading = state == CacheItem.CacheState.DOWNLOADING;
            if (!downloading)
                hideDownloadProgress();

            // Stored progress is applied before the service state below, so a playing track's live
            // position replaces it in refreshSeekBar.
            applyCachedProgress(audioItem.url);

            // Total time and the bar's max come from the item only when it has a positive
            // duration, scaled by 1000 for the bar, e.g. 90 becomes a max of 90000.
            if (audioItem.duration > 0) {
                String timeString = audioItem.duration > 0 ? TimeFormatter.formatDuration(audioItem.duration) : "0:00";
                setTotalTime(timeString);
                if (getSeekBar() != null)
                    seekBar.setMax(audioItem.duration * 1000);
            }

            updateGotoTrackVisibility();
            updateDownloadMenuItems();

            if (audioService != null) {
                // Buttons follow whether the service plays anything, before the per-state handling
                // below.
                setPlayingState(audioService.isPlaying());
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                // The service's state picks the status: playing refreshes the bar and shows the
                // cache status, paused blinks, stopped resets progress, and preparing shows
                // buffering for an episode that is not yet cached.
                if (playbackState == AudioService.PlaybackState.Playing) {
                    refreshSeekBar();
                    stopBlinking();
                    filePath = getCurrentFilePath();
                    state = resolveCacheState(filePath, CacheItem.CacheState.PLAYING);
                    showCacheStatus(state);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    state = CacheItem.CacheState.PAUSED;
                    showCacheStatus(state);
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();
                    filePath = getCurrentFilePath();
                    state = resolveCacheState(filePath, CacheItem.CacheState.STOPPED);
                    showCacheStatus(state);
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    AudioItem item;
                    if (playlist != null && (item = playlist.getItem(trackIndex)) != null) {
                        if (item.isDownloadable() && (audioCacheService == null || !audioCacheService.isInCache(item.url))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }

            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(AppResources.getResourceName(this, analyticsId)).append(")");
        }
    }

    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            // Changes the item and invalidates the menu only when visibility actually differs,
            // avoiding needless menu rebuilds. The item is hidden when no track is loaded.
            boolean visible = gotoTrackItem.isVisible();
            boolean isVisible = audioService != null && trackIndex != -1
                    && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (visible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The same change-only pattern as updateGotoTrackVisibility, with the rules of
     * onPrepareOptionsMenu: the cancel item is shown for QUEUED and DOWNLOADING entries.
     */
    private void updateDownloadMenuItems() {
        // Collects whether any item changed, so the menu is invalidated at most once.
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isInCache(filePath);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean isVisible = isDownloadable && canDownload(filePath);
                if (visible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean isVisible = isDownloadable && isDownloadQueued(filePath);
                if (visible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean isVisible = item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFilePath());
                if (visible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Puts the bar and the current-time text back to the start.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            CharSequence text = "";
            // STOPPED and READY clear the status line; other states show their own label.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
                text = "";
            else
                text = state.getLabel(this);
            statusText.setText(text);
        }
    }

    /**
     * Shows free text such as byte progress, errors or buffering in the same status line.
     */
    private void setStatusText(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    private void startBlinking() {
        // Starts the timer whose tick toggles the current-time text.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
        // Leaves the time text visible, since the timer may have stopped on a hidden tick.
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Pauses only when this episode is the service's current track. The cache entry is marked
     * PAUSED before the pause intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex;
            if (isCurrentTrack) {
                String filePath = getCurrentFilePath();
                if (audioCacheService != null) {
                    audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Plays the shown episode by sending a PLAY intent or starting a download. Before any of that,
     * when bound, it hands the service this playlist with player type 2 and marks it active. It
     * does nothing for an invalid trackIndex.
     */
    private void playMode(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        if (item.isAsset() || item.isLocalFile()) {
            // Played directly, without going through the cache
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            // The current bar position is sent as SEEK_TO and also stored for the URL, so playback
            // and stored progress agree.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setProgress2(item.url, seekPosition);
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }

        // Live streams and non-downloadable remote items stop here without a request.
        if (item.isLiveStream() || !item.isDownloadable())
            return;

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A cached file is played from the cache. The status shows STREAMING only if the service
        // is already streaming this same file, and PLAYING otherwise.
        if (audioCacheService.isInCache(item.url)) {
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress2(item.url, seekPosition);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }

        // In stream mode an uncached file is played directly. The status shows PLAYING if the
        // service already plays this file from the cache, and STREAMING otherwise.
        if (mode == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress2(item.url, seekPosition);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()
                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAudioIntent(intent);
            return;
        }

        // In any other mode the file is downloaded with the second argument set to true, after
        // storing the seek position. A refused download or missing external storage shows a toast.
        if (canDownload(item.url)) {
            String filePath = item.url;
            if (filePath != null && filePath.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress2(item.url, getSeekPosition());
                    if (!audioCacheService.download(filePath, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts the service with the intent, then binds if not bound so the connection callback
     * refreshes the views; when bound, it refreshes the seek bar now.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Only a positive stored value moves the bar; zero or less leaves the bar as it is.
     */
    private void applyCachedProgress(String filePath) {
        if (audioCacheService != null) {
            int progress = audioCacheService.indexOf(filePath);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Shows the cache's status for the path; nothing changes when the cache is not bound.
     */
    private void updateCacheStatus(String filePath) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getEntry(filePath);
            showCacheStatus(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Handles file downloader broadcasts for the shown episode only, matched by the FROM_URI
     * extra, and updates the status text, download bar and menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app993467.extra.TOTAL_BYTES", 0);
                    // With a known size the text shows done and total and the bar appears. For
                    // example, half of the bytes shows the bar at half, and reaching the total
                    // hides it.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are longs, but ProgressBar takes ints, so both are reduced
                        // with toProgressUnits before use.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With an unknown size (total 0 or less) only the byte count is shown and
                        // the bar is left as it is.
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (filePath.equals(getCurrentFilePath())) {
                        // A cancelled download shows CANCELLED, hides the bar and refreshes the
                        // menu.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.FileDownloader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (filePath.equals(getCurrentFilePath())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                        // A supplied error message is shown formatted; without one, the generic
                        // ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from AudioService: state changes, position updates, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app993467.extra.CURRENT_ITEM");
                // A state change applies only to player type 2 and only when the playlist's
                // current index is the shown one and the broadcast item is the same as it.
                // Anything else resets the controls to stopped.
                boolean appliesToThisTrack = playerType == 2
                        && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem());
                if (appliesToThisTrack) {
                    // stateName must be the name of a PlaybackState constant; valueOf throws for
                    // null or unknown names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setPlayingState(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        String filePath = getCurrentFilePath();
                        showCacheStatus(resolveCacheState(filePath, CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        String filePath = getCurrentFilePath();
                        showCacheStatus(resolveCacheState(filePath, CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        AudioItem item;
                        if (playlist != null && (item = playlist.getItem(trackIndex)) != null) {
                            if (item.isDownloadable() && (audioCacheService == null || !audioCacheService.isInCache(item.url))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Goto visibility is rechecked when this episode starts playing.
                    if (state == AudioService.PlaybackState.Playing)
                        updateGotoTrackVisibility();
                } else {
                    resetProgress();
                    setPlayingState(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
                // A position update is applied only to the shown episode and is also stored in the
                // cache as its progress.
                if (isCurrentFile(filePath)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(filePath, seekPos);
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", -1);
                // loadTrack draws the new index only when the playlist has an item there; -1
                // leaves the screen as it is.
                if (trackIndex != Podcast37886_Episode.this.trackIndex)
                    loadTrack(trackIndex);
            } else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the service is bound.
                if (audioService != null)
                    showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    private void setCurrentTime(String text) {
        // Looks up the current-time text on first use; the blink timer relies on this field being
        // set.
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTime(String text) {
        // Looks up the total-time text on first use.
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Handles cache service broadcasts for the shown episode and keeps the status line and the
     * download menu items in line with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
                // Only loads of the two cache files this screen selects refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37886_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFilePath()))
                    updateDownloadMenuItems();
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                // Both downloaded and already-in-cache hide the bar, refresh the menu and show
                // DOWNLOADED before the cache entry is updated.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFilePath())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // -1 stands for "the player is not playing or paused on this track". In that
                    // case only the status is stored. Otherwise the player's current position is
                    // saved with the DOWNLOADED status.
                    int position = isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
                    if (position == -1) {
                        if (audioCacheService != null && playlist != null)
                            audioCacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                    } else {
                        if (audioCacheService != null && playlist != null)
                            audioCacheService.setProgressStatus(fileName, position, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFilePath())) {
                        // A deleted file first shows status_deleted. After 4500 ms the status
                        // returns to playing or paused if the service is in that state, and to the
                        // cache entry otherwise, and the menu is refreshed.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            showCacheStatus(audioCacheService.getEntry(getCurrentFilePath()));
                                    } else {
                                        if (audioCacheService != null)
                                            showCacheStatus(audioCacheService.getEntry(getCurrentFilePath()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, while the status line keeps the deleted text
                        // until the delayed update runs.
                        Toast.makeText(Podcast37886_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFilePath())) {
                        // Shows CANCELLED and refreshes the menu, without touching the download
                        // bar.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFilePath())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFilePath())) {
                        String stateName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATUS");
                        if (stateName != null) {
                            // The STATUS extra must name a CacheState constant; valueOf throws for
                            // unknown names, while null is skipped above.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
                            showCacheStatus(state);
                            updateDownloadMenuItems();
                        }
                    }
                }

            }
        }
    }
}
