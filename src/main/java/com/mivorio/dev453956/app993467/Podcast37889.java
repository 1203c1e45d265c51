/*
 * Shows the podcast playlist in a RecyclerView, plays it through a bound AudioService and
 * downloads episodes through a bound AudioCacheService. The playlist comes from one of two
 * sources. It is either built directly from resource arrays, or loaded or expanded by the
 * Podcast37889_PlaylistManager service, which sends back local broadcasts and passes the list
 * through its static current-playlist holder. onStart binds both services and registers four local
 * receivers; onStop saves, cancels the cache sync, unbinds and unregisters, so audioService and
 * cacheService are usable only between those calls. CacheSyncTask matches cache entries against
 * files on disk and against the player's state, then redraws the rows. The options menu, the
 * per-row context menu and the player buttons lead into playback, download, rewind, share and
 * ringtone flows; the ringtone flow carries its request across permission prompts in
 * pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev453956.app993467;

import android.Manifest;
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

import com.mivorio.dev453956.app993467.AudioService.PlaybackState;
import com.mivorio.dev453956.app993467.CacheItem.CacheState;
import com.mivorio.dev453956.app993467.Playlist.PlayOrder;
import com.mivorio.dev453956.app993467.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app993467.Playlist.PlaylistType;
import com.mivorio.dev453956.app993467.Playlist.RepeatMode;
import com.mivorio.dev453956.app993467.Playlist.AdvanceReason;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own row click listener, row context-menu listener and click handler for the
 * player buttons (play, pause, stop, prev, next, shuffle and repeat indicators), so refreshList
 * passes this to the PlaylistAdapter.
 */
