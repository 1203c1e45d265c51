/*
 * Handles playlist work on an IntentService worker thread: loading a playlist from a file,
 * expanding the in-memory current playlist from string-array resources, and saving it to a file.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can query it through the static helpers without binding to the service.
 * Outcomes go out as local broadcasts carrying filename, playlist id or status extras. The current
 * playlist sits in a static field that load and expand replace on success and that save reads. A
 * cancel intent is acted on in onStartCommand, before queuing, so it can reach work already
 * running in onHandleIntent.
 */
package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37888_PlaylistManager extends IntentService {

    // action constants
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // broadcast constants
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // extra keys
    public static final String EXTRA_FILENAME_KEY = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS_KEY = "com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID_KEY = "com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_KEY = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These two keys are only written onto outgoing broadcasts and are never read from incoming
     * intents.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app993467.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS";

    // preferences constants
    private static final String PREFS_FILENAME = "com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager";
    /**
     * Holds the enum name written by setStatus; getStatus turns it back into a PlaylistStatus with
     * valueOf.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Assigned in onCreate, and every broadcast path uses it, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service and by the static accessors, and it
     * outlives a single service run.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so setStatus must be called before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent in onStartCommand; onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;


    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Podcast37888_PlaylistManager() {
        super("Podcast37888_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist; an intent that
     * lacks this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37888_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);

        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, fails to read, or is cancelled. If the
     * loader fails without throwing, the status is ERROR_LOADING; if it cancels without throwing,
     * the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // load playlist info
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age 90000000 is over the limit, so the status is STALE; a timestamp in the
                    // future gives a negative age and is also stale; a maxAgeMillis of 0 or less
                    // skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // playlist too old
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // load playlist
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper even when the service is not
     * running; it returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return "com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; on success the status becomes SAVED
     * and a PLAYLIST_SAVED broadcast carries the filename, while bad input or an IOException leads
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean errorOccurred = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the store exists, so onDestroy, which skips cancelling the
            // store while the status is SAVING, will not interrupt the save.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast save success
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME_KEY, filename);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                errorOccurred = true;
            }
        } else {
            errorOccurred = true;
        }

        if (errorOccurred) {
            // broadcast error status
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then writes the name with commit(), which is synchronous, so a getStatus
     * call from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name, so receivers can tell a cancel from each kind of
     * error; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the live field, so they reflect the last
     * setStatus call made by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A store is left alone while the status is SAVING; otherwise a store that is still
        // loading or saving is marked cancelled, which loadPlaylist and onHandleIntent then check.
        if (status != PlaylistStatus.SAVING && playlistStore != null){
            if(playlistStore.isLoading() || playlistStore.isSaving()){
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        // Cleanup runs before the superclass shuts the service down.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 86400000L);
                if (filename == null || "".equals(filename)) {
                    // broadcast error status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // process playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel signals wins over a successful load: the playlist is
                    // dropped, currentPlaylist keeps its old value, and the status becomes
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // broadcast cancelled status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // broadcast loaded details
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds and was not
                            // cancelled.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // broadcast not loaded details
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Gives receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the current playlist is checked, so a missing playlist
                // moves the status straight to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;

                // Taking a local copy keeps the rest of this branch on one playlist even if
                // setCurrentPlaylist changes the static field meanwhile.
                final Playlist current = currentPlaylist;
                if (current != null) {

                    playlistId = current.id;

                    // An absent extra gives id 0, which getStringArray cannot resolve and rejects
                    // with Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
                    int descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME_KEY);
                    // An empty filename turns off saving; a null filename still follows the extra,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false
                            : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING_KEY, false));


                    Playlist playlist = null;

                    // expand playlist
                    if (cancelled) {
                        // broadcast cancelled status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returns before any expander is created, so nothing is built.
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResourceId);
                                String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descsResourceId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResourceId);

                                // The expander takes its metadata from the current playlist; only
                                // the track lists come from resources.
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.link = current.link;

                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expansion discards the built playlist and
                    // leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        // broadcast cancelled status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {

                        // playlist expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist, while currentPlaylist
                        // is replaced with the built one just below.
                        AudioService.onPlaylistExpanded(current);

                        // broadcast expanded details
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, moving the status through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // save to file
                            savePlaylist(playlist, filename);
                        }
                    } else {

                        // broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and does
                // its own checks on the playlist and filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME_KEY));

            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // stop processing
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
