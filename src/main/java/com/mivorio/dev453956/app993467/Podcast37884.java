/*
 * Presents one podcast's episode list, plays it through a bound AudioService and downloads
 * episodes through a bound AudioCacheService, keeping the rows current through local broadcasts
 * from both. The list is either built at once from the track resource arrays or, when those need
 * expanding, loaded or expanded by Podcast37884_PlaylistManager, whose reply broadcast swaps it
 * into the playlist field, hands it to the player and redraws the adapter. CacheSyncTask checks
 * cache records against files on disk and against the player's current track off the main thread.
 * onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so both service fields can be null at other times.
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
import android.graphics.Color;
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

import com.mivorio.dev453956.app993467.MivorioActivity.ActivityHelper;
import com.mivorio.dev453956.app993467.AudioService.PlaybackState;
import com.mivorio.dev453956.app993467.CacheItem.CacheState;
import com.mivorio.dev453956.app993467.Playlist.AdvanceReason;
import com.mivorio.dev453956.app993467.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app993467.Playlist.PlaylistType;
import com.mivorio.dev453956.app993467.Playlist.RepeatMode;
import com.mivorio.dev453956.app993467.Playlist.PlayOrder;
import com.mivorio.dev453956.app993467.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev453956.app993467.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The screen is its own click listener for the transport buttons, its own row tap listener and its
 * own row context menu builder; all three are passed to PlaylistAdapter when refreshAdapter
 * creates it.
 */