public class Podcast37889
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs: onContextItemSelected shows DIALOG_GETTING_METADATA,
     * onPrepareDialog starts the metadata fetch, and showTrackInfo then swaps it for
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Request codes for the storage permission prompt. The same values are also stored in
     * pendingRequestCode, so requestRingtonePermission and onRequestPermissionsResult can both map
     * them back to a RingtoneManager type; for example, 3 leads to TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE_SOUND = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these as its group id and the row position as its item
     * id, so onContextItemSelected switches on getGroupId() and reads the track index from
     * getItemId().
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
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
     * Intent extra naming a track to start at launch. It is read only on a fresh start (no saved
     * state), and a missing extra gives -1, meaning no auto-play.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * File name sent to the playlist manager for LOAD, SAVE and EXPAND, and also to the load
     * intent built in createPlayPendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast37889_playlist.json";
    /**
     * Set as the id of each playlist this activity builds, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Podcast37889/podcast_playlist_993467_453956_37889";
    /**
     * The audio cache is switched to the first file and then loaded from the second, both in
     * cacheServiceConnection and in onStart. A LOADED broadcast naming either file starts a new
     * cache sync.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast37889_cache.dat";

    /**
     * Stays -1 until onCreate fills it from AppResources; the share paths pass it to
     * AppResources.getAppName for the fallback share text.
     */
    int analyticsId = -1;

    /**
     * A ringtone request waiting on a permission prompt or the settings screen; -1 in both fields
     * means nothing is pending. Every path that ends the request resets both fields to -1.
     */
    private int     pendingRequestCode = -1;
    private int     pendingTrackIndex = -1;

    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog. It is saved across recreation
     * and reset to 0 when new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog. fillTrackInfo sets them, onPrepareDialog displays
     * them (empty sections are hidden), and they are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, or null. Its presence in saved state tells onCreate
     * that the loading dialog was up.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; it is cancelled when the loading dialog is cancelled and in
     * onDestroy.
     */
    Loadable trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty. isNewBadHtml compares against it
     * so the same stream is not fetched again right away.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is loaded or expanded through the playlist manager rather than built
     * in place. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Refresh menu item, or null when the menu has not been created yet or refresh was removed
     * from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    
    boolean showingTrackInfo;
    
    /**
     * Can be replaced by the service's own copy when the service is connected, or by a playlist
     * the manager loaded or expanded.
     */
    private Playlist playlist;
    private CacheStore adapterSource;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    
    /**
     * A single Toast reused by setRepeatMode, so quick taps on the repeat indicator replace the
     * message instead of stacking toasts.
     */
    private Toast toast = null;
    
    private int sentinelW=0xDFFFFFFF;
    private int sentinelX=0xDFFFFFFF;
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    protected static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    protected static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    protected static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    protected static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    protected static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    protected static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    protected static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    protected static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    protected static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Receives the audio service's local broadcasts, which onStart registers; state and position
     * updates are applied only while the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Returning here ignores broadcasts about another screen's playlist, so those
            // broadcasts cannot move the seek bar or status text.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service's duration on every position update,
                    // so the bar adapts when a new track with a different length starts.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
                // Only the error text is shown; this screen shows it in the track-title view
                // through setStatusText.
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Receives cache service broadcasts and redraws the rows, shows toasts, or starts a sync
     * depending on the action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Only the URL check runs for DOWNLOADED and ALREADY_IN_CACHE; the rows are
                // redrawn by the STATUS_CHANGE branch and by CacheSyncTask.
                final String uri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                // The toast appears only when the deleted URL belongs to this playlist, so
                // deletions made from other screens stay silent.
                if (uri != null && uri.length() > 0 && playlist != null && 
                        playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast37889.this, 
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
                // A LOADED broadcast for any other cache file is ignored. For one of this screen's
                // two files, the loaded entries are checked against the disk and the rows are
                // redrawn.
                if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) ||
                                              filename.equals(CACHE_FILENAME))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
                
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37889.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    private AudioCacheServiceReceiver cacheServiceReceiver;
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR".equals(action)) {
                
            }            
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    // True if we are connected to the audio service, false otherwise
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge in milliseconds.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.action.LOAD", 
                                            null, Podcast37889.this, 
                                            Podcast37889_PlaylistManager.class);
        
        serviceIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", 
                                    PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAge);
        
        this.startService(serviceIntent);
    }
    
    /**
     * Runs once the audio service is bound. It reconciles this screen's playlist with the
     * service's, starts a cache sync, and then carries out any auto-play that was waiting for the
     * service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit service that is running in our own
            // process, we can cast its IBinder to a concrete class and directly access it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            
            if (playlist != null && audioService != null) {
                // The audio service should have the same playlist, but if it doesn't
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this screen's list. If the
                // service holds a different playlist, neither branch runs and that list is left
                // playing.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // If this is the same playlist that we gave to the audio service before, update ours with any changes
                    // that have occurred since, such as the position (and current track if shuffling).
                    // This must be done before we notifyDataSetChanged() on the adapter.
                    // This prevents the Audio Service from being assigned a new Playlist, overwriting
                    // any changes that have occurred.
                    playlist = serviceList;
                    
                    audioService.playerType = 2;
                    audioService.setActive(true);
                
                    // Reload list to show current marker
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                
                // An explicit track from the launch intent takes priority over the pending
                // auto-play of track 0; both are cleared once used so a reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    
    /**
     * Runs once the cache service is bound: selects and loads this screen's cache files, gives the
     * adapter the service as its CacheStore for per-row state, and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            
            cacheService.switchCache(AUDIO_CACHE_FILENAME);
            cacheService.loadCache(CACHE_FILENAME);
            
            // If the service already holds this playlist it is marked active again; a different
            // playlist is not touched.
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }
            
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
            
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache store so rows stop reading from a service that is gone.
            cacheBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();            
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    }; 
    
    /**
     * Background pass that makes each cache entry of the playlist agree with the files on disk and
     * with the player. doInBackground returns true when any entry changed, and onPostExecute then
     * redraws the list. For example, an entry marked cached whose file was deleted is set uncached
     * and result becomes true.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Read once into a local so the loop keeps one reference even if onStop clears the
            // field while the task runs.
            final AudioCacheService cacheService = Podcast37889.this.cacheService;
            
            if (playlist != null && cacheService != null) { 
                // medReadable requires external storage to be available before any file counts as
                // present. medWritable holds whether auto-download is enabled and gates starting
                // queued downloads.
                boolean medReadable = StorageUtils.isExternalStorageAvailable();
                boolean medWritable = StorageUtils.isAutoDownloadEnabled();
                
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    
                    // When the service is on another playlist, samePlaylist is false, so the
                    // play-state update at the end of the loop is skipped for every item.
                    AudioItem currentlyPlaying = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // onStop cancels this task, so the cancel flag is checked once per item to
                        // stop early.
                        if (isCancelled()) {
                            break;
                        }
    
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from = item.url;
                            boolean isPlayingOrPaused = item.isSameAs(currentlyPlaying);
                            
                            if (cacheService.isTracked(from)) {
                                CacheItem file = cacheService.getCacheItem(from);
                                // A cached entry stays cached only while storage is readable and
                                // its file exists. An uncached entry with status DOWNLOADED is
                                // promoted to cached if its file is found, or reset to NONE if
                                // not.
                                if (file.cached) {
                                    // The file counts as missing unless storage is readable and it still exists
                                    if (!(medReadable && fileExists(file.fileName))) {
                                        cacheService.setCached(from, false);
                                        result = true;
                                    }
    
                                } else if (file.status == CacheState.DOWNLOADED) {
                                    // The file counts as missing unless storage is readable and it still exists
                                    if (medReadable && fileExists(file.fileName)) {
                                        cacheService.setCached(from, true);
                                    } else {
                                        cacheService.setStatus(from, CacheState.NONE);
                                    }
                                    result = true;
                                }
    
                                CacheState state = file.status;
                                // Queued entries are downloaded only when auto-download is on, and
                                // never for live streams. Entries still marked PLAYING or
                                // STREAMING that are not the item now being played are set to
                                // STOPPED.
                                if (medWritable && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isPlayingOrPaused)) {
                                    cacheService.setStatus(from, CacheState.STOPPED);
                                    result = true;
                                }
                            }
        
                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused. When it is neither, continue leaves its
                            // status unchanged.
                            if (samePlaylist && isPlayingOrPaused) {
                                CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheState.PAUSED;
                                } else {
                                    // not playing
                                    continue;
                                }
                                
                                cacheService.setStatus(from, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file-existence part of the
                    // reconciliation runs; play states are left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
    
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from = item.url;
    
                            if (cacheService.isTracked(from)) {
                                CacheItem file = cacheService.getCacheItem(from);
                                if (file.cached) {
                                    // The file counts as missing unless storage is readable and it still exists
                                    if (medReadable && fileExists(file.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(from, false);
                                } else {
                                    if (file.status != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (medReadable && fileExists(file.fileName)) {
                                        cacheService.setCached(from, true);
                                    } else {
                                        cacheService.setStatus(from, CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
          
        @Override
        protected void onCancelled() {
        }
    }
    
    private CacheSyncTask cacheSyncTask;

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the name is
     * resolved through the cache service's getFilePath and the file is checked on disk.
     */
    private boolean fileExists(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Applies the mode to the service and to the playlist, and stores its enum name under
     * REPEAT_MODE. A non-empty message is also shown as a toast. Menu choices pass null and so
     * show nothing; the repeat indicator passes text.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        // commit writes synchronously, so the stored mode is on disk before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app993467.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast37889.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }            
            }
        }
    }
    
    /**
     * Gates for the context-menu actions. When a flag is false, onContextItemSelected skips that
     * action and falls through to its final return true.
     */
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Static, so it holds for every instance of this screen; when false, the download entries are
     * left out of the context menu.
     */
    private static boolean downloadMenuEnabled = true;
    
    
    /**
     * One listener serves both buttons and tells them apart by the button value it is given; the
     * cancel listener handles back or a touch outside the dialog.
     */
    private void showPermissionDialog(String message, 
    		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Podcast37889.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Step two of setting a sound, reached once writing system settings is allowed. Without
     * storage permission it records the request and asks for it, with a rationale dialog first if
     * the platform suggests one; onRequestPermissionsResult finishes the request. With permission
     * it maps the request code to a RingtoneManager type right away; for example,
     * PERMISSION_REQUEST_SET_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Podcast37889.this, permission) 
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast37889.this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int choice) {
                        switch(choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The listener runs later, so it reads the request code from the
                                // field recorded at the top of this method.
                                ActivityCompat.requestPermissions(Podcast37889.this, new String[] {permission}, pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    } 
                };
                    
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Podcast37889.this, new String[] {permission}, requestCode);
            }
            // Returning here leaves pendingRequestCode and pendingTrackIndex set, because the
            // prompt's result handler still needs them.
            return;
        }
        
        switch(requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }    

    /**
     * Step one when this app may not write system settings. It explains why, then opens the system
     * screen for this package; onActivityResult resumes with REQUEST_WRITE_SETTINGS if the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int choice) {
                switch(choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user grant the permission in the system settings
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev453956.app993467"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Validates in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and, for ringtones, a phone. Each failure shows a toast and stops. Otherwise the item, the
     * playlist folder and the type are sent to SetRingtoneService, which replies with RINGTONE_SET
     * or ERROR broadcasts.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(Podcast37889.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Podcast37889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(Podcast37889.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(Podcast37889.this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A device without telephony can't use a ringtone
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // hasPhone is true when no TelephonyManager is returned, so only a device that reports
        // PHONE_TYPE_NONE is blocked. Only TYPE_RINGTONE is refused on such a device; notification
        // and alarm sounds go ahead.
        boolean hasPhone = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Podcast37889.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Podcast37889.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for toasts. Any value other than alarm,
     * ringtone or notification throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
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
    
    private boolean blinkVisible = false;
    /**
     * Each tick applies the current flag and then flips it, so the first run hides the time text
     * and the next shows it again.
     */
    private BlinkTimer refreshTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time display while a track is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the bar is set to -1 and the time
                // shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself every 1000 ms only while the service reports playing, so the loop
                // ends by itself when playback pauses or stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast37889.this.progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Created with the activity on the main thread; metadata callbacks post their dialog changes
     * through it so the UI changes run on that thread.
     */
    private final Handler handler = new Handler();
    
    private String statusText;
    private int toolbarColor;
    
    /**
     * Keeps the text in statusText so onSaveInstanceState can store it, and looks the title view
     * up lazily because playTrack and onStop clear the cached reference.
     */
    private void setStatusText(String newStatus) {
        statusText = newStatus;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newStatus);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Runtime permission to write system settings exists only from API 23 (M); on older versions
     * this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * The manager reads the list from its static holder rather than from the intent, so
     * setCurrentPlaylist must run before startService. PLAYLIST_SAVED or ERROR comes back later as
     * a broadcast.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.action.SAVE", 
                                            null, Podcast37889.this, 
                                            Podcast37889_PlaylistManager.class);
        
        serviceIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", 
                                    PLAYLIST_FILENAME);
        Podcast37889_PlaylistManager.setCurrentPlaylist(playlist);
        
        this.startService(serviceIntent);
    }
        
    /**
     * Moves the playlist's current index first, even when nothing can play. The track is looked up
     * through the adapter, so with no adapter or no bound service only the index changes.
     * Otherwise the service gets this playlist and a play intent with the index, plus SEEK_TO
     * whenever the cache service's indexOf for the URL is 0 or more.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        
        if (track != null) {
            // Start the audio service playing our playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                
                Intent intent = new Intent(audioService.getPlayAction(), 
                        null, Podcast37889.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
                // ...and the track position, if we have the cache
                if (cacheService != null) {
                    int progress = cacheService.indexOf(track.url);
                    if (progress >= 0) {
                        intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);
                // Bind to the service so we can receive information. 
                // The actual playing will continue after this activity exits.
                trackTitleView = null;
                // Binding with the play intent reconnects if the connection was dropped; an
                // already bound screen does not bind a second time.
                if (!audioBound) {
                    audioBindRequested = true;
                    this.bindService(intent, audioServiceConnection, 
                            Context.BIND_AUTO_CREATE);
                }
            }        
        }
    }

    /**
     * Always returns "podcast_event".
     */
    private static String analyticsEventName() {
        final String prefix = "Podcast";
        return prefix.toLowerCase() + "_event";
    }
    
    /**
     * True for a non-null URL that differs from the last stream whose metadata came back empty.
     * When it is false, onPrepareDialog skips the download and shows the info with an empty
     * result.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Static, so all instances share one helper; isParentReachable uses it.
     */
    private static ActivityHelper menuHelper = new ActivityHelper();
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept for registering and unregistering the four receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast37889_activity_title);
        
        // A fixed-size RecyclerView does not re-measure when row contents change; rows are
        // refreshed with notifyDataSetChanged throughout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (analyticsId == -1) {
            analyticsId = AppResources.getDefaultTitleResId(this);
        }

        boolean gettingMetadata = false;
        // Restores the track-info dialog state, the status text and the refresh flags. A saved
        // pendingTrackItem means the loading dialog was up, which makes the playlist load below
        // use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                gettingMetadata = true;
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
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // If we were given an auto-play track to use, keep it.
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start; after recreation it is not applied
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
        // See if we were expanding an ad-supported playlist
        if (Podcast37889_PlaylistManager.isLoadingOrExpanding(Podcast37889.this)) {
            
            if (savedInstanceState == null) {
                playlistExpandable = 
                    Playlist.isExpandable(Podcast37889.this, 
                            R.array.Podcast37889_track_types, R.array.Podcast37889_track_files);
                refreshNeeded = playlistExpandable;                    
            }
            
            if (Podcast37889_PlaylistManager.isExpanding(Podcast37889.this)) {
                startRefreshAnimation();
            }
        } else {
            
            // Without a running manager job, an expandable playlist is loaded from disk. Otherwise
            // a manual playlist is built right here from the four resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(Podcast37889.this, R.array.Podcast37889_track_types, R.array.Podcast37889_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day (86,400,000 ms) is sent as MAX_AGE_MILLISECS. 0 is sent while the track
                // info dialog or its loading dialog is being restored.
                loadPlaylist(showingTrackInfo || gettingMetadata ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                PlaylistExpander expander = new PlaylistExpander(Podcast37889.this);
                expander.id = PLAYLIST_NAME;
                expander = expander.withTracks(Podcast37889.this, 
                            R.array.Podcast37889_track_files, R.array.Podcast37889_track_titles, 
                            R.array.Podcast37889_track_descriptions, R.array.Podcast37889_track_types);
                expander.type = PlaylistType.MANUAL;
                expander.playOrder = currentShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37889_Episode";
                
                playlist = expander.build();
                
                // Show the list
                refreshList();
            }
        }
        
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(Podcast37889.this, contentLayout);
        
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    /**
     * As written the result is PlayOrder.SEQUENTIAL. onCreate, expandPlaylist,
     * PlaylistManagerReceiver and the shuffle indicator all use it.
     */
    private PlayOrder currentShuffleMode() {
        PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
        
        if (shuffleMode == null) {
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
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create menu
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);        
        
        // When sharing is offered, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);                                                
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists. If a spinner was requested before
        // this menu was built, it is started now.
        if (!refreshNeeded) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        
        return super.onCreateOptionsMenu(mi, menu, true);
    }
    
    /**
     * goto_current_track is visible only when the bound service holds this screen's playlist and
     * that playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                
                if (samePlaylist && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * React to the user selecting a menu command.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        Intent intent = null;
        
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(Podcast37889.this, PodcastPreferences.class);
                handled = true;
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
                            Podcast37889.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Opens the episode screen on the current track and hands over the playlist through
            // the manager's static holder. Without a current track in a playlist shared with the
            // service, a toast is shown instead.
            case R.id.goto_current_track:
                boolean handledGoTo = false;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1) {
                        
                        intent = new Intent(Podcast37889.this, Podcast37889_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        
                        Podcast37889_PlaylistManager.setCurrentPlaylist(playlist);

                        handledGoTo = true;
                    }
                }
                handled = true;
                
                if (!handledGoTo) {
                    String message = getString(R.string.no_current_track);
                    Toast toast = Toast.makeText(Podcast37889.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
                
                break;

            // These cases leave handled false, so super.onOptionsItemSelected also receives the
            // shuffle ids.
            case R.id.shuffle_mode_on: {
                PlayOrder order = PlayOrder.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                PlayOrder order = PlayOrder.SEQUENTIAL;
                break;
            }

            // Repeat choices are handled only when a playlist exists; otherwise they fall to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            // The scroll position is saved before expanding, because refreshList restores it from
            // the same preference once the expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            // Builds share text from what is playing. For example, now-playing text "Ep 1" gives
            // listening_to("Ep 1") followed by a space and the item's URL. Without an active
            // service, the playlist's current item is described instead; with nothing at all, the
            // app name is used.
            case R.id.share:
                String about = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) { 
                        about = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (about.length() > 0) {
                            about += " ";
                        }
                        about += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        about = describeItem(playlist.getCurrentItem());
                    }
                }
                
                if (about.length() == 0) {
                    String appName = AppResources.getAppName(Podcast37889.this, analyticsId);
                    about = getString(R.string.listening_to, appName);
                }
                
                Intent intentSend = new Intent(android.content.Intent.ACTION_SEND);
                intentSend.setType("text/plain");
                intentSend.putExtra(android.content.Intent.EXTRA_TEXT, about);
                startActivity(intentSend);
                
                handled = true;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
                
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the playlist and cache store.
     * It then restores the saved scroll row and, if the service is bound, runs any pending
     * auto-play. Without the service the auto-play stays pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter.ItemClickListener clickListener = this;
            PlaylistAdapter.ContextMenuListener menuListener = this;
            
            PlaylistAdapter adapter = new PlaylistAdapter(Podcast37889.this, clickListener, menuListener, 
                                                        playlist, cacheService, R.layout.podcast_list_row_podcast37889);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                
                if (cacheService != null) {
                    adapter.setCacheStore(cacheService);
                }
            }
        }
        
        // listIndex is written by savePreferences from the first fully visible row; 0 is used when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if (playlist != null && audioService != null) {
        
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it never interrupts this playlist's playback or active playback
                // elsewhere.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    
    /**
     * Seeds the manager's static holder with an empty playlist carrying this screen's id, type and
     * order, then asks the service to fill it from the resource arrays and save it afterwards. The
     * result arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Podcast37889_PlaylistManager.class);
        
        PlaylistExpander expander = new PlaylistExpander(Podcast37889.this);
        expander.id = PLAYLIST_NAME;
        expander.type = PlaylistType.MANUAL;
        expander.playOrder = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37889_Episode";                    
        Podcast37889_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Podcast37889_track_files);
        serviceIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Podcast37889_track_titles);
        serviceIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Podcast37889_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Podcast37889_track_types);
        serviceIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", 
                PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(serviceIntent);
        startRefreshAnimation();
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The playlist goes into
     * the manager's static holder before the episode screen is launched, the same way as for
     * goto_current_track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        
        Intent intent = new Intent(Podcast37889.this, Podcast37889_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        
        Podcast37889_PlaylistManager.setCurrentPlaylist(playlist);

        // Launch intent to show the episode view
        AdManager.showInterstitial(Podcast37889.this, new 
                ActivityLauncher(Podcast37889.this, intent));
    }

    /**
     * Builds a row's menu from the cache and player state; every entry carries the row position as
     * its item id. Only the header and Share are added when the cache service is not bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Create items for the context menu
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (cacheService != null) {
                // The first branch covers remote downloadable items not yet in the cache. The
                // second covers local files, non-downloadable items and already cached ones, where
                // playing and deleting apply instead.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isInCache(item.url)) {
                    // Add items to download the file
                    if (downloadMenuEnabled) {
                        CacheState state = cacheService.getEntry(item.url);
                        // Download entries are hidden while the item is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        boolean add = state != CacheState.QUEUED && state != CacheState.DOWNLOADING && 
                                state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
                        
                        if (add) {
                            if (cacheService.getEntry(item.url) != CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Is this item downloading?
                    if (cacheService.getEntry(item.url) == CacheState.DOWNLOADING) {
                        menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    
                    // Can this item be streamed?
                    CacheState streamState = cacheService.getEntry(item.url);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING && 
                                         streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING;
                    if (streamable) {
                        menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // If this item is currently playing, does player offer pause/rewind/stop?
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    
                    // Pause, stop and rewind need this row to be the service's current track in
                    // this same playlist. Rewind also needs a position above 0, or, when the row
                    // is not playing, a cached indexOf value above 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        // Add a "Rewind" item for resume from the beginning
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.indexOf(item.url) > 0) {
                        menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    
                    // The playlist's playbackState is copied from the service in
                    // setCurrentPlaylistFor, so it can lag behind the player between updates.
                    PlaybackState playerState = playlist.playbackState; 
                    // Play is offered unless this row is the current track and is already playing.
                    if (!isCurrentTrack || playerState != PlaybackState.Playing) {
                        // Add a "Play from the beginning" item
                        menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playerState == PlaybackState.Playing ||
                            playerState == PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlaybackState.Stopped) {
                            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        
                        // Add a "Rewind" item for resume from the beginning
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.indexOf(item.url) > 0) {
                        menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    
                    // Add an item to delete this file from our cache
                    if (item != null && cacheService.isInCache(item.url)) {
                        menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                // Allow user to share the file
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Each menu item's id is the row index. An id of -1 goes straight to the superclass, as do
     * unknown groups. Cases that break instead of returning reach the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } 
        
        switch (item.getGroupId()) {
            // Remembers the item and shows the loading dialog; onPrepareDialog starts the actual
            // fetch for pendingTrackItem.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;

            // When the app may write system settings, the flow goes straight to the storage
            // permission step; otherwise it starts at the settings screen.
            case MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) 
                        requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE_SOUND, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE_SOUND, index);
                    return true;
                }
                break;

            case MENU_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) 
                        requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    return true;
                }
                break;

            case MENU_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    return true;
                }
                break;

            // Shares a text description of one row; describeItem gives an empty string for an item
            // with no title and no URL, and the app name is then used.
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intentSend = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String about = describeItem(audioItem);
                            if (about.length() == 0) {
                                about = getString(R.string.listening_to,
                                        AppResources.getAppName(Podcast37889.this, analyticsId));
                            }
                            intentSend = new Intent(android.content.Intent.ACTION_SEND);
                            intentSend.setType("text/plain");
                            intentSend.putExtra(android.content.Intent.EXTRA_TEXT, about);
                        } else {
                            Toast.makeText(Podcast37889.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast37889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intentSend != null) {
                        startActivity(intentSend);
                        return true;
                    }
                }
                break;

            // Downloads the item and plays it when done, through a PendingIntent for a PLAY
            // action. RequestCodes.next() gives each request its own code. When the cache service
            // is not bound, a DOWNLOAD intent carrying the same PendingIntent starts it instead.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        PendingIntent playIntent = createPlayPendingIntent(Podcast37889.this, 
                                                                           playlist, index, 
                                                                           audioItem.title, requestCode);
                        
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadWithAutoplay(audioItem.url, false, true, playIntent);
                            } else {
                                // The service is not running, so start it now
                                Intent downloadService = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", 
                                                                    null, 
                                                                    getApplicationContext(), 
                                                                    AudioCacheService.class);
                                downloadService.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                                downloadService.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
                                downloadService.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", playIntent);
                                Podcast37889.this.startService(downloadService);                            
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            
                            return true;
                        } else {
                            Toast.makeText(Podcast37889.this, 
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Plain download without auto-play; like the other actions it goes through the bound
            // service when present, or else starts the service with a DOWNLOAD intent.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false);
                        } else {
                            // Cache service is not active, 
                            // so set up a download request here
                            Intent downloadIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", 
                                                               null, 
                                                               getApplicationContext(), 
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Both entries go through playTrack; the chosen entry itself is not passed on to the
            // service.
            case MENU_STREAM:
            case MENU_PLAY:
                // Start playing this item
                playTrack(index);
                
                analyticsEventName();
                getActivityTitleForAnalytics();
                
                return true;
            
            // Pause and stop act only on the service's current track of this same playlist;
            // otherwise the case breaks and returns true without doing anything.
            case MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), 
                            null, Podcast37889.this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    
                    Intent serviceIntent = new Intent(audioService.getStopAction(), 
                            null, Podcast37889.this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;

            // On the playing track the player seeks to 0 and the saved progress is reset. On any
            // other row only the saved progress is reset, so a later play starts from the
            // beginning.
            case MENU_REWIND:
                if (playlist != null) {
                    boolean result = false;
                    
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // do a full rewind
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        result = true;
                    } else if (cacheService != null) {
                        // do a soft rewind, setting the progress of the cached item to zero
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        result = true;
                    }
                    
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or starts the cache service with
            // a DELETE intent; a DELETED broadcast then shows the toast.
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            // Cache service is not active, 
                            // so set up a delete request here
                            Intent deleteIntent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE",
                                                                null, 
                                                                getApplicationContext(), 
                                                                AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Stores the first fully visible row as listIndex, plus the playback state name and current
     * index. Nothing is stored when there is no layout manager.
     */
    private void savePreferences() {
        int index = 0;
        if (layoutManager != null) {
            // Returns NO_POSITION when no row is fully visible, for example a row taller than the
            // list; 0 is stored then.
            index = layoutManager.findFirstCompletelyVisibleItemPosition(); 
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Builds the two managed dialogs. The track-info view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Both OK and cancel clear showingTrackInfo so it is
     * not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
                
            case DIALOG_GETTING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the fetch and removes the dialog so it is
                // created fresh next time; without a running task, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                dialog = progressDialog;
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * Runs before each showDialog. For track info it fills each section and hides the heading,
     * divider and text of any section that is empty. For the loading dialog it starts the fetch
     * that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    // An empty title falls back to track_has_no_title rather than hiding the
                    // title.
                    trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
    
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The restore is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0,  trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_METADATA) {
            // Three fetch paths: live streams use Downloader, unless the last attempt for this URL
            // came back empty; app assets use MetadataTask; anything else uses RemoteInfoLoader.
            // Each reports back through a listener that leads to showTrackInfo.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        // Start getting the metadata now
                        pendingTrackItem = item;
                        Downloader streamTask = new Downloader(new TrackInfoDownloadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.url});
                    } else {
                        // Skip to post-failure part, make a fake failure result
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {

                    pendingTrackItem = item;
                    MetadataCallback listener = new TrackInfoReadyCallback(this, item);
                    
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the item's URL. For
                            // example, folder "audio" and URL "ep1.mp3" give "audio/ep1.mp3",
                            // while a null or empty folder leaves "ep1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            metadataTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            // A missing asset clears the request and shows the dialog with
                            // whatever the item itself holds, posted so it runs after this prepare
                            // step.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(listener);
                        trackInfoTask = remoteInfoLoader;
                        remoteInfoLoader.execute(new String[] {item.url});
                    }
                }
            } else {
                if (handler != null) {
                    // With nothing to load, such as a restore without an item, the progress dialog
                    // is removed and a toast shown on a later pass of the message loop.
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the request at once, then posts the UI work so it runs on the main thread after the
     * current callback. The loading dialog is replaced by the filled track-info dialog. A null or
     * empty result records the URL in lastBadHtml, so the next request for that stream skips the
     * download.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);

                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(DIALOG_TRACK_INFO);
                    
                    if (result == null || result == DownloadResult.empty()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Clears the request state without showing anything.
     */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void setShowNextTrackInfoButton() {
    }

    /**
     * With a result, the title gets two line breaks and the stream title appended, and the status
     * section gets five lines: online or offline, current and unique listeners, peak, maximum and
     * bitrate. Without one, that section is empty and so hidden. Artist, album and year are always
     * set empty, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult metadata) {
        if (metadata != null && metadata != DownloadResult.empty()) {
            String eol = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(metadata.online != 0 ? 
                    R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled. If the permission is now granted and a request is
     * still pending, the flow moves on to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch(request) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(request, result, data);
    }    
    
    /**
     * Each request code picks the RingtoneManager type and uses the track recorded in
     * pendingTrackIndex. An empty or denied result sets nothing. The pending fields are reset
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
                      String[] permissions, 
                      int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            
            case PERMISSION_REQUEST_SET_RINGTONE_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
        
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Handles the player buttons. Play, pause and stop go to the bound service. Prev and next go
     * to the service when it holds this playlist, and otherwise only move the local index and
     * redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
     * toast each time.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast37889.this, audioService.getClass());
                    // The play button resumes at the playlist's current index, or 0 when there is
                    // no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
                    // Start the audio service playing the playlist
                    startService(intent);

                    String action = analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, 
                            Podcast37889.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
                            Podcast37889.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // If we are currently playing this playlist, send the "previous" command
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getRewindAction(), null, 
                            Podcast37889.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast37889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // If we are currently playing this playlist, send the "next" command
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getSkipAction(), null, 
                            Podcast37889.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast37889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == PlayOrder.SEQUENTIAL) {
                    PlayOrder order = PlayOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    PlayOrder order = PlayOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Flip repeat mode
                RepeatMode currentMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                
                switch(currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True whenever the bound service holds this screen's playlist, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(Podcast37889.this, contentLayout);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev453956.app993467.R.string.Podcast37889_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return menuHelper.isReachable(this, "material");
    }
    
    /**
     * Filled in onCreate from the default display; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    
    /**
     * Saves the scroll row and play state each time the screen leaves the foreground, and clears
     * the flag that onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePreferences();

        retainingInstance = false;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
        // a SAVED status reloads with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Podcast37889_PlaylistManager.getStatus(Podcast37889.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only while a fetch runs; its presence on restore is what
        // tells onCreate the loading dialog was up.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise no scroll value is written and 0 is read back.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	trackInfoScrollY = scrollView.getScrollY();
            	savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, refreshAnimating);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }    

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Binds to both services and registers the four receivers. The bound and requested flags keep
     * a second onStart from binding twice, and the null checks pair with onStop clearing each
     * receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Looked up on every start because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        playerPreference = PodcastPreferences.getPlayMode(Podcast37889.this);

        // If the audio service is not running, start it
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", 
                                    null, Podcast37889.this, 
                                    AudioService.class);
            
            // Pass the mode we want the audio service to use for playback
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            
            // Only bound here, with BIND_AUTO_CREATE; the service is started as a started service
            // in playTrack, which lets playback continue after unbinding.
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // If the audio cache service is not running, start it
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent svc = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", 
                                    null, this.getApplicationContext(), 
                                    AudioCacheService.class);
            // Started before binding so the cache service keeps running after onStop unbinds. When
            // the service is already bound, it is pointed back at this screen's cache files
            // instead.
            this.startService(svc);
            // start it and leave it in the background
            this.bindService(svc,  cacheServiceConnection, 
                             Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.switchCache(AUDIO_CACHE_FILENAME);
                cacheService.loadCache(CACHE_FILENAME);
            }
        }
        
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
        
            filter.addAction("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
        
            filter.addAction("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
        
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    
    /**
     * Undoes onStart in order. An expandable playlist is saved unless the manager is already
     * saving or expanding it. The sync task is cancelled, the audio service is unbound, the
     * adapter drops its cache store, and the cache is saved before the cache service is unbound
     * and nulled. Then the receivers are unregistered and the view references cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean isPlaylistBeingSaved = Podcast37889_PlaylistManager.isSavingOrExpanding(Podcast37889.this);
        
        if (playlistExpandable && !isPlaylistBeingSaved) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind from the audio service
        if (audioBound || audioBindRequested) {
            this.unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // Detached before cacheService goes null so the adapter never reads a service this screen
        // has let go.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
        
        AudioCacheService.saveCache(Podcast37889.this, cacheService);
        // Unbind from the cache service
        if (cacheBound || cacheBindRequested) {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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
        
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    /**
     * Layout supplied to the superclass when it sets up the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onDestroy() {
        // Cancels a metadata fetch still running so it does not report back to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A value of -1 leaves the previous toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Track index from the launch intent; -1 means no auto-play.
     */
    private int autoPlayTrack = -1;
    
    /**
     * The result is passed to the cache service as AUTOPLAY_INTENT. requestCode must differ per
     * call for the extras of this call to be used.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The PLAY intent carries the track index, the playlist id, the manager's action prefix
        // and an optional title. It also carries a second PendingIntent that loads
        // PLAYLIST_FILENAME through the manager.
        Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_MANAGER_PREFIX", Podcast37889_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TITLE", title);
        }
        
        // Lets the audio service load the playlist if this activity is gone
        Intent loadIntent = 
            Podcast37889_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

        // Gets its own request code for the same reason.
        PendingIntent loadPendingIntent = 
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                
        return PendingIntent.getService(
                    context, requestCode, intent, 0);
    }

    /**
     * Formats "title (author, artist, date) uri", leaving out missing parts, then wraps the result
     * in listening_to. Example: title "Ep 1", author "A", no artist or date gives "Ep 1 (A) "
     * followed by the uri. Without a title only the uri is used; a null item, or one with no
     * title and no uri, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String about = "";
        if (item != null) {
            if (item.title != null &&
                item.title.length() > 0) {
                String title = item.title;
                
                // The first slot in the brackets is filled from item.album; the artist and date
                // follow it, separated by commas.
                boolean validAuthor = item.album != null && item.album.length() > 0;
                boolean validArtist = item.artist != null && item.artist.length() > 0;
                // A date counts only if DateParser can parse it; it is then formatted as an
                // abbreviated date for the current locale.
                boolean validDate = item.date != null && item.date.length() > 0 && DateParser.parse(item.date) != null;

                if (validAuthor || validArtist || validDate) {
                    title += " (";
                    
                    if (validAuthor) {
                        title += item.album;

                        if (validArtist) {
                            title += ", " + item.artist;
                        }
                        if (validDate) {
                            Date date = DateParser.parse(item.date);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | 
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (validArtist) {
                            title += item.artist;
                            
                            if (validDate) {
                                Date date = DateParser.parse(item.date);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
                                        DateUtils.FORMAT_SHOW_DATE | 
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (validDate) {
                                Date date = DateParser.parse(item.date);
                                title += DateUtils.formatDateTime(this, date.getTime(), 
                                        DateUtils.FORMAT_SHOW_DATE | 
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                about = (title.length() > 0 ? title + " " : title) + item.url;
            } else if (item.url != null && item.url.length() > 0) {
                // We have no title
                about = item.url;
            }
        }
        // An empty result stays empty so callers can substitute the app name; anything else is
        // wrapped in listening_to.
        about = about.length() > 0 ? getString(R.string.listening_to, about) : "";
        return about;
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's playlist with
     * repeat OFF and the current order, reconcile it with the service and redraw; LOADED also
     * saves the list. EXPANDED and ERROR_EXPANDING stop the spinner, and NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the old playlist, before it is replaced below.
                // It is true when the service has no playlist or holds the one this screen had, so
                // a list another screen gave the service is left alone.
                boolean updateService = false;
                if (audioService != null) {
                    updateService = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist); 
                }
                
                RepeatMode repeatMode = RepeatMode.OFF;
                PlayOrder playOrder = currentShuffleMode();
                
                // Get a playlist from the playlist manager
                Playlist other = Podcast37889_PlaylistManager.getCurrentPlaylist();

                if (other != null) {

                    // The manager's list replaces this screen's list before setCurrentPlaylistFor
                    // runs, so its same-object check sees the new list in the field.
                    playlist = other;

                    playlist.repeatMode = repeatMode;
                    
                    playlist.playOrder = playOrder;
                    
                    setCurrentPlaylistFor(playlist);

                    refreshList();
                    
                    // Save the updated list
                    savePlaylist();

                    if (updateService) {
                        // Initialize the audio service with our new list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist available
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED: the service is updated only if it held nothing or held
                // this screen's previous playlist.
                boolean updateService = false;
                if (audioService != null) {
                    updateService = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist); 
                }
                
                RepeatMode repeatMode = RepeatMode.OFF;
                PlayOrder playOrder = currentShuffleMode();
                
                // Get a playlist from the playlist manager
                Playlist other = Podcast37889_PlaylistManager.getCurrentPlaylist();

                if (other != null) {

                    playlist = other;

                    playlist.repeatMode = repeatMode;
                    
                    playlist.playOrder = playOrder;
                    
                    setCurrentPlaylistFor(playlist);

                    refreshList();
                    
                    if (updateService) {
                        // Initialize the audio service with our new list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                
                stopRefreshAnimation();
            } else if ("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved playlist, OK
            } else if ("com.mivorio.dev453956.app993467.Podcast37889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum name and turned back with PlaylistStatus.valueOf.
                String message = intent.getStringExtra(
                        "com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as being retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * If the refresh item exists, its action view becomes the progress layout. Otherwise the
     * request is stored in refreshAnimating so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }
    
    /**
     * Removes the progress view and clears any stored request, so a later menu build does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Hands p to the service, first carrying over the service's track and playback state when it
     * already holds an equal playlist. If the service holds a different playlist that is not the
     * same object as the field playlist, it keeps that list and nothing is handed over. A service
     * with no list just receives p.
     */
    void setCurrentPlaylistFor(Playlist p) {
        if (audioService != null && p != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service already holds the very object in the field, index matching is
                // skipped and only the playback state is copied.
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.isSamePlaylist(p)) {
                        return;
                    }

                    // Try to keep the track the audio service is on
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept only when p's item at that index is the item
                    // being played. Otherwise p is searched for that item, first by item and then
                    // by uri. A result of -1 fails isValidIndex and leaves p's current index as it
                    // was.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(p.getItem(trackIndex), 
                                                               audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = p.indexOfItem(current);
                            if (trackIndex == -1) {
                                trackIndex = p.indexOfUri(current.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (p.isValidIndex(trackIndex)) {
                        p.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the context menu's play and pause
                // choices reflect the player.
                p.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 2;
        }
    }

    /**
     * Read by onCreateOptionsMenu to keep or remove the share action.
     */
    private boolean showShareAction = true;

}
