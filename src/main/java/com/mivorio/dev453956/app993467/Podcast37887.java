/*
 * Shows one podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist comes either straight
 * from resource arrays or from a separate playlist manager service, which loads, expands and saves
 * it and reports back through local broadcasts. Each report replaces the playlist field, syncs it
 * into the audio service and rebinds the adapter. onStart binds both services and registers four
 * broadcast receivers, and onStop saves the playlist, cancels the cache-state task, unbinds and
 * unregisters in a fixed order. Buttons and context-menu entries become intents to the services,
 * ringtone requests pass through write-settings and storage-permission steps, and track details
 * use managed dialogs whose progress dialog starts a loader in onPrepareDialog.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener. The adapter, the menus and the buttons therefore all act on the same
 * playlist and service fields declared below, and every handler has to cope with those fields
 * still being null before the services connect or the playlist arrives.
 */
public class Podcast37887 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name under which the playlist manager loads and saves this screen's playlist. It is
     * also put into the load intent that createPlayIntent embeds, so the audio service can ask for
     * the same file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast37887_playlist.json";

    /**
     * Per-screen cache file that the cache service loads after switching to the shared cache. The
     * LOADED broadcast handler accepts this name as well as the shared one before rechecking cache
     * states.
     */
    private static final String CACHE_FILENAME = "Podcast37887_cache.dat";
    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog and
     * refreshes it through onPrepareDialog every time it is shown.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one value is shared by every instance of this screen; when false the context menu
     * leaves out the download entries for items not yet cached.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared across instances and used only by isParentReachable, which asks it about this
     * activity with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentNavigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * A value of -1 means not yet chosen; onCreate fills it from
     * AppResources.getDefaultTitleResId, and the share fallbacks pass it to
     * AppResources.getAppName.
     */
    int themeColorIndex = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfiguration;

    /**
     * pendingRequestType holds the ringtone menu choice (1 to 3) and pendingTrackIndex holds the
     * track index. -1 in both means no ringtone request is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // Current player type
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;                 // For showing feedback to user

    private int defaultMaskA = 0xDFFFFFFF;
    private int defaultMaskB = 0xDFFFFFFF;

    /**
     * serviceBound turns true only once onServiceConnected has run, while serviceBindRequested is
     * set just before bindService; onStart checks both so it never binds twice, and onStop unbinds
     * when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    /**
     * Same pairing for the cache service: the pending flag is set before binding, the bound flag
     * once connected, and onStop unbinds and clears both together with audioCacheService.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindPending;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when the
     * field is null, and onStop unregisters it and nulls the field, so a second onStart cannot
     * register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken once in onCreate; every receiver is registered with this local manager, so they only
     * hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is removed; startRefreshAnimation checks it to decide between showing the progress
     * view now or later.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a refresh animation is waiting for the menu item to appear; startRefreshAnimation
     * sets it to false once the progress view is actually shown. It survives recreation under the
     * StartProgressWhenActionReady key.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null until the playlist is built in onCreate or delivered by a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast. When the audio service already holds the same playlist, the
     * player connection swaps this field for the service's own instance.
     */
    private Playlist playlist;
    /**
     * Looked up in onStart and cleared in onStop, so the seek updater and the position broadcasts
     * skip their work while the screen is stopped.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and shared with the blink timer, which toggles its
     * visibility.
     */
    private TextView currentTimeView;
    /**
     * Cached lookup for setStatusText; playTrack and onStop null it so the next call finds the
     * view again.
     */
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * The last status line, saved under StatusText and written back into the view by onCreate
     * after recreation.
     */
    private String statusText;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected, which start
     * the ringtone, notification and alarm flows.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * shareEnabled gates the share entry in the item context menu and its handler, and
     * shareButtonEnabled decides whether the toolbar share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; it selects the
     * loading path in onCreate, enables the reload in onRestart and the save in onStop, and is
     * kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Texts for the track info dialog: showTrackInfo fills them, onPrepareDialog shows each
     * non-empty one in its section, and onSaveInstanceState and onCreate carry them over
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be visible; the dialog's OK button and cancel listener
     * clear it, and it decides whether onPrepareDialog fills the view and whether the scroll
     * position is saved.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area; restored after layout in onPrepareDialog and reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The running info loader, kept so cancelling the progress dialog or destroying the activity
     * can cancel it with interruption; null when no lookup is running.
     */
    Loadable trackInfoLoader;
    /**
     * The item whose details are being fetched; onContextItemSelected sets it before showDialog,
     * onPrepareDialog reads it to start the loader, and it is saved as a parcelable under
     * GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by isNewBadHtml to skip a status-page fetch for a URL already recorded here;
     * volatile, so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Connection to the cache service. On connect it selects and loads the caches, re-activates
     * the audio service if it plays this playlist, gives the adapter the cache so rows can show
     * download states, and starts a cache-state check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the running service instance, so calls on
            // audioCacheService are direct method calls in this process rather than intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // Order matters: the shared cache is selected first and this screen's cache file is
            // loaded on top of it, the same pair of calls onStart repeats when the service is
            // already bound.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache(Podcast37887.CACHE_FILENAME);

            // If playing from our playlist update current play items in cache
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }

            // A fresh task is created each time because an AsyncTask instance can be executed only
            // once.
            cacheStateTask = new CacheStateTask();
            if (cacheStateTask != null) {
                cacheStateTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            cacheStatusSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };
    private CacheStore cacheStatusSource;
    private CacheStateTask cacheStateTask;

    /**
     * Connection to the audio service. On connect it either adopts the service's playlist instance
     * when it is ours, or hands our playlist to a service that has none, then starts the cache
     * check, runs any pending autoplay and rebuilds the menu.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Switch to our playlist, then call audioService.setActive()
            // to ensure UI update.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist is left alone unless that playlist is the
                // same as ours; an empty or missing service playlist is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use new playlist if active music is from our playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means the adapter shows the service's
                        // current index and playback state instead of the locally loaded copy.
                        playlist = servicePlaylist;
                        // The same value this screen sends as the PLAYER_TYPE extra in its
                        // intents.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Update audio service playlist, making it current
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Start cache state task
                cacheStateTask = new CacheStateTask();
                if (cacheStateTask != null) {
                    cacheStateTask.execute();
                }

                // autoPlayTrack comes from the AutoPlayTrack intent extra; it is played once here
                // and reset to -1 so a later reconnect does not start it again. With no track set,
                // a pending autoplay starts the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Makes the system call onPrepareOptionsMenu again, which now has an audio service to
            // decide whether "go to current track" is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here, such
     * as the track-info results, run on the main thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Rotation read from the default display at the end of onCreate, or -1 when no display was
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack extra, or -1 for none; read only on a fresh
     * launch so recreation does not replay it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Each tick applies blinkVisible to the time view and then flips it, so successive ticks
     * alternate the view between visible and invisible; ticks are skipped while the view has not
     * been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    // Updates the seek bar and current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while both the service and the seek bar exist, and reposts itself only
            // while the service reports playing, so the loop ends by itself after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is written to the bar as it is, and the time text is set to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // One update per second, the granularity of the m:ss time text.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the PendingIntent that the cache service fires after a download with autoplay,
     * starting AudioService's PLAY action on the given track with this screen's player type,
     * playlist id, manager prefix and optional title.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int intentId) {
        Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37887_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TITLE", title);
        }

        // Pass pending callback intent in case the playlist hasn't been loaded yet
        Intent callbackIntent = Podcast37887_PlaylistManager.createLoadIntent(context, Podcast37887.PLAYLIST_FILENAME);
        // Each call draws a new request code from RequestCodes.next(), so each nested load intent
        // gets its own PendingIntent instead of matching an existing one.
        PendingIntent pendingCallbackIntent = PendingIntent.getService(context, RequestCodes.next(),
                callbackIntent, 0);
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_LOAD_INTENT", pendingCallbackIntent);

        // With flags 0 and a matching request code and intent, Android returns the existing
        // PendingIntent with its old extras; callers pass a fresh intentId from
        // RequestCodes.next() for that reason.
        return PendingIntent.getService(context, intentId, intent, 0);
    }

    /**
     * Yields "podcast_event" by lower-casing the fixed type word and adding a suffix.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Default repeat mode when there is no playlist to read one from; the manager receivers also
     * force it onto every newly loaded playlist.
     */
    private static Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the share text: the title, then artist, album and formatted date in parentheses, each
     * only if non-empty, then the uri, all passed through listening_to. For example, title "Ep 1"
     * with album "Live" and no artist or date gives "Ep 1 (Live) " followed by the uri. Without a
     * title only the uri is used. With neither title nor uri, the result is empty, so callers fall
     * back to the app name.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                boolean hasArtist = audioItem.artist != null
                        && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null
                        && audioItem.album.length() > 0;
                // A date counts only when it parses, and it is parsed again in the branches below
                // for formatting, so an unparsable date is left out instead of failing.
                boolean hasYear = audioItem.date != null
                        && audioItem.date.length() > 0 && DateParser.parse(audioItem.date) != null;
                // Artist leads, then album and date, each separated by a comma; with no artist the
                // album leads, and a lone date stands by itself inside the parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += audioItem.artist;
                        if (hasAlbum) {
                            text += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            Date itemDate = DateParser.parse(audioItem.date);
                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_MONTH gives a locale-formatted
                            // date with a short month name.
                            text += ", "
                                    + DateUtils.formatDateTime(
                                    this,
                                    itemDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        text += audioItem.album;
                        if (hasYear) {
                            Date itemDate = DateParser.parse(audioItem.date);
                            text += ", "
                                    + DateUtils.formatDateTime(
                                    this,
                                    itemDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date itemDate = DateParser.parse(audioItem.date);
                        text += DateUtils.formatDateTime(
                                this,
                                itemDate.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH
                                        | DateUtils.FORMAT_SHOW_DATE);
                    }
                    text += ")";
                }
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.url;
                message = text;
            } else {
                text = audioItem.url;
                if (text != null && text.length() > 0) {
                    message = audioItem.url;
                }
            }

        }
        // Only a non-empty label is wrapped in the listening_to format; an empty one stays empty
        // so callers can substitute the app name.
        message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
        return message;
    }

    /**
     * Step two of setting a sound: it stores the request, then either asks for write storage
     * permission (showing a rationale first when Android says one is needed) or, when already
     * granted, starts the ringtone service at once. The request codes 1 to 3 come back in
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {

        // Stored before any dialog so the click handler and onRequestPermissionsResult can read
        // the choice and the track after the asynchronous steps.
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Check if we have write storage permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show our message and set up buttons
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // We will request permissions
                                        ActivityCompat
                                                .requestPermissions(
                                                        Podcast37887.this,
                                                        new String[]{
                                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the request so
                                        // stale values cannot be acted on later.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Display permission dialog in background
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission has been granted. Start service with type.
            switch (ringtoneType) {
                // Menu choices map to RingtoneManager types: 1 to ringtone, 2 to notification, 3
                // to alarm; onRequestPermissionsResult uses the same mapping. The pending values
                // are cleared afterwards because nothing is waiting any more.
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Step one of setting a sound when the app may not write system settings: it stores the
     * request and explains why, and OK opens the system write-settings screen for this package
     * with request code 50. onActivityResult checks again and continues with
     * requestRingtonePermission.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting write settings permission
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev453956.app993467"));
                                // Request code 50 is the one onActivityResult matches to resume
                                // the pending ringtone request.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From API 23 (M) writing system settings needs the user's grant, which
     * Settings.System.canWrite reports; older versions need no such grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones only, that the device has a phone; each
     * failure shows a toast and returns. Then SetRingtoneService does the work, with item,
     * playlist folder and type as extras.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone can't be set on a device without a phone
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // blocks, and notification and alarm sounds are still allowed on such devices.
        boolean hasPhone = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps RingtoneManager constants to labels. Any other type throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
        // so callers must pass one of those.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Starts a track through the audio service: the playlist's current index moves first, the item
     * is read from the adapter, the service gets this playlist and a PLAY intent with the index
     * and, when the cache knows one, a saved seek position. Nothing happens if the adapter, the
     * item or the service is missing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Setting the index before handing the playlist over means the service and the list
            // rows agree on which track is current.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resume from the saved position
                int progress = audioCacheService.indexOf(audioItem.url);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Forces setStatusText to look the view up again on its next call.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the activity is not bound yet, so
            // later state changes can be read from the service.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The text is stored as well as shown, so onSaveInstanceState can keep it even while the view
     * is not found.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if it is no
     * older than maxStaleTimeMillis. The manager answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes this screen expand the playlist instead.
     */
    private void loadPlaylist(long maxStaleTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.action.LOAD",
                null, this, Podcast37887_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", Podcast37887.PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleTimeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: a template with
     * id, type, play order, repeat mode and detail activity is placed in the manager's static
     * slot, then the manager is asked to expand it from the four arrays and save the result. The
     * refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Uses the application context, so the request is tied to the app rather than to this
        // activity instance.
        Intent intent = new Intent("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast37887_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast37887/podcast_playlist_993467_453956_37887";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.playOrder = currentPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37887_Episode";
        // The template is placed in the manager's static slot before the expand request is sent,
        // so it is already there when the request arrives.
        Podcast37887_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37887_track_files);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37887_track_titles);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37887_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37887_track_types);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", Podcast37887.PLAYLIST_FILENAME);
        // Asks the manager to write the expanded result to PLAYLIST_FILENAME, which later
        // loadPlaylist calls can pick up.
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write
     * PLAYLIST_FILENAME; the resulting PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.action.SAVE",
                null, this, Podcast37887_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", Podcast37887.PLAYLIST_FILENAME);
        Podcast37887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the playlist to the list: the adapter is created once and afterwards only given the
     * new playlist and cache. The scroll position saved by savePosition is restored, and a
     * requested autoplay runs once a playlist and audio service both exist.
     */
    private void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its item-click and context-menu listener, the
        // playlist, whatever cache service is bound, and the row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast37887));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }
        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads "stopped, or paused on another
                // playlist". For example, a service paused in the middle of this playlist does not
                // jump to the requested track, but a stopped one does.
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track was started, so the request is used only once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(0);
                }
            }
            // Reached after either branch has run, so a pending autoplay is also handled at most
            // once.
            autoPlayPending = false;
        }
    }

    private Playlist.PlayOrder currentPlaybackOrder() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, which is stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same playlist; the receivers and the prev and next buttons route on it.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the progress view on the refresh item if the menu exists; otherwise it sets
     * refreshInProgress so onCreateOptionsMenu starts it. For example, onCreate during an
     * expansion runs before the menu is built, so the flag is set and the animation starts once
     * the menu appears.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // Start once the menu item is available
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Also clears refreshInProgress, so an animation that was still waiting for the menu will not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Prepares a newly loaded playlist against the audio service: when the service is on an
     * earlier copy of this playlist, its current track is carried into the new one, and the
     * service's playback state is copied either way. A service playing an unrelated playlist is
     * left untouched, while one with no playlist simply receives the new one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // isSameObject() against the old playlist decides whether the track index must be
                // carried over. When the service still holds the old list, only the player state
                // is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the new playlist's item at it
                    // is the one the service reports as current. Otherwise the item is looked up in
                    // the new playlist, first as an item and then by uri, and -1 means not found.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index as
                    // it came from the manager.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied so the adapter and context menu, which read playlist.playbackState, show
                // whether the service is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Called with the lookup result and the item; the work is posted to the main handler because
     * the dialogs and fields must be touched on the main thread. The loader and pending item are
     * cleared first, so a later cancel of the progress dialog has nothing to cancel.
     */
    void showTrackInfo(AudioItem audioItem, DownloadResult result) {

        trackInfoLoader = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the getting-track-info dialog so it is rebuilt fresh next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String message;
                    // The result is compared by reference with DownloadResult.empty(); either way
                    // the item's title and description are shown.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A stream title, when present, is added under the item title after a
                        // blank line.
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + lineSeparator + lineSeparator
                                    + result.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds one line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, separated by
                        // the platform line separator.
                        message = getString(result.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        message = "";
                    }

                    trackInfoShoutcast = message;
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll is reset so a new description starts at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Podcast37887.DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(audioItem.url);

                }
            });
        }
    }

    /**
     * Clears the running-loader and pending-item markers without showing any dialog.
     */
    void finishTrackInfoRequest() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /**
     * Only resets the stored description scroll; nothing is redrawn here.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void setShowNextTrackInfoButton() {
    }

    /**
     * One listener serves both buttons and switches on which, while dismissing by back or an
     * outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Async tasks should call this before trying to access HTML; if we get TRUE, we can continue;
    // otherwise (url was null or already known to be bad) we can return now.
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * a named preferences file, and shows the status text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // A named preferences file, not this activity's own, so other screens opening the same
        // name read the same repeat mode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app993467.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            if (status != null && status.length() > 0) {
                // One toast is reused, so quick repeated taps replace its text instead of queuing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(status);
                    toast.show();
                }
            }
        }
    }

    /**
     * Negative indexes are ignored. The episode detail screen opens with CLEAR_TOP and the track
     * index, the playlist is handed over through the manager's static slot, and the launch is
     * passed to AdManager.showInterstitial wrapped in an ActivityLauncher.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37887_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast37887_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a per-track context menu in which the group id encodes the action and the item id is
     * the track index, the pair onContextItemSelected reads back. Nothing is added for an invalid
     * index, the playback and cache entries need a bound cache service, and share depends only on
     * shareEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                // This branch covers remote downloadable items not yet in the cache; local files
                // and cached items fall to the else branch with play and delete entries.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
                        && !audioCacheService.isInCache(audioItem.url)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState state;
                        // Example: state DOWNLOADING gives no download entries but a cancel entry,
                        // and also no stream entry; state NONE gives download-and-play, download
                        // and stream.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getEntry(audioItem.url)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download-and-play is not offered while the item is already
                            // streaming, but a plain download still is.
                            if (audioCacheService.getEntry(audioItem.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null
                            && audioCacheService.getEntry(audioItem.url) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getEntry(audioItem.url)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // The item is the current track only when the service plays our playlist and
                    // the index is the playlist's current one; this also ensures audioService is
                    // non-null in the checks just below.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.indexOf(audioItem.url) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = false;
                    }
                    // The else branch reads the playlist's copied playback state instead of asking
                    // the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact track is already playing; Preparing also
                    // counts for pause.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.indexOf(audioItem.url) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items the cache reports as stored.
                    if (audioItem != null && audioCacheService.isInCache(audioItem.url)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37887_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, which decides whether the parent screen can be navigated
        // to.
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request code 50, the return from the write-settings screen, is handled. The grant is
     * checked again with canWriteSettings because the result code does not tell, and a granted,
     * still-pending request continues to the storage-permission step; a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                // If coming back from settings change, check for appropriate
                // permission.
                if (canWriteSettings()) {
                    // We have write settings permission if there is a
                    // pending notification type continue with ringtone
                    // handling. If not pending, just stay on screen.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play, pause and stop need a bound service and do nothing otherwise; prev and
     * next go through the service only when it plays our playlist, else they just move the
     * playlist's index and redraw the list. Shuffle and repeat change modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The service is given this playlist before the PLAY intent, so the index sent refers
            // to our list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    Podcast37887.this, audioService.getClass());
            // Without a playlist the index sent is 0.
            int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            startIntent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", playIndex);
            startIntent.putExtra(
                    "com.mivorio.dev453956.app993467.extra.PLAYER_TYPE",
                    2);
            startService(startIntent);

            analyticsEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        } else if (viewId == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Moving the index locally only changes which row is marked current; nothing
                // starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than sequential becomes sequential, and sequential becomes shuffle;
            // only the playlist's order is changed.
            Playlist.PlayOrder playOrder = playlist != null ? playlist.playOrder : currentPlaybackOrder();
            String status;
            if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                playOrder = Playlist.PlayOrder.SHUFFLE;
                status = getString(R.string.audio_shuffle_is_on);
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
                status = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.playOrder = playOrder;
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Toggle between no repeat, repeat one song, repeat all songs.
            Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;
            String status = null;
            // Cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from the
            // playlist's current mode. The status message names the new mode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : repeatModeOff();
            switch (repeatMode) {
                case OFF:
                    nextMode = Playlist.RepeatMode.ONE_TRACK;
                    status = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    nextMode = Playlist.RepeatMode.ALL_TRACKS;
                    status = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    nextMode = Playlist.RepeatMode.OFF;
                    status = getString(R.string.repeat_is_off);
                    break;
                // A mode outside the three known ones leaves everything unchanged.
                default:
                    return;
            }
            setRepeatMode(nextMode, status);
        }
    }

    /**
     * Decodes the context menu choice: the item id is the track index and the group id is the
     * action. Groups 1 to 3 start the sound flows, 4 shares, 6 opens track info, 11 to 19 are
     * download and playback actions, and other groups go to super; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        // An item id of -1 carries no track, so the choice is left to super.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Check for necessary permissions and then set ringtone
                if (ringtoneAllowed) {
                    // Write-settings permission is obtained first, then storage permission inside
                    // requestRingtonePermission; the choice number 1 to 3 travels through both
                    // steps.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The track label is used when non-empty; otherwise the text falls
                            // back to listening_to with the app name.
                            String message = buildTrackLabel(audioItem);
                            if (message.length() == 0) {
                                String appName = AppResources.getAppName(Podcast37887.this, themeColorIndex);
                                message = getString(
                                        R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(
                                    Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent
                                    .putExtra(
                                            android.content.Intent.EXTRA_TEXT,
                                            message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Display metadata
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog, which runs
                        // as part of showDialog, reads it to start the loader.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download and auto-play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this download's play intent separate
                                // from earlier ones.
                                int intentId = RequestCodes.next();
                                PendingIntent pendingIntent = createPlayIntent(
                                        this, playlist, trackIndex, audioItem.title, intentId);
                                if (pendingIntent != null) {
                                    // With the cache service bound the call is direct; otherwise
                                    // an intent starts the service with the URI and autoplay
                                    // extras, so the request also works before binding completes.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadWithAutoplay(audioItem.url, false, true,
                                                pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev453956.app993467.extra.FROM_URI",
                                                audioItem.url);
                                        cacheIntent
                                                .putExtra(
                                                        "com.mivorio.dev453956.app993467.extra.AUTOPLAY",
                                                        true);
                                        cacheIntent
                                                .putExtra(
                                                        "com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // The plain download uses the same two paths as
                                    // download-and-play, without an autoplay intent.
                                    audioCacheService.download(audioItem.url, false);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev453956.app993467.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev453956.app993467.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel a download in progress
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
                // Stream

                // fall through
            case 15:
                // Play

                playTrack(trackIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // We pause from queue - if we are playing another playlist
                    // we ignore.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Acts only when the service plays our playlist and this track is its current
                    // one; a pause request for any other row is ignored.
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Podcast37887.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    // We stop from queue - if we are playing another playlist
                    // we ignore.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Podcast37887.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Rewind
                if (playlist != null) {
                    boolean positionReset = false;

                    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

                    // For the current track the live player seeks to 0 and the cache's saved
                    // position is reset too; for any other track only the saved position is reset,
                    // so it next starts from the beginning.
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            audioCacheService.setProgress2(uri, 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        String mediaUri = playlist.getUri(trackIndex);
                        audioCacheService.setProgress2(mediaUri, 0);
                        positionReset = true;
                    }
                    // Rows are redrawn only when a position was actually reset.
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete, i.e. remove from cache
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // With the cache bound the file is deleted directly; otherwise a DELETE
                        // intent starts the cache service with the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev453956.app993467.extra.FROM_URI",
                                    audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved dialog, status and refresh state, reads a requested
     * autoplay track on a fresh launch, and then either asks the manager for the playlist or
     * builds it from resources. It finishes by routing volume keys to music, loading the ad and
     * recording the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37887_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1) {
            themeColorIndex = AppResources.getDefaultTitleResId(this);
        }

        boolean showDetail = false;
        if (savedInstanceState != null) {
            showDetail = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showDetail;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info lookup was in progress, which counts as showing
            // detail for the playlist age chosen below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showDetail = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if caller wants a specific track
        Intent intent = getIntent();
        // Only a fresh start reads the extra, so a rotation does not replay the autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Check if started from notification
            boolean fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // No autoplay of the first track is requested on creation.
        autoPlayPending = false;

        // Check if current playlist has been loaded, if not, use embedded lists
        boolean loadingOrExpanding = Podcast37887_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is not already busy, an expandable playlist is requested from the saved
        // file, and a fixed one is built now from the arrays. When the manager is busy, its
        // broadcast will deliver the playlist, so only the flags and the animation are set.
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37887_track_types, R.array.Podcast37887_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !showDetail ? 1000 * 60 * 60 * 24 : 0);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast37887/podcast_playlist_993467_453956_37887";
                playlistExpander = playlistExpander.withTracks(this,
                        R.array.Podcast37887_track_files,
                        R.array.Podcast37887_track_titles,
                        R.array.Podcast37887_track_descriptions,
                        R.array.Podcast37887_track_types);
                playlistExpander.type = Playlist.PlaylistType.MANUAL;
                playlistExpander.playOrder = currentPlaybackOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37887_Episode";
                // A fixed playlist is complete at this point, so the list is bound at once instead
                // of waiting for a broadcast.
                playlist = playlistExpander.build();
                setupRecyclerView();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast37887_track_types,
                        R.array.Podcast37887_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast37887_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(Podcast37887.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * Creates each managed dialog once; Android keeps it until removeDialog and calls
     * onPrepareDialog before every show. The info dialog's inflated view is stored in
     * trackInfoView for onPrepareDialog, and both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater
                        .from(this);
                // Inflated with no parent because the AlertDialog hosts the view.
                trackInfoView = factory
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // An indeterminate progress dialog shown while the loader runs; showTrackInfo removes
            // it once results are ready.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the loader and removes this dialog so the next lookup
                        // builds a fresh one. With no loader running, cancelling only closes the
                        // dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share item as an always-visible icon when sharing is enabled and removes it
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh
     * animation that was waiting for the item starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload completes the menu and supplies the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdManager.load(Podcast37887.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items, each marking handled when it took action. Share prefers the
     * service's now-playing text when the service is active and otherwise builds a label for the
     * playlist's current track, with the app name as fallback. Unhandled items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so setupRecyclerView can restore
                // it when the new playlist arrives.
                savePosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String message = "";

                int trackIndex = -1;
                // Share the currently playing track, or else the selected
                // track of our playlist
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared; the item URL is added after a
                    // space outside the listening_to format. For example, now-playing "Ep 2" gives
                    // the listening_to text for "Ep 2", then a space and the URL.
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                    // A current index of -1 means no selected track, which leaves the message
                    // empty and leads to the app-name fallback.
                    if (trackIndex != -1) {
                        AudioItem currentSelection = playlist.getCurrentItem();
                        message = buildTrackLabel(currentSelection);
                    }
                }

                if (message.length() == 0) {
                    String appName = AppResources.getAppName(this, themeColorIndex);
                    message = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                // These entries act only with a playlist and pass no status, so no toast is shown.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop all playback by sending stop to player service
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Podcast37887.this, audioService.getClass());
                    startService(stopIntent);
                }
                // Counted as handled even without a bound service.
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // Opens the detail screen only when the service plays our playlist and a
                    // current track exists, the same test onPrepareOptionsMenu uses to show the
                    // item.
                    if (isActive && currentIndex != -1) {
                        intent = new Intent(this, Podcast37887_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast37887_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the screen leaves the foreground.
        savePosition();
        retainingConfiguration = false;
    }

    /**
     * Runs before every display of a managed dialog. For the info dialog it fills the title and
     * shows each of the artist, album, year, status and description sections only when its text is
     * non-empty, and for the progress dialog it starts the right loader for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Podcast37887.DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (tv != null) {
                            CharSequence sequence = "";
                            // An empty title shows the track_has_no_title text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                sequence = trackInfoTitle;
                            } else {
                                sequence = getString(R.string.track_has_no_title);
                            }
                            tv.setText(sequence);
                        }

                        View heading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        // Heading, divider line and text of each section are shown or hidden
                        // together with GONE, so empty sections take no space.
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView
                                .findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView
                                .findViewById(R.id.description_text);

                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog has laid out the
                                    // description; before layout there is no content height to
                                    // scroll within.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case Podcast37887.DIALOG_GETTING_TRACK_INFO:
                // Start loading track info; the requesting audioItem is
                // passed back along with the response.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams fetch the stream's status page unless the URL equals
                    // lastBadHtml, in which case basic info appears at once with an empty result.
                    if (audioItem.type.isLiveStream()) {
                        // Live stream: fetch stream metadata
                        if (isNewBadHtml(audioItem.url)) {
                            pendingTrackItem = audioItem;
                            Downloader trackInfoFetcher = new Downloader(new Podcast37887_StatusPageCallback(this, audioItem));
                            trackInfoLoader = trackInfoFetcher;
                            trackInfoFetcher.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        // Files use a metadata callback: assets are read through a file descriptor
                        // and everything else is fetched remotely by URL.
                        MetadataCallback trackInfoCallback = new TrackMetadataCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
                            trackInfoLoader = metadataTask;
                            try {
                                // Create complete path for track in the assets
                                String relativePath = audioItem.url;
                                String mediaFolderPath = playlist != null ? playlist.folder : null;
                                String audioItemAsset = relativePath;
                                // Example: folder "media" and URL "ep1.mp3" open "media/ep1.mp3";
                                // a null or empty folder uses the URL as it is.
                                if (mediaFolderPath != null && !"".equals(mediaFolderPath)) {
                                    audioItemAsset = mediaFolderPath + "/" + relativePath;
                                }

                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioItemAsset)});
                            } catch (IOException error) {
                                error.printStackTrace();
                                // Error - just show basic info
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(trackInfoCallback);
                            trackInfoLoader = remoteInfoLoader;
                            remoteInfoLoader.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // Nothing to load
                    if (mainHandler != null) {
                        // With no pending item, a failure runnable is posted so the progress
                        // dialog does not stay open.
                        mainHandler.post(new TrackInfoFailureRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows "go to current track" only when the service plays our playlist and it has a current
     * index, matching what the item's handler requires.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu
                .findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean enabled = false;

            // True if we have a valid track selected in our active playlist
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isActive && trackIndex != -1) {
                    enabled = true;
                }
            }
            currentTrackItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone choices from requestRingtonePermission, and
        // pendingTrackIndex holds the track. Both pending values are cleared whatever the
        // outcome, also for unrelated codes.
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, which is treated
                // like a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs when a stopped screen returns, and only for expandable playlists: ads are refreshed, an
     * already expanded playlist is expanded again, and a saved one is reloaded if it is at most a
     * day old. Other manager statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Load new ads
            AdManager.refresh();

            PlaylistStatus playlistStatus = Podcast37887_PlaylistManager
                    .getStatus(Podcast37887.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Recorded before the base class supplies the retained object.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, including the LastBad7Html spelling. The scroll
     * position comes from the live dialog view and is saved only while the info dialog is showing,
     * so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Finds the seek bar, reads the play mode, binds the audio service and starts and binds the
     * cache service unless already done, and registers the four local receivers that onStop
     * removes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the player service, telling it which player type to use.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE",
                    2);
            // The START intent is used only for binding; BIND_AUTO_CREATE creates the service if
            // it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;
            Intent audioCacheIntent = new Intent(
                    "com.mivorio.dev453956.app993467.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started before binding, so the service keeps running after onStop unbinds it.
            startService(audioCacheIntent);
            bindService(audioCacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Already bound, so the cache pair is re-applied here instead of in
            // onServiceConnected.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache(Podcast37887.CACHE_FILENAME);
        }

        // Create receiver for cache state changes.
        IntentFilter filter;
        if (audioCacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Tears down in order: save the playlist, cancel the cache check, unbind the player, detach
     * the cache from the adapter, save the cache, unbind the cache, unregister the receivers, drop
     * view references and stop the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist unless the manager reports it as saved
        if (playlistExpandable && !Podcast37887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Stop cache state task, if running
        if (cacheStateTask != null) {
            // cancel(true) interrupts the worker, and the task's loops check isCancelled on each
            // item, so it stops early.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A bind that was requested but has not connected yet is undone as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Detached before the cache service reference is cleared, so the adapter keeps no
            // reference to it.
            adapter.setCacheStore(null);
        }

        // Save cache
        AudioCacheService.saveCache(this, audioCacheService);

        // saveCache above runs before audioCacheService is cleared here, so it still receives the
        // bound instance.
        if (audioCacheBound || audioCacheBindPending) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again after a restart; seekBar is reassigned in onStart.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshInProgress, so a restarted screen starts the animation only when a
        // new expansion begins.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 keeps the previously stored color.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class, which calls this method itself.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handle broadcasts from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to cache broadcasts: status changes redraw the list, a deleted file from this
         * playlist shows a toast, a finished cache load rechecks states, and errors with a message
         * are shown as toasts.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                String requestUri = intent
                        .getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                int position = -1;
                if (requestUri != null && requestUri.length() > 0
                        && playlist != null
                        && (position = playlist.indexOfUri(requestUri)) != -1) {
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
                String requestUri = intent
                        .getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (requestUri != null && requestUri.length() > 0) {
                    // The toast appears only when the deleted URI belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(requestUri) != -1) {
                        Toast.makeText(Podcast37887.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
                // Matches either cache name this screen hands to the cache service, so a load of
                // either one triggers the recheck.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat")
                        || fileName.equals(Podcast37887.CACHE_FILENAME))) {
                    // Ask to verify that any cached files have been cached
                    // correctly; also update adapter so it can update its icons
                    // or other visual controls
                    cacheStateTask = new CacheStateTask();
                    if (cacheStateTask != null) {
                        cacheStateTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                // Nothing to do for now
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37887.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handle broadcasts from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to player broadcasts only while the service plays our playlist, so playback from
         * another screen does not move this seek bar or change the rows.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ensure this is our playlist.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                int playerType = intent
                        .getIntExtra(
                                "com.mivorio.dev453956.app993467.extra.PLAYER_TYPE",
                                0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentSeekPosition = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    // The maximum is set before the progress, because SeekBar clamps progress to
                    // its current maximum.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentSeekPosition));
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
                // Errors are written into the track title line instead of a toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the field,
     * gets repeat off and the current play order, is synced with the service and rebound to the
     * list. No saved playlist starts an expansion, and an expansion error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // If the service has no playlist or plays ours, switch it to
                // the new playlist.
                boolean isPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.PlayOrder playOrder = currentPlaybackOrder();
                Playlist newPlaylist = Podcast37887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    setupRecyclerView();
                    // The loaded playlist is written back through the manager right after being
                    // bound.
                    savePlaylistState();
                    if (isPlayingOurPlaylist) {
                        // Switch to this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist, start new expansion
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.PlayOrder playOrder = currentPlaybackOrder();
                Playlist newPlaylist = Podcast37887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    setupRecyclerView();
                    if (isPlayingOurPlaylist) {
                        // Switch to this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev453956.app993467.Podcast37887.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk for every playlist item, off
     * the main thread, and returns a Boolean that says whether the list must be redrawn. With an
     * audio service it also starts queued downloads and records the playing item's state.
     */
    final class CacheStateTask extends AsyncTask {

        public CacheStateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {

            // Returns TRUE if updates are required
            final AudioCacheService audioCacheService = Podcast37887.this.audioCacheService;

            // Bring cache states in line with the files that really exist
            boolean needsReporting = false;
            if (playlist != null && audioCacheService != null) {
                final boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
                // Holds StorageUtils.isAutoDownloadEnabled(); queued downloads are started only
                // when it is true.
                final boolean cacheFolderExists = StorageUtils.isAutoDownloadEnabled();
                // Set items in play list as cached if they are, or not if no longer are
                if (audioService != null) {
                    // If we are playing, mark currently playing track
                    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, every item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentTrack = isPlayingOurPlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistLength = playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUri = audioItem.url;
                            boolean isCurrentAudio = audioItem.isSameAs(currentTrack);
                            if (audioCacheService.isTracked(mediaUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(mediaUri);
                                // A record marked cached whose file is missing is marked uncached;
                                // without external storage nothing counts as existing, so every
                                // such record is marked uncached.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (hasExternalStorage && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        exists = file != null && file.exists();
                                    }
                                    // If file is supposed to be cached, but isn't, mark as uncached.
                                    if (!exists) {
                                        audioCacheService.setCached(mediaUri, false);
                                        needsReporting = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // If file is NOT supposed to be cached, but is, mark as cached.
                                    boolean exists = false;
                                    if (hasExternalStorage && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        exists = file != null && file.exists();
                                    }
                                    if (exists) {
                                        audioCacheService.setCached(mediaUri, true);
                                    } else {
                                        audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    needsReporting = true;
                                }

                                // Start queued downloads if the cache folder is available
                                CacheItem.CacheState cacheItemState = cacheItem.status;
                                // A queued download starts only for downloadable items that are
                                // not live streams; otherwise a PLAYING or STREAMING record for an
                                // item that is not the current track of our playlist is set to
                                // STOPPED.
                                if (cacheFolderExists
                                        && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            audioCacheService.download(audioItem.url, false);
                                        }
                                    }
                                } else {
                                    if (cacheItemState == CacheItem.CacheState.PLAYING
                                            || cacheItemState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingOurPlaylist || !isCurrentAudio) {
                                            audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                            needsReporting = true;
                                        }
                                    }
                                }
                            }

                            // If playlist is playing, mark currently selected item
                            if (isPlayingOurPlaylist && isCurrentAudio) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setStatus(mediaUri, newState);
                                needsReporting = true;
                            }
                        }
                    }
                } else {
                    int playlistLength = playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUri = audioItem.url;
                            if (audioCacheService.isTracked(mediaUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(mediaUri);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (hasExternalStorage && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        exists = file != null && file.exists();
                                    }
                                    // If file is supposed to be cached, but isn't, mark as uncached.
                                    if (!exists) {
                                        audioCacheService.setCached(mediaUri, false);
                                        needsReporting = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // If file is NOT supposed to be cached, but is, mark as cached.
                                    boolean exists = false;
                                    if (hasExternalStorage && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        exists = file != null && file.exists();
                                    }
                                    if (exists) {
                                        audioCacheService.setCached(mediaUri, true);
                                    } else {
                                        audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    needsReporting = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object to onPostExecute.
            return new Boolean(needsReporting);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or a false result changes nothing, and
            // only a true result redraws the list.
            if (!isCancelled()) {
                boolean needsReporting = result != null ? ((Boolean) result).booleanValue() : false;
                if (needsReporting && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