public class Podcast37884 extends MivorioActivity
    implements View.OnClickListener, ItemClickListener, ContextMenuListener
{
    /**
     * Receives player broadcasts registered in onStart. Every action is dropped unless this
     * screen's playlist is the one the service holds, so two screens sharing the service do not
     * redraw each other's rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlaylistActive also requires audioService to be non-null, which the position
            // branch below relies on when it asks the service for the track duration.
            if (!isPlaylistActive())
            {
                return;
            }
            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE",
                                                    0);
                // A state change can move the playing marker from one row to another, so the whole
                // list is redrawn rather than a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service on every position broadcast, so when
                    // the track changes the bar picks up the new length without a separate handler
                    // for that.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(currentPosition);
                    // The label is found lazily and then cached; if the layout has no such view it
                    // stays null and only the bar moves.
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (null != timeCurrentView)
                    {
                        timeCurrentView.setText(TimeFormatter.formatTime(currentPosition));
                    }

                }
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the current title text as it is. A present one goes
                // through setStatusText, which also stores it in statusText so it is saved and
                // shown again after recreation.
                String message = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and, when
     * the player is bound, with what it is playing now. doInBackground returns true when any
     * record was changed, and onPostExecute then redraws the list. A new task is started when the
     * player connects, when the cache service connects and when the cache file finishes loading.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // A local copy, because onStop may clear the field on the main thread while this runs.
            AudioCacheService audioCacheService = Podcast37884.this.audioCacheService;
            // Without a playlist or a bound cache service there is nothing to check, and the task
            // reports false so no redraw happens.
            if (playlist != null && audioCacheService != null)
            {
                // When external storage is unavailable no file is looked at, so every record
                // marked cached is treated as missing and its cached flag is cleared. For example,
                // with storage unmounted an item marked cached with file name "a.mp3" ends with
                // cached false and changed true.
                boolean cacheUsed = StorageUtils.isExternalStorageAvailable();
                // This preference only decides whether queued items are sent to download again;
                // the file checks run either way.
                boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();
                // With the player bound, the loop also sets playing states on the current row and
                // clears stale ones; without it, the else branch only does the file checks.
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds a different playlist an empty item is used as the
                    // current track, and every playing-state step below also requires
                    // isCurrentPlaylist, so no row of this list gets a playing state then.
                    AudioItem currentTrack = (isCurrentPlaylist
                                              ? audioService.getCurrentItem()
                                              : AudioItem.empty());
                    // isCancelled is checked at the top of each pass, so cancel(true) from onStop
                    // ends the loop before the next item.
                    int numtracks = playlist.size();
                    for (int i = 0; i < numtracks; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            // Records are only checked for URIs the cache already tracks; an
                            // untracked current item still gets its playing state set further
                            // down.
                            if (audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record marked cached whose file is gone, or whose file name is
                                // null or empty, has its cached flag cleared.
                                if (cacheItem.cached)
                                {
                                    boolean isReallyCached = false;
                                    if (cacheUsed &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        isReallyCached = file.exists();
                                    }
                                    if (!isReallyCached)
                                    {
                                        audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheState.DOWNLOADED)
                                {
                                    boolean isReallyCached = false;
                                    if (cacheUsed &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        isReallyCached = file.exists();
                                    }
                                    if (isReallyCached)
                                    {
                                        audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheStatus = cacheItem.status;
                                // Queued items resume only when auto download is allowed and the
                                // item is downloadable and not a live stream; download is called
                                // with false as its second argument.
                                if (downloadAllowed && cacheStatus == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(item.url, false);
                                    }
                                }
                                else if (cacheStatus == CacheState.PLAYING || cacheStatus == CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrent)
                                    {
                                        audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's state is taken from the player: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED, and any other player state leaves the record
                            // unchanged.
                            if (isCurrentPlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the two file checks run, with the same outcomes
                    // as in the branch above.
                    int numtracks = playlist.size();
                    for (int i = 0; i < numtracks; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean isReallyCached = false;
                                    if (cacheUsed &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        isReallyCached = file.exists();
                                    }
                                    if (isReallyCached)
                                    {
                                        continue;
                                    }
                                    audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                else if (cacheItem.status == CacheState.DOWNLOADED)
                                {
                                    boolean isReallyCached = false;
                                    if (cacheUsed &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        isReallyCached = file.exists();
                                    }
                                    if (isReallyCached)
                                    {
                                        audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is delivered to onPostExecute on the main thread, where views may be
            // touched.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (isCancelled())
            {
                return;
            }
            // The list is redrawn only when at least one record changed, so a pass that finds
            // everything in order causes no redraw.
            if (changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Records already changed before a cancel stay changed in the cache service; the rows show
         * them at the next redraw.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Receives cache service broadcasts. Unlike the player receiver it does not check whether this
     * playlist is active, because cache records are keyed by URI rather than by playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // A status change can affect any row's download badge, so all rows are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                    return;
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action))
            {
                // The URI extra names the source of the file; it must be non-empty and the
                // playlist must exist before it is looked up.
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    int index = playlist.indexOfUri(uri);
                    // The toast is shown only when the deleted file belongs to a row of this
                    // playlist; indexOfUri returns -1 for a URI not in it.
                    if (index != -1)
                    {
                        Toast.makeText(Podcast37884.this,
                                       R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
                // Only the two cache files this screen uses count, the same names onStart and the
                // cache connection pass to switchCache and loadCache; loads of other cache files
                // are ignored.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast37884_cache.dat")))
                {
                    // The sync runs now because the records it checks have just been read in; the
                    // field keeps the newest task so onStop can cancel it.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMsg =
                    intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                // A null or empty error message shows nothing.
                if (errorMsg != null && errorMsg.length() > 0)
                {
                    Toast.makeText(Podcast37884.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the outcome of SetRingtoneService after setAsSound starts it; neither outcome
     * changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's replies. A loaded or expanded list replaces the playlist
     * field, a missing saved list falls back to expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so it compares the old list: true when
                // the service has no playlist at all or holds this screen's list, and only then is
                // the new list pushed into the player below.
                boolean onCurrentPlaylist = false;
                if (audioService != null)
                {
                    Playlist current = audioService.getPlaylist();
                    onCurrentPlaylist = (current == null || current.isSamePlaylist(playlist));
                }
                // getRepeatMode returns OFF and currentShuffleMode returns SEQUENTIAL, so a loaded
                // list always starts with repeat off and in order, whatever was stored with it.
                RepeatMode repeatMode = getRepeatMode();
                PlayOrder shuffleMode = currentShuffleMode();
                // The manager hands its result over through a static slot rather than the
                // broadcast, so this read must happen while that slot still holds the list it
                // announced.
                Playlist loadedPlaylist = Podcast37884_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    // Carries the player's current index and playback state over to the new list
                    // object before the adapter draws it, so the playing row stays marked.
                    syncWithService(playlist);
                    Podcast37884.this.refreshAdapter();
                    // The loaded list is saved straight back to the same file with the current
                    // repeat and order settings.
                    savePlaylistFile();
                    if (onCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list was usable, so the track resources are expanded instead;
                // expandPlaylist also starts the refresh spinner that the PLAYLIST_EXPANDED branch
                // stops.
                expandPlaylist();
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean onCurrentPlaylist = false;
                if (audioService != null)
                {
                    Playlist current = audioService.getPlaylist();
                    onCurrentPlaylist = (current == null || current.isSamePlaylist(playlist));
                }
                RepeatMode repeatMode = getRepeatMode();
                PlayOrder shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast37884_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncWithService(playlist);
                    Podcast37884.this.refreshAdapter();
                    if (onCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager's slot is empty, so a failed expansion
                // does not leave it turning.
                stopRefreshSpin();
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Loading and saving errors leave the screen as it
                    // is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }

                }
            }
        }
    }

    /**
     * The most recent sync task; each start replaces the reference, and onStop cancels the one
     * held here.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Saved vertical scroll of the description in the track info dialog, restored by
     * onPrepareDialog; it is reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog. They are written by showTrackInfo or the info
     * callbacks, saved in onSaveInstanceState and read back in onCreate, so the dialog shows the
     * same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is under way. It is saved under
     * GettingTrackInfo, and onCreate then treats the dialog as showing.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, cancelled when the wait dialog is cancelled and in onDestroy.
     */
    Loadable infoTask;
    /**
     * Compared by isNewBadHtml: a live stream whose URL equals this value skips the status page
     * fetch and gets the plain item info. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the manager; it decides whether onStop saves
     * the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the activity is kept across a configuration change and cleared again in onPause.
     */
    private boolean returningFromConfig;
    /**
     * Context menu actions 1 to 3 run only when their flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share entry in the row context menu; shareMenuVisible keeps the
     * toolbar share item instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by blinkTimer on each run to show and hide the current time label in turn.
     */
    private boolean blinkOn = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; the spinner helpers only change the
     * item when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spin was asked for before the menu existed, so onCreateOptionsMenu starts it
     * once the item is there; it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the menu keeps its refresh item; set for lists that need expanding.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Read from the preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 until onCreate resolves the default title resource; the share actions use it for the app
     * name fallback text.
     */
    int appNameRes = -1;
    /**
     * -1 means no sound request is waiting. The request code (1 ringtone, 2 notification, 3 alarm)
     * is kept across the permission dialog and the system settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the row position of the item to set as a sound, taken from the
     * context menu; -1 means none.
     */
    private int pendingRingtoneType = -1;
    private CacheStore playlistSource;
    /**
     * Shared by every instance and used by isParentReachable.
     */
    private static ActivityHelper navigationHelper = new ActivityHelper();
    /**
     * Shared by every instance; when false the download entries are left out of the row context
     * menu.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Builds the PendingIntent that plays the given row once a download with auto play finishes.
     * It starts AudioService with the play action, the row index and player type 2, the playlist
     * id and manager prefix, and a nested PendingIntent that asks the manager to load the saved
     * playlist file.
     */
    static PendingIntent buildPlayIntent(Context context,
                                         Playlist playlist,
                                         int index,
                                         String title,
                                         int requestCode)
    {
        // Naming AudioService explicitly makes the intent reach only that service.
        Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY",
                                   null,
                                   context,
                                   AudioService.class);
        // PLAYER_TYPE 2 matches the playerType this screen assigns to the service everywhere.
        intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
        // A null playlist still gives a working intent, just without the playlist id extra.
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast37884_PlaylistManager.getActionPrefix());
        // The title extra is left out for a null or empty title.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TITLE", title);
        }
        // The nested PendingIntent uses a fresh request code from RequestCodes so it does not
        // match, and with flags 0 reuse the extras of, an earlier one for the same service.
        Intent loadIntent = Podcast37884_PlaylistManager.newLoadIntent(context, "Podcast37884_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context,
                                                 RequestCodes.next(),
                                                 loadIntent,
                                                 0));
        // With flags 0 a PendingIntent equal to an existing one under the same request code keeps
        // that one's extras, so callers pass a fresh code for each item.
        return PendingIntent.getService(context,
                                        requestCode,
                                        intent,
                                        0);
    }

    /**
     * Builds the share text for one item. For example, title "Intro", artist "Ann", album "Live"
     * and a date give "Intro (Ann, Live, <date>) <uri>". With only a title you get "Intro <uri>".
     * Without a title you get only the URI. The result is wrapped in the listening_to string; an
     * empty inner text gives an empty string, so callers fall back to the app name.
     */
    private String describeItem(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            // The date string is only checked for being non-empty here; whether it parses is
            // decided where it is formatted.
            String yearStr = item.date;
            boolean hasYear = (yearStr != null && yearStr.length() > 0);
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                message = title;
                String artistStr = item.artist;
                String albumStr = item.album;
                if (hasArtist || hasAlbum || hasYear)
                {
                    message += " (";
                    if (hasArtist)
                    {
                        message += artistStr;
                        if (hasAlbum)
                        {
                            message += ", " + albumStr;
                        }
                        if (hasYear)
                        {
                            // The date text is parsed and then formatted as an abbreviated date in
                            // the device's locale; a date DateParser cannot read is left out.
                            Date date = DateParser.parse(yearStr);
                            if (date != null) message += ", " + DateUtils.formatDateTime(this,
                                                                       date.getTime(),
                                                                       DateUtils.FORMAT_ABBREV_ALL |
                                                                       DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum)
                    {
                        message += albumStr;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(yearStr);
                            if (date != null) message += ", " + DateUtils.formatDateTime(this,
                                                                       date.getTime(),
                                                                       DateUtils.FORMAT_ABBREV_ALL |
                                                                       DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(yearStr);
                        if (date != null) message += DateUtils.formatDateTime(this,
                                                            date.getTime(),
                                                            DateUtils.FORMAT_ABBREV_ALL |
                                                            DateUtils.FORMAT_SHOW_DATE);
                    }
                    message += ")";
                }
                // When a title exists the message is non-empty at this point, so a single space
                // always separates the text from the URL.
                if (message.length() > 0) message += " ";
                message += item.url;
            }
            else
            {
                // An item with no title and no URL gives an empty message and therefore an empty
                // result.
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    message = item.url;
                }
            }
        }
        // For example, a message "Intro uri" becomes the listening_to text with "Intro uri" filled
        // in; callers check for the empty string and fall back to the app name.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * True only when the player is bound and holds a playlist that isSamePlaylist matches with
     * this screen's list, which need not be the same object.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // From Android 6.0 writing system settings needs a grant the user gives on a settings
        // screen; earlier versions grant it at install, so the method returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows the progress view in place of the refresh icon. Before the menu exists it only sets
     * refreshSpinning, and onCreateOptionsMenu calls back here once the item is found.
     */
    private void startRefreshSpin()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears refreshSpinning, so a menu built later does not start the spinner again.
     */
    private void stopRefreshSpin()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Opens the episode screen for the tapped row. A negative index, such as a tap while the row
     * is leaving, does nothing.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast37884_Episode.class);
        // With CLEAR_TOP an episode screen already in the task is brought forward and any screens
        // above it are finished, instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The intent only carries the index, so the episode screen gets the list through the
        // manager's static slot.
        Podcast37884_PlaylistManager.setCurrentPlaylist(playlist);

        // The start is wrapped in an ActivityLauncher and handed to AdManager.showInterstitial,
        // which decides when the episode screen opens.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Stores the scroll position, the playlist's playback state and its current track in this
     * activity's preferences; refreshAdapter reads listIndex back to restore the scroll.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            String playbackStateName;
            int currentTrack;
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen, as
            // with an empty list or a row taller than the view, and 0 is stored instead.
            if (currentIndex == -1)
            {
                currentIndex = 0;
            }

            // Mode 0 is MODE_PRIVATE, and getPreferences uses a file named after this activity.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentIndex);
                    // Without a playlist only the scroll position is written and the earlier track
                    // values stay in the file.
                    if (playlist != null)
                    {
                        playbackStateName = playlist.playbackState.name();
                        currentTrack = playlist.getCurrentIndex();
                        editor.putString("playerState", playbackStateName);
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes to disk before returning, so the values are in place even if
                    // the process ends right after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the bound player and to this list, stores its name in a shared
     * preferences file and shows the message when one is given. The options menu passes null for
     * no toast; the repeat button passes text.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app993467.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // One Toast is kept and its text replaced, so quick taps on the repeat button
                // update a single toast instead of queuing several.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState, then shows it in the title view, which is looked up
     * again after onStop or playTrackAt cleared it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns OFF; used where a list gets its repeat mode and where the repeat button has no
     * playlist to read.
     */
    private static RepeatMode getRepeatMode()
    {
        return RepeatMode.OFF;
    }

    // Carries the service's current track over to the given playlist and hands the playlist to the service.
    private void syncWithService(Playlist newPlaylist)
    {
        // Does nothing without a bound player or a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();
            // If the player holds no playlist, the new list is handed over as it is.
            if (activePlaylist != null)
            {
                Playlist.ensureInitialized();
                // In the receiver the field has already been set to newPlaylist, so the index
                // carry-over is skipped when the player holds this very object.
                if (!activePlaylist.isSameObject(playlist))
                {
                    // When the player holds some other playlist the method returns without calling
                    // setPlaylist, so the player keeps what it is playing.
                    if (!activePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = activePlaylist.getCurrentIndex();
                    // If the service's index does not point at its current item in the new
                    // playlist, that item is looked up in the new playlist, first as the same item
                    // and then by URI. The result is -1 when it is not there.
                    if (currentIndex == -1 ||
                        !AudioItem.isSameTrack(newPlaylist.getItem(currentIndex),
                                               audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list, -1, fails isValidIndex and leaves the
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the player's state lets the rows show playing or paused right away,
                // without waiting for a STATE_CHANGED broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first call and afterwards gives it the current playlist and cache
     * store, restores the saved scroll position, and then starts any pending auto play. For
     * example, opened with AutoPlayTrack 3 while the player is preparing, row 3 starts and
     * autoPlayTrack goes back to -1 so a later refresh does not start it again.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // Set RecyclerView adapter
            PlaylistAdapter adapter =
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    audioCacheService,
                                    R.layout.podcast_list_row_podcast37884);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed on, so a store set by the cache connection is
                // kept until that service disconnects or onStop clears it.
                if (audioCacheService != null)
                {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            // Defaults to the first row when nothing was saved.
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
        // Auto play needs both a list and a bound player; otherwise onServiceConnected starts it
        // later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // The track is started only while the player is preparing, or paused on another
                // playlist.
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !same))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !same))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // No auto play was requested, so the pending flag is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes the row current, hands this list to the player, and starts it playing from the
     * position the cache keeps for the URL. Nothing happens while the adapter or the player is
     * missing.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so before refreshAdapter has set one the item is null
        // and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        else
        {
            item = null;
        }
        if (item != null && audioService != null)
        {
            // The playlist and player type must be set before the play intent is sent, because the
            // service plays the index it receives against its current playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                // The value indexOf returns for the URL goes with the intent as SEEK_TO when it is
                // 0 or more; a negative value sends no seek.
                int seekTo = audioCacheService.indexOf(item.url);
                if (seekTo >= 0)
                {
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks the view up again.
            trackTitleView = null;
            // The same play intent is used to bind when this screen is not bound yet, so the
            // connection callback sets audioService and later calls work.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts SetRingtoneService to make the item at index into the given sound type. External
     * storage must be mounted, the playlist must exist and the index must be valid; live streams
     * are refused, and ringtones are refused on devices without a phone radio. Each refusal shows
     * a toast and returns.
     */
    private void setAsSound(int index, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A missing TelephonyManager counts as having a phone, so only a reported
                    // PHONE_TYPE_NONE blocks a ringtone; alarm and notification sounds are not
                    // affected.
                    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    boolean noPhone = (telephonyManager != null &&
                                       telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                    if (noPhone && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                       getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * Gives the display name for a RingtoneManager type; any other value throws
     * IllegalArgumentException. Every caller here passes one of the three constants.
     */
    private String soundTypeName(int soundType)
    {
        int nameRes;
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameRes);
    }

    /**
     * Asks the manager to build the list from the track resource arrays and save it afterwards.
     * The manager's slot is given a list shell without tracks, carrying the id, type, order,
     * repeat mode and detail screen, and the resource ids go in the extras. The reply comes back
     * as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
            new Intent("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Podcast37884_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        // The same id onCreate gives a list built directly from resources, so lists from either
        // path carry one id.
        expander.id = "Podcast37884/podcast_playlist_993467_453956_37884";
        expander.type = PlaylistType.MANUAL;
        expander.playOrder = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37884_Episode";
        Podcast37884_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Podcast37884_track_files);
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Podcast37884_track_titles);
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Podcast37884_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Podcast37884_track_types);
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME",
                              "Podcast37884_playlist.json");
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);
        startService(expandIntent);
        startRefreshSpin();
    }

    /**
     * Starts from SEQUENTIAL, so the result is SEQUENTIAL; the receivers, the expanders and the
     * shuffle button read the order through here.
     */
    private PlayOrder currentShuffleMode()
    {
        PlayOrder mode = PlayOrder.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.playOrder;
            }
            else if (audioService != null)
            {
                return audioService.getPlayOrder();
            }
            mode = PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Asks the manager to save this screen's list to the playlist file.
     */
    private void savePlaylistFile()
    {
        Intent loadIntent =
            new Intent("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Podcast37884_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME",
                            "Podcast37884_playlist.json");
        // The manager takes the list from its static slot, so the slot is set before the service
        // is started.
        Podcast37884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Asks the manager to load the saved list, accepting it only if it is no older than the given
     * age. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 when the track
     * info dialog was showing before recreation and the default age otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent =
            new Intent("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Podcast37884_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME",
                            "Podcast37884_playlist.json");
        loadIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMilliseconds);
        startService(loadIntent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the list get no menu at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = null;
            item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // All play and download entries need the cache service; without it only the share
            // entry can be added.
            if (audioCacheService != null)
            {
                CacheState status = null;
                boolean playable = false;
                // This branch covers a downloadable remote item not in the cache yet, which can be
                // downloaded, streamed or have its download cancelled. The else branch covers
                // local files, cached files and items that cannot be downloaded, which are played
                // directly and can be deleted when cached.
                if (item != null &&
                    item.isDownloadable() &&
                    !item.isLocalFile() &&
                    !audioCacheService.isInCache(item.url))
                {
                    boolean canDownload = false;
                    if (downloadMenuEnabled)
                    {
                        if (audioCacheService != null)
                        {
                            status = audioCacheService.getEntry(item.url);
                        }
                        // A null status, meaning no record yet, passes all four tests, so a new
                        // item offers download. QUEUED, DOWNLOADING, DOWNLOADED or PLAYING hide
                        // both download entries.
                        canDownload =
                            (status != CacheState.QUEUED &&
                             status != CacheState.DOWNLOADING &&
                             status != CacheState.DOWNLOADED &&
                             status != CacheState.PLAYING);
                    }
                    if (canDownload)
                    {
                        // Download and play is left out while the item is streaming; plain
                        // download is still offered.
                        if (audioCacheService.getEntry(item.url) != CacheState.STREAMING)
                        {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    boolean canCancelDownload = false;
                    if (audioCacheService != null)
                    {
                        status = audioCacheService.getEntry(item.url);
                    }
                    canCancelDownload = (status == CacheState.DOWNLOADING);
                    if (canCancelDownload)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        status = audioCacheService.getEntry(item.url);
                    }
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing; for example a QUEUED item can still be streamed.
                    canStream = (status != CacheState.STREAMING &&
                                 status != CacheState.DOWNLOADING &&
                                 status != CacheState.DOWNLOADED &&
                                 status != CacheState.PLAYING);
                    if (canStream)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean onCurrentPlaylist = false;
                    if (audioService != null)
                    {
                        onCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    // A row counts as playable only when the player holds this list and the row is
                    // its current index.
                    playable = onCurrentPlaylist && playlist.isCurrentIndex(position);
                    // playable is only true when audioService is non-null, so these calls are
                    // reached with a bound player.
                    if (playable && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playable && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.indexOf(item.url) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean onCurrentPlaylist = false;
                    if (audioService != null)
                    {
                        onCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(position));
                    }
                    PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the player's current track and already
                    // playing.
                    if (!onCurrentPlaylist || playbackState != PlaybackState.Playing)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (onCurrentPlaylist)
                    {
                        if (playbackState == PlaybackState.Playing ||
                            playbackState == PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in every state except Stopped, including Paused and
                        // Preparing.
                        if (playbackState != PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.indexOf(item.url) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose file is in the cache.
                    if (item != null && audioCacheService.isInCache(item.url))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row when enabled, with or without the cache service.
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean wasShowingTrackInfo = false;

        // The receivers registered in onStart use this manager, so it must be set before onStart
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37884_activity_title);
        // Set the RecyclerView object
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Set its size to fixed
        recyclerView.setHasFixedSize(true);
        // Set RecyclerView LayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once, for the share fallback text.
        if (appNameRes == -1)
        {
            appNameRes = AppResources.getDefaultTitleResId(this);
        }
        if (savedInstanceState != null)
        {
            // A pending info fetch also counts as showing, so the list load below asks for age 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // setStatusText both stores the text and puts it back on the title view.
                setStatusText(statusText);
            }
            // The spinner flag is restored, and onCreateOptionsMenu starts the spinner once the
            // refresh item exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto play extra is read only on a fresh start, so recreating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, nothing new is started and the screen
        // waits for its broadcast; otherwise this decides between loading and building the list
        // here.
        if (!Podcast37884_PlaylistManager.isLoadingOrExpanding(this))
        {
            boolean expandable = Playlist.isExpandable(this,
                                                         R.array.Podcast37884_track_types,
                                                         R.array.Podcast37884_track_files);
            playlistExpandable = expandable;
            if (expandable)
            {
                // Try to load an expanded playlist
                needRefreshAction = true;
                // For example, recreated while the info dialog was open, the load is asked with
                // age 0; a fresh start uses DEFAULT_MAX_AGE_MILLISECS.
                loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0L : Podcast37884_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
            else
            {
                // Create a playlist from resources
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Podcast37884/podcast_playlist_993467_453956_37884";
                expander = expander.withTracks(this,
                                               R.array.Podcast37884_track_files,
                                               R.array.Podcast37884_track_titles,
                                               R.array.Podcast37884_track_descriptions,
                                               R.array.Podcast37884_track_types);
                expander.type = PlaylistType.MANUAL;
                expander.playOrder = currentShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37884_Episode";
                // A list built here needs no manager round trip, so the adapter is filled right
                // away.
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On recreation the flags were already restored from the bundle; only a fresh start
            // works them out from the resources.
            if (savedInstanceState == null)
            {
                boolean expandable = Playlist.isExpandable(this,
                                                             R.array.Podcast37884_track_types,
                                                             R.array.Podcast37884_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // Only an expansion turns the spinner on; a load running in the manager does not.
            if (Podcast37884_PlaylistManager.isExpanding(this))
            {
                startRefreshSpin();
            }
        }
        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The current rotation is kept in lastRotation.
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved each time the screen leaves the front, so refreshAdapter can restore the scroll
        // position on return.
        savePlaybackState();
        returningFromConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs only when the activity is kept across a configuration change, which
        // marks that case; onPause clears the mark.
        returningFromConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults)
    {
        // Codes 1, 2 and 3 come from saveWithPermission and mean ringtone, notification and alarm.
        // For example, code 2 with its first result granted calls setAsSound with the waiting row
        // position and TYPE_NOTIFICATION. A denial does nothing more.
        switch (requestCode)
        {
            case 1:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting request is cleared after any result, including codes this screen did not ask
        // for.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Code 50 is the return from the system write settings screen. Its result code is not
            // used; the grant is checked again, and if it was given the waiting request goes on to
            // the storage permission step.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                        saveWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound: makes sure the app may write external storage, then calls
     * setAsSound. The request is stored first because the dialog and the permission result come
     * back later. When a rationale is due, the dialog asks first; otherwise the system request is
     * made directly. With the permission already granted, the sound is set at once.
     */
    private void saveWithPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                         PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which)
                                     {
                                         switch (which)
                                         {
                                             case DialogInterface.BUTTON_POSITIVE:
                                             {
                                                 // The request code sent is the stored 1, 2 or 3,
                                                 // which onRequestPermissionsResult maps back to the
                                                 // sound type.
                                                 ActivityCompat.requestPermissions(Podcast37884.this,
                                                                                   new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   pendingRequestCode);
                                             }
                                             break;
                                             case DialogInterface.BUTTON_NEGATIVE:
                                             {
                                                 // Declining or dismissing drops the waiting request,
                                                 // so a later result cannot act on it.
                                                 pendingRequestCode = -1;
                                                 pendingRingtoneType = -1;
                                             }
                                             break;
                                             case DialogInterface.BUTTON_NEUTRAL:
                                             default:
                                             {
                                                 pendingRequestCode = -1;
                                                 pendingRingtoneType = -1;
                                             }
                                             break;

                                         }
                                     }
                                 },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             pendingRequestCode = -1;
                                             pendingRingtoneType = -1;
                                         }
                                     }
                                 );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already held: the request code picks the sound type and the row position
            // goes with it.
            switch (requestCode)
            {
                case 1:
                    {
                        setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    {
                        setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    {
                        setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    }
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * First step of setting a sound when the app cannot write system settings. It explains the
     * need, and OK opens the system screen for this app with request code 50, whose result arrives
     * in onActivityResult. Any other choice drops the waiting request.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener()
                         {
                             @Override
                             public void onClick(DialogInterface dialog, int which)
                             {
                                 switch (which)
                                 {
                                     case DialogInterface.BUTTON_POSITIVE:
                                     {
                                         Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                         // The package URI makes the settings screen open on this
                                         // app's own entry.
                                         intent.setData(Uri.parse("package:com.mivorio.dev453956.app993467"));
                                         Podcast37884.this.startActivityForResult(intent, 50);
                                     }
                                     break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                     {
                                         pendingRequestCode = -1;
                                         pendingRingtoneType = -1;
                                     }
                                     break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener()
                         {
                             @Override
                             public void onCancel(DialogInterface dialog)
                             {
                                 pendingRequestCode = -1;
                                 pendingRingtoneType = -1;
                             }
                         }
                        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener buttonListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message)
         .setPositiveButton(android.R.string.ok, buttonListener)
         .setNegativeButton(android.R.string.cancel, buttonListener)
         .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads an ad into the same container onCreate used.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private static String buildEventName()
    {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the service as intents; previous
     * and next go to the service when it plays this list and otherwise only move this list's
     * cursor and redraw; the shuffle and repeat buttons change the list's modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        if (id == R.id.play)
        {
            // Play needs a bound player, because the list is handed to it first.
            if (null == audioService)
            {
                return;
            }
            // Start playback of the playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            // Plays from the list's current index, or from 0 when there is no list.
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            startService(intent);
            String event_key = buildEventName();
            String event_name = getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // isPlaylistActive guarantees a bound player here. When the player is on another list,
            // only this list's cursor moves and nothing starts playing.
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getRewindAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getSkipAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; the new order is stored on the playlist.
            PlayOrder mode = (playlist != null) ? playlist.playOrder : currentShuffleMode();
            if (mode == PlayOrder.SEQUENTIAL)
            {
                mode = PlayOrder.SHUFFLE;
                String statusMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = PlayOrder.SEQUENTIAL;
                String statusMessage = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null)
            {
                playlist.playOrder = mode;
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, from ONE_TRACK a
            // tap sets ALL_TRACKS and shows the repeating_all_songs text.
            RepeatMode mode = (playlist != null) ? playlist.repeatMode : getRepeatMode();
            switch (mode)
            {
                case OFF:
                {
                    mode = RepeatMode.ONE_TRACK;
                    String statusMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, statusMessage);
                }
                break;
                case ALL_TRACKS:
                {
                    mode = RepeatMode.OFF;
                    String statusMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, statusMessage);
                }
                break;
                case ONE_TRACK:
                {
                    mode = RepeatMode.ALL_TRACKS;
                    String statusMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, statusMessage);
                }
                break;
            }
        }
    }


    /** Called when creating the options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu comes from the options menu resource; share and refresh are then kept or
        // removed depending on the screen's flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When kept, share is pinned to the toolbar with its own icon.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for lists that need expanding. A spin asked for before the
        // menu existed starts now that the item can be found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpin();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Jump to current track is visible only when the player holds this list and the list has a
        // current index; supportInvalidateOptionsMenu calls elsewhere make this run again after
        // such changes.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean onCurrentPlaylist = false;
            boolean itemVisible = false;
            if (playlist != null&& audioService != null)
            {
                onCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (onCurrentPlaylist && currentIndex != -1)
                {
                    itemVisible = true;
                }
            }
            item.setVisible(itemVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.preferences:
                Intent settingsActivity = new Intent(this,
                                                     PodcastPreferences.class);
                startActivity(settingsActivity);
                handled = true;
                break;
            // Opens the episode screen on the player's current track, or shows a toast when this
            // list is not the one playing.
            case R.id.goto_current_track:
            {
                boolean playing = false;
                boolean onCurrentPlaylist = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null)
                {
                    onCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    if (onCurrentPlaylist && currentIndex != -1)
                    {
                        playing = true;
                    }
                }
                if (playing)
                {
                    Intent intent = new Intent(this, Podcast37884_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast37884_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                    handled = true;
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
                    handled = true;
                }
            }
            break;
            // The repeat entries need a playlist; without one they are not handled and go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
            {
                PlayOrder mode = PlayOrder.SEQUENTIAL;
            }
            break;
            case R.id.shuffle_mode_on:
            {
                PlayOrder mode = PlayOrder.SHUFFLE;
            }
            break;
            // The scroll position is saved before the list is rebuilt, so refreshAdapter can put
            // it back when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String event_key = buildEventName();
                String event_name = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String statusMessage = null;
                // With an active player the text comes from its now playing text plus the current
                // URL. For example, "Ep 1" and URL u give the listening_to text for "Ep 1"
                // followed by " u"; with no usable title the text is just u.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        statusMessage = getString(R.string.listening_to, title);
                    }
                    else
                    {
                        statusMessage = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (statusMessage.length() > 0) statusMessage += " ";
                        statusMessage += currentItem.url;
                    }
                }
                else
                {
                    statusMessage = "";
                    // Without an active player the share text describes this list's current item,
                    // if any.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        statusMessage = describeItem(playlist.getCurrentItem());
                    }
                }
                // Empty text falls back to the listening_to text with the app name.
                if (statusMessage.length() == 0)
                {
                    statusMessage = getString(R.string.listening_to,
                                              AppResources.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(intent);
                handled = true;
                break;
        }
        // Ids not handled here, including the shuffle entries, go to the superclass.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        return handled;
    }
    /**
     * Runs a row action from the context menu. The item id is the row position and the group id
     * the action, as set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // A position of -1 means the entry is not one of the row entries built in
        // onCreateItemContextMenu.
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 set a row as ringtone, notification or alarm sound, each only when
                // its flag allows. Write settings access is checked first, then the storage
                // permission; the group is the request code, and the row position is passed as
                // ringtoneType.
                case 1:
                case 2:
                case 3:
                {
                    int ringtoneType = -1;
                    switch (item.getGroupId())
                    {
                        case 1:
                            if (ringtoneAllowed)
                            {
                                ringtoneType = position;
                                if (canWriteSettings())
                                {
                                    saveWithPermission(1, position);
                                }
                                else
                                {
                                    requestWriteSettings(1, ringtoneType);
                                }
                            }
                            break;
                        case 2:
                            if (notificationAllowed)
                            {
                                ringtoneType = position;
                                if (canWriteSettings())
                                {
                                    saveWithPermission(2, position);
                                }
                                else
                                {
                                    requestWriteSettings(2, ringtoneType);
                                }
                            }
                            break;
                        case 3:
                            if (alarmAllowed)
                            {
                                ringtoneType = position;
                                if (canWriteSettings())
                                {
                                    saveWithPermission(3, position);
                                }
                                else
                                {
                                    requestWriteSettings(3, ringtoneType);
                                }
                            }
                            break;
                    }
                }
                break;
                // Shares the row's description, or the app name text when the row gives no
                // description.
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String statusMessage = describeItem(audioItem);
                                if (statusMessage.length() == 0)
                                {
                                    statusMessage = getString(R.string.listening_to,
                                                              AppResources.getAppName(this, appNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Stores the row and opens the wait dialog; onPrepareDialog then starts the fetch
                // for this item.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            boolean isLive = audioItem.type.isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    return true;
                // Download and play: the download is started with auto play and a PendingIntent
                // that plays this row when it finishes. Without a bound cache service the same
                // request is sent as an intent.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code keeps each row's PendingIntent separate from
                            // earlier ones.
                            int playIntentRequestCode = RequestCodes.next();
                            PendingIntent playlistIntent =
                                Podcast37884.buildPlayIntent(this,
                                                             playlist,
                                                             position,
                                                             audioItem.title,
                                                             playIntentRequestCode);
                            if (playlistIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadWithAutoplay(audioItem.url,
                                                                           false,
                                                                           true,
                                                                           playlistIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT",
                                                    playlistIntent);
                                    startService(intent);
                                }
                                String event_key = buildEventName();
                                String event_name = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                return true;
                // Download only: the same two paths as above, with auto play off.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
                // Cancelling needs the bound cache service; otherwise the entry is handled without
                // effect.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound; the DELETED broadcast then shows the toast.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Stream and play both start the row through playTrackAt.
                case 14:
                case 15:
                {
                    playTrackAt(position);
                    String event_key = buildEventName();
                    String event_name = getActivityTitleForAnalytics();
                }
                return true;
                // Pause and stop act only when the row is the player's current track in this list;
                // otherwise the switch breaks and the method still returns true.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean onCurrentPlaylist =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(position));
                        if (onCurrentPlaylist)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean onCurrentPlaylist =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(position));
                        if (onCurrentPlaylist)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                            return true;
                        }
                    }
                    break;
                // Rewind: for the current track the player seeks to 0 and the cache's saved
                // position goes to 0; for other rows only the saved position is reset, which needs
                // the cache service.
                case 18:
                    if (playlist != null)
                    {
                        boolean update = false;
                        boolean onCurrentPlaylist = audioService != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(position));
                        if (onCurrentPlaylist)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            update = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            update = true;
                        }
                        // The redraw shows the reset position; both ways out of this case return
                        // true.
                        if (update)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Groups not handled here go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            /* If we get here it means we had something to work with, but didn't use it for some reason. */
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The bar is looked up again on each start because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The play mode preference is read on every start, so a change made in PodcastPreferences
        // takes effect on return.
        playerType = PodcastPreferences.getPlayMode(this);
        // serviceBinding is set before binding so that a second call before onServiceConnected
        // does not bind twice; onStop unbinds if either flag is set.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads carry on while the screen is away.
            startService(intent);
            bindService(intent,
                        cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // Already bound: the cache files are switched and loaded again, and the LOADED
            // broadcast then starts a new sync.
            if (audioCacheService != null)
            {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadCache("Podcast37884_cache.dat");
            }
        }
        // Each receiver is registered only while its field is null; onStop unregisters them and
        // sets the fields back to null, so every start registers each one once.
        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
            // LocalBroadcastManager only delivers within this app, and the filter requires the
            // default category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev453956.app993467.Podcast37884.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Reused by setRepeatMode so quick changes update one toast.
     */
    private Toast toast = null;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;
    private int defaultMarker = -536870913;
    private int lastMarker = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind call made and
     * not yet undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created while the activity is built on the main thread, so posted work runs on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 means no auto play; set from the launch intent in onCreate and reset once the track is
     * started.
     */
    private int autoPlayTrack = -1;

    /**
     * When the player connects: an empty player gets this list; a player already on this list has
     * its list object adopted here, so the rows read its current index and state. A player on
     * another list is left alone. Then a sync runs, any pending auto play starts and the menu is
     * rebuilt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // A player with no playlist or an empty one takes this list and is marked active.
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(activePlaylist))
                {
                    // The player's own object replaces the field so that the adapter and the
                    // player share one list.
                    playlist = activePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }
                // Auto play waits for this moment when the player was not bound during
                // refreshAdapter.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilt so onPrepareOptionsMenu can show the jump to current track item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Called only when the service ends unexpectedly; audioService is kept as is.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * When the cache service connects, it switches to the shared cache file and loads this
     * screen's file, marks the player active if it plays this list, gives the adapter the store
     * and runs a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast37884_cache.dat");
            if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The adapter stops reading cache records from the lost service.
            cacheBound = false;
            playlistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(null);
            }
        }
    };

    /**
     * Each run toggles the current time label between visible and invisible; blinkOn flips only
     * while the label exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the player's position, then posts itself again after
     * 1000 ms while the player is playing; once it is not playing, the updates stop until
     * something posts the runnable again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 is still given to the bar, and the label shows "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                }
                else
                {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True when the URL is non-null and differs from lastBadHtml. For example, with lastBadHtml
     * null and URL x it returns true; a null URL gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Called by the info fetch helpers when they finish. The task and pending item are cleared at
     * once; the dialog work is posted to the main thread, which closes the wait dialog, fills the
     * info fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Podcast37884.this.removeDialog(DIALOG_WAIT_TRACK_INFO);

                    // populate fields for dialog
                    String data = "";
                    // DownloadResult.empty() is compared by reference. Only a real result fills the
                    // stream details.
                    if (result != null && result != DownloadResult.empty())
                    {
                        // Stream details come from the status result; for example, title "Live"
                        // and stream title "Song" give "Live", two line breaks and "Song", while
                        // an empty stream title keeps just "Live".
                        String lineSep = System.getProperty("line.separator");
                        String note = result.getStreamTitle();
                        String title = audioItem.title + lineSep + lineSep + note;
                        trackInfoTitle = (note.length() > 0) ? title : audioItem.title;
                        // A non-zero online value shows the online text; the other lines fill the
                        // listener, peak, maximum and bitrate texts.
                        String online = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peaks = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        data = online + lineSep + listeners + lineSep + peaks + lineSep + max + lineSep + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = data;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast37884.this.showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Called by the track info helpers once a fetch ends: the task and pending item are cleared,
     * as at the top of showTrackInfo.
     */
    void finishTrackInfoRequest()
    {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Called by the track info helpers after the trackInfo fields are filled. A new dialog always
     * opens scrolled to the top.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers; this screen's info dialog has no further controls to set.
     */
    void setShowNextTrackInfoButton()
    {
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The info view is inflated once and kept in trackInfoView, and onPrepareDialog
                // fills it each time the dialog is shown.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear the flag, so a recreated screen does not reopen the
                    // dialog.
                    showingTrackInfo = false;
                }
            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            })
                    .create();
            case DIALOG_WAIT_TRACK_INFO:
                // The wait dialog has no progress steps; cancelling it stops the fetch started in
                // onPrepareDialog.
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel only acts while a fetch is running; otherwise the dialog just
                        // closes.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            Podcast37884.this.removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                return waitDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, so the info dialog shows the latest fields and
        // the wait dialog starts a new fetch on each showing.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The fields are filled only while the info is meant to be on screen.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View labelView;
                View lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title text instead.
                    if (title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText((title));
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, line and text together when its field is null or
                // empty, so no empty label is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {

                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting lets the scroll view lay out the new text before scrolling,
                            // so the saved offset can be reached.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_WAIT_TRACK_INFO)
        {
            // The field is read once; a copy is used because the posted fallback below clears the
            // field.
            final AudioItem pendingItem = pendingInfoItem;
            if (pendingItem != null)
            {
                // Live streams get the stream status page unless this URL equals lastBadHtml, in
                // which case the plain item info is shown at once.
                if (pendingItem.type.isLiveStream())
                {
                    if (isNewBadHtml(pendingItem.url))
                    {
                        pendingInfoItem = pendingItem;
                        Downloader fetcher = new Downloader(new Podcast37884_StatusPageCallback(this, pendingItem));
                        infoTask = fetcher;
                        fetcher.execute(new String[] {pendingItem.url});
                    }
                    else
                    {
                        showTrackInfo(pendingItem, DownloadResult.empty());
                    }
                }
                else
                {
                    pendingInfoItem = pendingItem;
                    MetadataCallback infoCallback = new Podcast37884_TrackInfoCallback(this, pendingItem);
                    // Items shipped in the app's assets have their metadata read from the asset
                    // file; any other item goes to the remote loader.
                    if (pendingItem.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(infoCallback);
                        infoTask = metadataTask;
                        try
                        {
                            String uri = pendingItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // For example, folder "audio" and URL "ep1.mp3" give "audio/ep1.mp3";
                            // a null or empty folder uses the URL as it is.
                            String path = (folder != null && !"".equals(folder)) ?
                                          folder + "/" + uri : uri;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the fallback below.
                            metadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                // The fallback is posted rather than run here, so it runs after
                                // this callback returns.
                                handler.post(new Podcast37884_TrackInfoFallback(this, pendingItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoLoader remoteTask = new RemoteInfoLoader(infoCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {pendingItem.url});
                    }
                }
            }
            else
            {
                // Without a pending item, the wait dialog is removed and a toast is shown.
                if (handler != null)
                {
                    handler.post(new Podcast37884_TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A fetch still running is saved so onCreate treats the info dialog as open and reloads
        // the list with age 0.
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate uses 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only lists that need expanding are refreshed on return. An EXPANDED status expands
        // again, SAVED loads the file with the default age, and any other status leaves the list
        // as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Podcast37884_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(Podcast37884_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int textColor)
    {
        // A white swatch is ignored and the earlier toolbar colour kept.
        if (primary != Color.WHITE)
        {
            toolbarColor = primary;
        }
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled so its callback does not reach a destroyed screen.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen can be reached, with "material" as its
        // second argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast37884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The list is saved when it came from the manager and the manager is not already saving or
        // expanding, so a save does not overlap one already under way.
        if (playlistExpandable && !Podcast37884_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        // The task works on its own copy of the cache service, so cancelling here ends it at the
        // next item without losing that reference.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter stops using the cache store before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheStore(null);
        }

        // Saved while audioCacheService still holds the service, which is set to null just below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheStarted)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Receivers are removed so broadcasts arriving while the screen is stopped do not touch
        // its views.
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next start looks these views up again; with seekBar null, position broadcasts and
        // progressUpdater skip the bar.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a spin is not restored from this stop.
        stopRefreshSpin();
}

}
