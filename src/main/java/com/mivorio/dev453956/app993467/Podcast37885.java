package com.mivorio.dev453956.app993467;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev453956.app993467.Playlist.RepeatMode;
import com.mivorio.dev453956.app993467.Playlist.PlayOrder;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the transport and mode buttons and as the adapter's item-click
 * and context-menu listener; updateAdapter passes this activity for all three listener arguments
 * of PlaylistAdapter.
 */
public class Podcast37885
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * IDs for the two managed dialogs: onCreateDialog builds them, onPrepareDialog fills or starts
     * them, and removeDialog discards the progress dialog once its fetch ends so the next
     * showDialog builds a fresh one.
     */
    final static int DIALOG_ID_TRACK_INFO = 2;
    final static int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, the pending info fetch, the status text and the refresh flags survive a
     * configuration change.
     */
    final static String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";  // Boolean
    final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";  // AudioItem
    final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";  // String
    final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";  // String
    final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";  // String
    final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";  // String
    final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";  // String
    final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";  // String
    final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";  // Int
    final static String LAST_BAD_HTML_KEY = "LastBad7Html";  // String
    final static String STATUS_TEXT_KEY = "StatusText";  // String
    final static String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";  // Boolean
    final static String REFRESH_AVAILABLE_KEY = "NeedRefreshAction";  // Boolean
    final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";  // Boolean

    /**
     * Launch-intent extra names; onCreate reads the auto-play track index only on a fresh start,
     * when there is no saved state, so a rotation does not start the same track again.
     */
    final static String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";  // Integer
    final static String AUTO_PLAY_INTENT_EXTRA = "fromNotification";  // Boolean

    /**
     * setRepeatMode stores the RepeatMode enum name under this key, so any reader must map it back
     * with RepeatMode.valueOf.
     */
    final static String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the age limit sent with the playlist load request on a
     * fresh start and on restart after a save; the long literals keep the product out of int range
     * trouble.
     */
    final static long TWENTY_FOUR_HOURS = 1000L * 60L * 60L * 24L;

    // Request codes used to ask for storage permission so we can set the sound.
    private static final int REQUEST_TYPE_RINGTONE = 1;
    /**
     * These three values have three roles: the context-menu group IDs for the sound actions, the
     * permission request codes sent to requestPermissions, and the pendingRequestType values that
     * onActivityResult and onRequestPermissionsResult map back to a RingtoneManager type.
     */
    private static final int REQUEST_TYPE_NOTIFICATION = 2;
    private static final int REQUEST_TYPE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    /**
     * Static, so the setting is shared by every instance of this activity; onCreateItemContextMenu
     * shows the download entries only while it is true.
     */
    private static boolean showDownloadOptions = true;
    private static MivorioActivity.ActivityHelper parentNavigator = new MivorioActivity.ActivityHelper();

    /**
     * Taken from the binder in audioConnection; it may still be null when menus, clicks or
     * receivers run before the first connection, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindStarted is set when the bind request goes out and cacheBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in flight is also released.
     */
    private boolean cacheBound;
    private boolean cacheBindStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest cache sync task; onStop cancels it so it does not run against a service that is about
     * to be unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog and searched by onPrepareDialog and onSaveInstanceState for the
     * text views and the scroll view.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents: setTrackInfo fills them, onPrepareDialog renders them, and they
     * are saved and restored with the instance state so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; it is saved in the instance state so the progress
     * dialog can start the fetch again after rotation, and it is cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    Loadable gettingTrackInfoTask;
    /**
     * URL compared by isNewHtml; a live stream whose URL equals it skips the status-page download.
     * It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to load or expand them; it decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready; the service
     * connection and updateAdapter each clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu exists and refresh is offered; updateRefreshProgress
     * and stopRefreshProgress touch it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the menu existed; onCreateOptionsMenu applies it,
     * and it is saved across rotation.
     */
    private boolean progressWhenReady;
    private boolean refreshAvailable;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore playbackSource;
    /**
     * Looked up in onStart and set to null in onStop, so POSITION_CHANGED broadcasts and
     * progressUpdater skip the seek bar while the activity is stopped.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; progressUpdater and the blink timer also use it once
     * it is set.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText; onStop and playTrack clear it so the next status update
     * finds the view again.
     */
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Resource ID used to look up the app name for share text; onCreate fills it from AppResources
     * when it is still -1.
     */
    int appIdentifier = -1;
    /**
     * -1 in both fields means no sound request is parked; they carry the request through
     * permission dialogs and screens that finish in other callbacks.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so repeated toggles replace the shown text instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    private int indicatorColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * serviceBindStarted is set when a bind is requested and serviceBound when the connection
     * arrives; onStart only binds when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindStarted = false;
    /**
     * Gate the three sound-setting context-menu groups; while a flag is false, picking that group
     * does nothing.
     */
    private boolean pendingRingtoneRequest = false;
    private boolean pendingNotificationRequest = false;
    private boolean pendingAlarmRequest = false;
    /**
     * shareEnabled controls the per-track share entry and its handler; shareMenuEnabled controls
     * the share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink-timer tick; the view is shown when the value read before the flip is
     * true.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posts run on the main
     * looper; it moves dialog work off fetch callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent; -1 means none. It is cleared once it has been
     * acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Audio service connection: it adopts the service's playlist when the service is already
     * playing the same list, or hands the service this activity's list when the service has none.
     * After that it starts a cache sync and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; get() returns the live service object.
            // It is cast straight to AudioService, so this connection must only be used for
            // AudioService binds.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with zero items counts as none, so it is replaced by this
                // activity's list in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a list with the same identity, the service's
                    // instance is kept, so index and playback state match what is playing. When it
                    // holds a different non-empty list, nothing is handed over and the other
                    // playback is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // This is for the case where we already started playback.
                        playlist = servicePlaylist;

                        // Player type 2 is the same value that every intent in this class sends as
                        // the PLAYER_TYPE extra.
                        audioService.playerType = 2;

                        // Tell the player to start up, if needed,
                        audioService.setActive(true);

                        // Update the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the audio service does not yet have a playlist, set it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A sync runs once the audio service connects, because the current-track statuses
                // depend on what the service is playing; cacheConnection starts another one when
                // the cache service arrives.
                startCacheSync();

                // Are we supposed to skip right to a specific track?
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack takes precedence over autoPlayPending; both are cleared after
                    // one play, so a later reconnect does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so the go-to-current-track item's visibility reflects the
            // now-known service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference, so
            // isPlayingCurrentPlaylist and the menu may still consult it.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: it loads this screen's cache files, wakes the audio service if it
     * plays this list, and gives the adapter the cache store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache is switched to first and this screen's own cache is loaded
            // afterwards; onStart repeats the same pair when it is already bound. Each load can
            // broadcast LOADED, which starts another sync.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast37885_cache.dat");

            // If the audio service is playing our playlist, make sure it starts up.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // The audio service is only activated when it holds the same playlist as this
                // screen, so another screen's playback is not touched.
                audioService.setActive(true);
            }

            // Update the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }

            // A sync needs both the playlist and the cache service; if the playlist has not loaded
            // yet, the task finds it null and changes nothing.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Cached item states held by the adapter point into the lost service, so the adapter's
            // cache store is cleared too.
            playbackSource = null;

            // Update the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    // Toggles the visibility of the current time view.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText or a restored layout has found the time view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the audio service once per second while it is playing and stops polling once isPlaying
     * turns false; a position of -1 means no position is known, so the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable schedules itself on the seek bar's queue, so a paused or
                        // stopped service ends the chain after one more update.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds a PendingIntent that later asks AudioService to play one track of this podcast's
     * playlist, with a nested PendingIntent that reloads the playlist file through the playlist
     * manager first. Context-menu group 11 passes it to the cache service as the autoplay action
     * for a download. The outer request code comes from the caller and the inner one from
     * RequestCodes.next(), so separate calls do not share one PendingIntent.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int position,
                                         String contentTitle, int requestCode) {
        // Create an intent that will start playback of the indicated track.
        Intent playIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, context,
                AudioService.class);
        // The track index and player type go in as extras; the playlist ID is added only when a
        // playlist is given, so a null playlist leaves the service to rely on the load intent.
        playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37885_PlaylistManager.getActionPrefix());
        // An empty or null title adds no TITLE extra.
        if (contentTitle != null && !contentTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TITLE", contentTitle);
        }

        // Package up the intent to start up a playlist.
        Intent loadIntent = Podcast37885_PlaylistManager.createLoadIntent(context, "Podcast37885_playlist.json");

        // Pass along the intent as an extra to the AudioService invocation.
        playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        // Flags 0 keep an existing matching PendingIntent as it is rather than replacing its
        // extras.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the share text for one item: title, then a parenthesised list of artist, album and
     * date, then the URL, wrapped in R.string.listening_to. With title "Ep 5", artist "X", album
     * "Y" and no usable date, the inner text is "Ep 5 (X, Y) " followed by the URL. A missing
     * title gives the URL alone, and a null item or an empty title and URL give "".
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                result = item.title;

                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                // A date counts only when DateParser can parse it, so the later parse calls in
                // each branch get a non-null Date.
                boolean haveDate = date != null && date.length() > 0 && DateParser.parse(date) != null;

                // Three branches choose what opens the parentheses: artist first when present,
                // else album, else the date alone; each later part is joined with ", ".
                if (haveArtist || haveAlbum || haveDate) {
                    result += " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }

                        if (haveDate) {
                            Date dt = DateParser.parse(date);
                            result += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        result += album;
                        if (haveDate) {
                            Date dt = DateParser.parse(date);
                            result += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        Date dt = DateParser.parse(date);
                        result += DateUtils.formatDateTime(this, dt.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    result += ")";
                }

                // The title is non-empty in this branch, so a space always separates the
                // description from the URL.
                if (result.length() > 0) {
                    result += " ";
                }

                result += item.url;
            } else if (item.url != null && item.url.length() > 0) {
                result = item.url;
            }
        }

        // Wrapped in the listening_to string. An empty result gives an empty string.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Saves the request in the pending fields, then sets the sound at once if external-storage
     * write permission is held. Otherwise it asks for permission, first through a confirm dialog
     * when the platform wants a rationale shown. The request type doubles as the permission
     * request code, which onRequestPermissionsResult uses to pick the sound type. Any finished or
     * refused path resets both pending fields to -1.
     */
    private void ensureStorageAndSetSound(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        // Do we have permission to save files?
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // No permission to write files to external storage.  Try to get it.
            // Do we have a rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Display UI and wait for the user's response before trying again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this one listener to both buttons, so
                                // which tells OK from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Try to get permission.
                                        ActivityCompat.requestPermissions(Podcast37885.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Cancel.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Operation canceled.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale.  Ask the user to grant permission for
                // this application on the storage.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }
        } else {
            // An unknown request type sets nothing but still clears the pending request.
            switch (requestType) {
                case REQUEST_TYPE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_TYPE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_TYPE_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // All done.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist file, passing the maximum acceptable
     * age; onCreate sends 0 when it restores saved state or track info, and TWENTY_FOUR_HOURS on a
     * fresh start. The result arrives as a PlaylistManager broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        // Start up the playlist manager service to make sure the playlist is loaded
        // if needed.
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.action.LOAD",
                null, this, Podcast37885_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME",
                "Podcast37885_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Ends a track-info fetch: the task fields are cleared at once, and the dialog work is posted
     * to the main-thread handler so it can be called from a fetch callback. The posted code
     * removes the progress dialog, fills the info fields, resets the scroll offset and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        gettingTrackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Clears the fetch state without showing anything, for paths that end a fetch with no dialog.
     */
    void finishTrackInfoRequest() {
        gettingTrackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        // Only the saved scroll offset is reset; the shown views keep their text until
        // onPrepareDialog runs again.
        trackInfoScrollY = 0;
    }

    void setShowNextTrackInfoButton() {
    }

    /**
     * Fills the dialog fields from the item and an optional status-page result. A real result adds
     * the stream title under the item title, separated by two line breaks, and builds a five-line
     * listener and bitrate summary. The comparison with DownloadResult.empty() is by reference, so
     * only that shared instance counts as no result. Artist, album and year are always blanked, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // An empty stream title leaves the title as the item's own title, with no extra line
            // breaks.
            trackInfoTitle = result.getStreamTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a repeat mode to the audio service and the playlist, whichever exist, then writes
     * its enum name to a private preferences file. commit writes synchronously before the toast is
     * shown. A null or empty message skips the toast, as the options-menu paths do.
     */
    private void setRepeatMode(RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev453956.app993467.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, newMode.name());
                editor.commit();
            }
        }

        // Display a message to the user.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // The toast is created once, with empty text, and then only its text is changed.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a modal OK/Cancel dialog in which both buttons call onConfirm, so the listener must
     * switch on which; dismissing it with back or an outside touch calls onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * True only when the cache service is present, the path is non-empty and the file that
     * getFilePath resolves exists. The field is copied into a local first because CacheSyncTask
     * calls this from a background thread while onStop may set the field to null.
     */
    private boolean isFileCached(String path) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null lastBadHtml makes every
     * non-null URL new, and a null URL is never new.
     */
    private boolean isNewHtml(String url) {
        // Test the URL to see if it's different than the last bad one.
        boolean newUrl = false;
        if (url != null && !url.equals(lastBadHtml)) {
            newUrl = true;
        }

        return newUrl;
    }

    /**
     * Parks the sound request and asks the user to open the system write-settings screen for this
     * package. OK starts that screen for a result with REQUEST_WRITE_SETTINGS_CODE, and
     * onActivityResult retries the request if permission was granted. Cancel or dismissal drops
     * the parked request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try to get permission.
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev453956.app993467"));
                                startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Operation canceled.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the audio service while keeping its place. If the service
     * holds no playlist, the new one is handed over as is. If the service plays this activity's
     * current instance, no index work is needed. If it plays a different list, the method returns
     * without handing anything over. Otherwise the service's current track is found in the new
     * list, and its playback state is copied, before the service gets the new list.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // isSameObject tests instance identity, while isSamePlaylist compares the list
                // identity, so the block below runs only for a reloaded copy of the playing list.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list's item at that index is
                    // the service's current item. If the refreshed list inserts one episode at the
                    // top, the playing episode moves from index 3 to 4, and the lookup below finds
                    // it there.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state so the adapter and context menu show the current
                // track as playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, looking the view up
     * again after onStop or playTrack has cleared it.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes trackIndex current and, when the adapter has an item there and the service is bound,
     * hands the playlist to the service and sends it a play intent. If the cache service knows a
     * saved position for the URL, a SEEK_TO extra resumes there. Without an item or a service,
     * only the playlist's current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate, so this path expects onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resume from the saved position, if there is one.
                int position = audioCacheService.indexOf(item.url);
                // indexOf returns -1 when nothing is saved, so no seek extra is sent then; 0 is
                // still sent and starts from the beginning.
                if (position >= 0) {
                    playIntent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", position);
                }
            }
            startService(playIntent);
            trackTitleView = null;
            // The play intent doubles as the bind intent when the connection was lost, so the
            // service connection runs again after this.
            if (!serviceBound) {
                serviceBindStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for ringtones only, a device with a phone radio. It then asks
     * SetRingtoneService to set the sound. Each failed check shows a long toast and stops; a
     * notification or alarm sound is still allowed on a device without a phone.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can't be set on a device without a phone.
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    boolean hasPhone = telephonyManager != null
                            && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The playlist folder travels with the item so the service can resolve asset
                    // paths, just as onPrepareDialog prefixes the folder when opening assets.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Repeat mode applied to every playlist that arrives from the playlist manager.
     */
    private static RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager: an empty playlist with
     * this screen's ID and modes becomes the manager's current playlist, and the service gets the
     * four resource array IDs plus the file name. SAVE_AFTER_EXPANDING asks the manager to write
     * the file afterwards. PlaylistManagerReceiver's PLAYLIST_EXPANDED branch picks up the result
     * and stops the spinner started here.
     */
    private void expandPlaylist() {
        // Load the track data in to the playlist.  Start a manager to load the playlist.
        Intent service = new Intent("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast37885_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must match the ID used for the resource-built playlist in onCreate, since isSamePlaylist
        // comparisons decide whether playback continues across a reload.
        expander.id = "Podcast37885/podcast_playlist_993467_453956_37885";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37885_Episode";
        Podcast37885_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37885_track_files);
        service.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37885_track_titles);
        service.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37885_track_descriptions);
        service.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37885_track_types);

        service.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37885_playlist.json");
        service.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache
     * store, and then scrolls to the list position saved by savePlaybackState. With both a
     * playlist and a service it also carries out a pending auto-play, but only when the service is
     * stopped, or paused on another list, so running playback is not cut off.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast37885));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed on, so an existing adapter keeps its previous
                // store until onStop or a disconnect clears it.
                if (audioCacheService != null) {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                // 0 is used when nothing was saved, so a first launch starts at the top.
                layoutManager.scrollToPosition(index);
            }
        }

        // Are we supposed to open in a specific track?
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is consumed even when playback was left alone.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Play order given to playlists built here or received from the playlist manager.
     */
    private PlayOrder getShuffleMode() {
        PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
        if (shuffleMode == null) {
            // See if we have a current playlist.
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * to the activity's private preferences. Called from onPause and before a refresh, so the list
     * position survives the playlist being replaced.
     */
    private void savePlaybackState() {
        // Record the current location in the list view, so we can restore it
        // when the activity resumes.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list, so 0 is stored.
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when the bound service holds a playlist with the same identity as this screen's;
     * prev, next and AudioServiceReceiver use it to choose between commanding the service and
     * acting locally.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the answer is true; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        // Check to see if we are allowed to save system settings.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Shows the refresh spinner in place of the refresh item if the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void updateRefreshProgress() {
        boolean haveAction = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            haveAction = false;
        }
        progressWhenReady = haveAction;
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Each call creates and runs a new task and stores it in cacheSyncTask; the connection
     * callbacks and the cache LOADED broadcast call this.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * The save intent carries only the file name; the playlist itself goes through the manager's
     * static current-playlist slot, which must be set before the service runs.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.action.SAVE", null,
                this, Podcast37885_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME",
                "Podcast37885_playlist.json");

        Podcast37885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for the tapped track. Negative indexes are ignored, the playlist is
     * handed over through the manager's static slot, and the launch goes through
     * AdManager.showInterstitial with an ActivityLauncher that wraps the intent.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37885_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast37885_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a track's context menu. Each entry's group ID names the action and its item ID
     * carries the track index, matching the groups onContextItemSelected handles. A remote,
     * downloadable item that is not yet cached gets download, stream and transport entries chosen
     * by its cache state; any other item gets play, pause, stop, rewind and delete chosen by the
     * playlist's playback state. An invalid index adds nothing, not even a title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent = true;
                // This branch covers remote, downloadable files that are not yet in the cache;
                // local files, non-downloadable items and cached files take the else branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile()
                        && !audioCacheService.isInCache(item.url)) {
                    if (showDownloadOptions) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getEntry(item.url);
                            // For a STREAMING entry, canDownload is true but download-and-play is
                            // skipped and canStream is false, so only group 12, download, is
                            // added.
                            canDownload = status != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getEntry(item.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null
                            && audioCacheService.getEntry(item.url) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getEntry(item.url);
                        canStream = status != CacheItem.CacheState.STREAMING
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service plays this list and this row is
                    // its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, and rewind only once the position is
                    // past 0; a row that is not current offers rewind when the cache holds a saved
                    // position above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.indexOf(item.url) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrent = false;
                    }
                    // This branch reads the playlist's own playbackState, which syncPlaylist
                    // copies from the service, rather than asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered for any row except the current row while it is Playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.indexOf(item.url) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isInCache(item.url)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row, even without a cache service.
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37885_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The static parentNavigator decides this from the activity and the given style name.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: with permission now granted, a parked
     * request goes on to the storage step; without it, the request is dropped. Other request codes
     * pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                // Both fields must be set; the cancel paths reset them to -1 together.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    // Retry the save attempt.
                    ensureStorageAndSetSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Just clear the request.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop send intents to the bound
     * service and do nothing without one. Prev and next go to the service only when it plays this
     * list; otherwise they move this list's current index locally and refresh the rows. Shuffle
     * toggles the playlist's play order, and repeat steps through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or index 0 without a playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Take care of the case where the playlist is displaying but not playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Take care of the case where the playlist is displaying but not playing.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                PlayOrder newMode;
                String toastMessage;
                // With no playlist, the value from getShuffleMode decides the direction.
                if ((playlist != null ? playlist.playOrder : getShuffleMode()) == PlayOrder.SEQUENTIAL) {
                    newMode = PlayOrder.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = PlayOrder.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.playOrder = newMode;
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode newMode;
                String toastMessage;
                // No playlist counts as OFF, so the first press chooses ONE_TRACK; setRepeatMode
                // still saves the preference even then.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // Switching to repeat one.
                        newMode = RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, toastMessage);
                        break;

                    case ONE_TRACK:
                        // Switching to repeat all.
                        newMode = RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, toastMessage);
                        break;

                    case ALL_TRACKS:
                        // Switching to repeat none
                        newMode = RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, toastMessage);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item ID carries the track index and the group ID selects the action, both set by
     * onCreateItemContextMenu. An item ID of -1, or an unknown group, goes to the superclass.
     * Service commands for pause, stop and rewind apply only when the row is the current track of
     * the list the service plays.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Group 14, stream, and group 15, play, both start the track through playTrack,
                // which resumes at any saved position.
                case 14:
                case 15:
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

                // Rewind resets both the live position, when the row is the current track, and the
                // cache service's saved progress, so playTrack will not seek back later. When
                // neither the service holds the track nor a cache service exists, nothing changes
                // and the list is not refreshed.
                case 18: {
                    if (playlist != null) {
                        boolean positionReset = false;
                        boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            // Notify the cache service, too.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            positionReset = true;
                        }

                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Downloads without playing. With the cache service bound, the call is direct;
                // otherwise a DOWNLOAD intent starts the service. Live streams and
                // non-downloadable items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false);
                            } else {
                                // Download the file.  The cache service will be started if needed.
                                Intent serviceIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

                // Downloads and then plays: the PendingIntent from buildPlayIntent is handed to
                // the cache service to fire when the download completes. A fresh request code
                // keeps each row's PendingIntent distinct.
                case 11: {
                    if (playlist != null) {
                        // Download and play the file.  The cache service will be started if needed.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayIntent(this, playlist, trackIndex,
                                    audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithAutoplay(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; with none, nothing is sent.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent that starts the
                // cache service when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog for that ID
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Shares the description from describeTrack, or an app-name message when that is
                // empty; a missing item or playlist shows an error toast and shares nothing.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareContent = describeTrack(audioItem);
                                if (shareContent.length() == 0) {
                                    shareContent = getString(R.string.listening_to,
                                            AppResources.getAppName(this, appIdentifier));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The sound actions need write-settings permission first and then storage
                // permission; without write-settings, the request is parked and finished in
                // onActivityResult.
                case REQUEST_TYPE_RINGTONE:
                    if (pendingRingtoneRequest) {
                        // First, make sure we have permission to save settings.
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(REQUEST_TYPE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_TYPE_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case REQUEST_TYPE_NOTIFICATION:
                    if (pendingNotificationRequest) {
                        // First, make sure we have permission to save settings.
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(REQUEST_TYPE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case REQUEST_TYPE_ALARM:
                    if (pendingAlarmRequest) {
                        // First, make sure we have permission to save settings.
                        if (canWriteSettings()) {
                            ensureStorageAndSetSound(REQUEST_TYPE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_TYPE_ALARM, trackIndex);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads any auto-play track from a
     * fresh launch, and decides where the playlist comes from. When the playlist manager is idle,
     * an expandable playlist is loaded through the manager and otherwise built at once from
     * resource arrays. When the manager is busy, only the flags are recomputed, and a running
     * expansion shows the refresh spinner. The playlist itself arrives later through
     * PlaylistManagerReceiver in every case except the resource-built one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37885_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not change with its contents, so RecyclerView can skip a relayout
        // when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIdentifier == -1) {
            appIdentifier = AppResources.getDefaultTitleResId(this);
        }

        // Are we recovering from a rotation?
        boolean haveSavedInstance;
        if (savedInstanceState != null) {
            // haveSavedInstance starts as the track-info flag and also becomes true when a fetch
            // was pending; it forces a reload with no age limit.
            haveSavedInstance = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            showingTrackInfo = haveSavedInstance;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                haveSavedInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            refreshAvailable = savedInstanceState.getBoolean(REFRESH_AVAILABLE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            haveSavedInstance = false;
        }

        // Check the intent.
        Intent intent = getIntent();
        // The intent is only read on a fresh launch; after rotation the saved state stands in
        // place of the launch request.
        if (intent != null && savedInstanceState == null) {
            // See if an audio track was specified.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(AUTO_PLAY_INTENT_EXTRA, false);
        }

        autoPlayPending = false;

        // Figure out if the playlist is expandable.
        if (!Podcast37885_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast37885_track_types,
                    R.array.Podcast37885_track_files);
            if (playlistExpandable) {
                // We need to load the playlist.
                refreshAvailable = true;
                // A fresh launch passes 86,400,000 ms, so a recent playlist file can be reused; a
                // restore with the info dialog or a pending fetch passes 0.
                long loadTime = !showingTrackInfo && !haveSavedInstance ? TWENTY_FOUR_HOURS : 0L;
                loadPlaylistIfStale(loadTime);
            } else {
                // We don't need loading.  Use the default contents.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast37885/podcast_playlist_993467_453956_37885";
                // withTracks returns the expander to configure; the type, order, repeat mode and
                // detail class are set on it before build.
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Podcast37885_track_files,
                        R.array.Podcast37885_track_titles,
                        R.array.Podcast37885_track_descriptions,
                        R.array.Podcast37885_track_types);
                resourceExpander.type = Playlist.PlaylistType.MANUAL;
                resourceExpander.playOrder = getShuffleMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37885_Episode";
                playlist = resourceExpander.build();

                // This path has the playlist at once, so the adapter is built here rather than by
                // a PLAYLIST_LOADED broadcast.
                updateAdapter();
            }
        } else {
            // On a restore the flags already came from the bundle and are kept.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast37885_track_types,
                                R.array.Podcast37885_track_files);
            }
            if (Podcast37885_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach any ads to the main ad layout.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Figure out the current default rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel, so
     * it is not rebuilt after rotation. The progress dialog's cancel listener cancels the running
     * fetch, clears the pending item and removes itself so the next showDialog creates a new
     * instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Kept in trackInfoView, because onPrepareDialog and onSaveInstanceState read the
                // views inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no running task, cancelling only dismisses the dialog;
                        // pendingTrackInfoItem stays set.
                        if (gettingTrackInfoTask != null) {
                            gettingTrackInfoTask.cancel(true);
                            gettingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the list menu, pins the share item to the action bar or removes it, and keeps the
     * refresh item only when a playlist refresh is available. A deferred spinner request is
     * applied once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Make sure the share menu item is always shown.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            // refreshMenuItem is set again on every menu creation, so spinner changes always
            // target the current menu instance.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are reattached to the same content layout as in onCreate.
        super.onDelayedAdLoad();
        // Attach any ads to the main ad layout.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch so its callback does not post dialogs to a destroyed activity,
     * then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (gettingTrackInfoTask != null) {
            gettingTrackInfoTask.cancel(true);
            gettingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: go to the playing track, preferences, refresh, repeat modes, share
     * and stop. Cases that set handled to false, including the two shuffle items and repeat items
     * without a playlist, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Did we handle the selection?
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean haveTrack = false;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // The go-to item acts only when the service plays this list and a current
                    // index exists, the same rule onPrepareOptionsMenu uses for visibility.
                    if (samePlaylist && currentIndex != -1) {
                        haveTrack = true;
                        Intent newIntent = new Intent(this, Podcast37885_Episode.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast37885_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(newIntent);
                    }
                }
                if (!haveTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.refresh:
                // Refresh the playlist content.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on: {
                PlayOrder newMode = PlayOrder.SHUFFLE;
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                PlayOrder newMode = PlayOrder.SEQUENTIAL;
                handled = false;
            }
            break;

            // Share text prefers the service's now-playing text plus the current item's URL, but
            // only while the service is active; a now-playing text equal to the no-track string is
            // skipped. With the service idle, the playlist's current item is described instead. If
            // both give nothing, the app name is shared.
            case R.id.share: {
                String shareContent = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareContent = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareContent.length() > 0) {
                            shareContent += " ";
                        }
                        shareContent += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareContent = describeTrack(playlist.getCurrentItem());
                }
                if (shareContent.length() == 0) {
                    shareContent = getString(R.string.listening_to, AppResources.getAppName(this, appIdentifier));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                startActivity(shareIntent);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
        }

        // Did we find and process a matching ID?
        if (!handled) {
            // Pass it to the super class.
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position and playback state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configurationChanging = false;
    }

    /**
     * For the info dialog, it shows each of the five sections (title, artist, album, year,
     * listener summary, description) only when its text is non-empty, hiding the heading,
     * separator and text together. For the progress dialog, it starts the fetch for
     * pendingTrackInfoItem; it runs on each showDialog, including the managed-dialog restore after
     * rotation, so a pending item restored in onCreate starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // After OK or cancel, showingTrackInfo is false, so a stale prepare leaves the
                // views as they were.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; before that, the scroll range would be too short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_ID_GETTING_TRACK_INFO: {
                // Live streams fetch a status page, unless the URL matches lastBadHtml, in which
                // case the dialog opens at once with the empty result. Assets are read locally
                // through a file descriptor, and other items are fetched over the network. Every
                // path ends in a callback or a posted runnable that closes the progress dialog.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            pendingTrackInfoItem = item;

                            Podcast37885_StatusPageCallback downloadCallback = new Podcast37885_StatusPageCallback(this, item);
                            Downloader downloader = new Downloader(downloadCallback);
                            gettingTrackInfoTask = downloader;
                            downloader.execute(item.url);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Retain the item we're getting info on.
                        pendingTrackInfoItem = item;
                        MetadataCallback metadataCallback = new Podcast37885_TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            // Use an Asset track info retriever.
                            MetadataTask loader = new MetadataTask(metadataCallback);
                            gettingTrackInfoTask = loader;

                            // Compute the path and try to open it.
                            try {
                                String audioPath = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder turns a bare asset name such as "ep1.mp3" into
                                // "folder/ep1.mp3" before openFd.
                                if (folder != null && !"".equals(folder)) {
                                    // Add the folder name.
                                    audioPath = folder + "/" + audioPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(audioPath);
                                loader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // A missing asset clears the fetch state and posts the fallback,
                                // which shows what is known without metadata.
                                gettingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast37885_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Use a remote network track info retriever.
                            RemoteInfoLoader loader = new RemoteInfoLoader(metadataCallback);
                            gettingTrackInfoTask = loader;
                            loader.execute(item.url);
                        }
                    }
                } else {
                    // With no item, for example after the fetch state was cleared, a failure
                    // runnable is posted so the progress dialog still closes.
                    if (handler != null) {
                        handler.post(new Podcast37885_TrackInfoFailure(this));
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Shows the go-to-current-track item only when the bound service plays this list and the list
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request: codes 1 to 3 set the matching sound for the parked
     * track when the first result is granted. A denial or an empty result array does nothing. The
     * pending fields are cleared after every request code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_TYPE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_TYPE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Handle all other permission requests.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear the pending request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist, the manager's saved status
     * chooses the next step: EXPANDED runs expansion again, SAVED reloads the file when it is
     * older than 24 hours, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Podcast37885_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that a configuration change is under way; nothing extra is retained beyond
        // what the superclass returns.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and refresh state for onCreate to restore. The scroll offset is read
     * live from the view while the info dialog shows; otherwise no offset is saved and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);

        // Retain the scroll position of the track info.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
        outState.putBoolean(REFRESH_AVAILABLE_KEY, refreshAvailable);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to the audio and cache services and registers the four receivers, each guarded so a
     * repeat start does not bind or register twice. The audio service is only bound, so it can be
     * created for the bind and released when onStop unbinds. The cache service is also started, so
     * it keeps running after unbinding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindStarted) {
            // Keep track of the fact that we started binding to the service.
            serviceBindStarted = true;

            Intent startIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null, this,
                    AudioService.class);

            // We know we're starting a podcast.
            startIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            // The START action and the player type travel on the bind intent; the connection
            // callback completes the setup.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindStarted) {
            // We're not bound to the cache service, so request a bind.
            cacheBindStarted = true;

            Intent cacheIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);

            bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            // We're already bound to the cache service, so make sure our caches are loaded.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast37885_cache.dat");
        }

        // Register to receive audio cache service broadcast intents, but just
        // once.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register to receive audio service broadcast intents, but just once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive ringtone update intents, but just once.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive playlist manager broadcast intents, but just once.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the sync task, unbinds both services and unregisters every receiver. The adapter drops its
     * cache store before the cache is saved and the service reference is cleared. Views that
     * broadcasts update are released, and the refresh spinner is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Make sure the playlist was saved.
        if (playlistExpandable && !Podcast37885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop any active synchronization task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is unbound too, so its connection callback will not arrive
        // after the screen has stopped.
        if (serviceBound || serviceBindStarted) {
            // Unbind from the audio service to allow it to be freed.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindStarted = false;
        }

        // Stop references to the cache service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        // Saved while the reference is still set, since it is cleared just below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound || cacheBindStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindStarted = false;

            // No access to the service from here on out.
            audioCacheService = null;
        }

        // Unregister for audio cache service broadcasts.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister for audio service broadcasts.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for ringtone update broadcasts.
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for playlist manager broadcasts.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release the title view.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A value of -1 leaves the previous toolbar color in place.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout shared with other audio screens; onCreate looks up the recycler, track title,
        // time and ad views in it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR results between onStart and
     * onStop; it only reads the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev453956.app993467.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with default modes, move the audio service onto it, rebuild the adapter and refresh the
     * menu; LOADED also saves it, and EXPANDED stops the spinner. NOT_LOADED starts expansion. An
     * ERROR for expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistWasPlaying = false;
                // This check runs against the old playlist before it is replaced; a service with
                // no playlist also counts, so a fresh list is handed to an idle service.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistWasPlaying = true;
                }

                // Look up the default shuffle and repeat modes.
                RepeatMode repeatMode = getDefaultRepeatMode();
                PlayOrder shuffleMode = getShuffleMode();

                // Stuff the playlist contents in the correct place.
                Playlist playlist = Podcast37885_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    // Set the repeat and shuffle modes.
                    Podcast37885.this.playlist = playlist;
                    Podcast37885.this.playlist.repeatMode = repeatMode;
                    Podcast37885.this.playlist.playOrder = shuffleMode;

                    // syncPlaylist runs before the adapter update so the new list already carries
                    // the service's current index and state when it is drawn.
                    syncPlaylist(Podcast37885.this.playlist);

                    // Update the adapter.
                    updateAdapter();

                    // The loaded list is written back right away, so the saved file carries the
                    // modes applied above.
                    savePlaylist();

                    // Update the Audio Service too.
                    if (playlistWasPlaying) {
                        // syncPlaylist has already handed the list over when the service was on
                        // the same list; this also covers a service that had no playlist.
                        audioService.setPlaylist(Podcast37885.this.playlist);
                        audioService.playerType = 2;
                    }

                    // Get the menu updated to reflect loading the alternate playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Looks like we'll need to expand the playlist data.
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Reload the playlist into our own activity and refresh the view.
                boolean playlistWasPlaying = false;

                // Try to preserve current playback.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistWasPlaying = true;
                }

                // Look up the default shuffle and repeat modes.
                RepeatMode repeatMode = getDefaultRepeatMode();
                PlayOrder shuffleMode = getShuffleMode();

                // Stuff the playlist contents in the correct place.
                Playlist playlist = Podcast37885_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    // Set the repeat and shuffle modes.
                    Podcast37885.this.playlist = playlist;
                    Podcast37885.this.playlist.repeatMode = repeatMode;
                    Podcast37885.this.playlist.playOrder = shuffleMode;

                    syncPlaylist(Podcast37885.this.playlist);

                    // Update the adapter.
                    updateAdapter();

                    // Update the Audio Service too.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(Podcast37885.this.playlist);
                        audioService.playerType = 2;
                    }

                    // Get the menu updated to reflect loading the alternate playlist.
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager had no playlist, so the spinner never stays up after
                // an expansion ends.
                stopRefreshProgress();
            } else if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // The playlist was saved without error.
            } else if ("com.mivorio.dev453956.app993467.Podcast37885.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Read the error type.
                String statusString = intent.getStringExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus enum name and is mapped back with
                    // valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes and loads of this screen's
     * caches redraw the rows, loads also start a sync, deletions of this playlist's files show a
     * toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A file download just completed.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                // Nothing is shown for a completed download here; the row's new state reaches the
                // list through STATUS_CHANGE.
                if (null != fromUri && fromUri.length() > 0 && null != playlist) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
                // A file was deleted.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");

                // If the item is in the current playlist, tell the user in a toast.
                if (null != fromUri && fromUri.length() > 0 && null != playlist
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast37885.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
                // The audio cache service loaded a cache; resync if it's one of ours.
                String loadedCache = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
                // Only the two caches that this screen loads trigger a resync; other screens'
                // cache loads are ignored.
                if (loadedCache != null && (loadedCache.equals("audio_cache.dat") ||
                        loadedCache.equals("Podcast37885_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download is cancelled.
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37885.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the screen from audio service broadcasts, but only while the service plays this
     * screen's playlist. State changes redraw the rows, position updates move the seek bar and
     * time text, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only worry about intents associated with the current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
                // Update any UI pieces that react to position changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    // The maximum is set again on each update so a track change resizes the bar
                    // before the new position is applied.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text has changed.
            } else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
                // The current track has changed.
            } else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reconciles every playlist item's cache entry with storage and with the audio service, on a
     * background thread. Entries marked cached lose the flag when their file is missing;
     * DOWNLOADED entries become cached or reset to NONE; queued downloads start when auto-download
     * is on. With a service, stale PLAYING and STREAMING states become STOPPED and the current
     * track gets its live state. The result tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            // Copied once so the whole run uses the same service instance even if onStop clears
            // the field meanwhile.
            AudioCacheService audioCacheService = Podcast37885.this.audioCacheService;

            // Bring the cache statuses of the playlist items up to date.
            if (playlist != null && audioCacheService != null) {
                // Read once per run, so every item is judged against the same storage state.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, so no track counts as current.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // isCancelled is checked for each item so a cancel from onStop ends the loop
                    // early.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // An entry marked cached with its file removed, or with storage
                                // unmounted, loses the cached flag but keeps its status.
                                if (cacheItem.cached) {
                                    // A cached entry stays cached only if storage is available and
                                    // its file still exists. Otherwise it is marked not cached.
                                    boolean cached = storageAvailable && isFileCached(cacheItem.fileName);
                                    if (!cached) {
                                        audioCacheService.setCached(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // Validate the "downloaded" status of the file.
                                    boolean cached = storageAvailable && isFileCached(cacheItem.fileName);
                                    if (cached) {
                                        audioCacheService.setCached(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.status;
                                // A queued download is started on the first sync that finds
                                // auto-download enabled. Live streams are never downloaded.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.url, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !currentTrack)) {
                                    // Fix the status of files that show as playing but aren't.
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // See if the track is currently selected.
                            if (samePlaylist && currentTrack) {
                                // The status stays null when the service is neither playing nor
                                // paused, so a stopped current track keeps whatever the checks
                                // above gave it.
                                CacheItem.CacheState status = null;
                                if (audioService.isPlaying()) {
                                    status = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if (status != null) {
                                    audioCacheService.setStatus(url, status);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run; playing statuses are
                    // left for a run that has the service.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;

                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean cached = storageAvailable && isFileCached(cacheItem.fileName);
                                    if (!cached) {
                                        audioCacheService.setCached(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // Validate the "downloaded" status of the file.
                                    boolean cached = storageAvailable && isFileCached(cacheItem.fileName);
                                    if (cached) {
                                        audioCacheService.setCached(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean result reaches onPostExecute on the main thread.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task, an unchanged cache or a missing list skips the redraw.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
