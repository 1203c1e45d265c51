/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks a path by action: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from four string array resources, and SAVE
 * goes through savePlaylist. Every step records a PlaylistStatus through setStatus, which also
 * writes it to shared preferences so the static query methods can read it from any ContextWrapper.
 * The loaded or expanded playlist is kept in a static field for the whole process, so SAVE and
 * EXPAND need a prior LOAD. Cancel requests arrive in onStartCommand on the main thread and reach
 * the running loader or expander through volatile fields.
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

public class Podcast37886_PlaylistManager extends IntentService {
    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev453956.app993467.PlaylistManager.";
    /**
     * Preferences file holding just the STATUS key, written by setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager";

    /**
     * Prefix for actions and broadcasts; unlike EXTRA_PREFIX it includes the Podcast37886 segment,
     * so action names and extra keys must each be built with their own prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev453956.app993467.Podcast37886.PlaylistManager.";
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so a
     * file of any age is accepted; leaving the extra out gives the 24 hour default instead.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent i = new Intent(getPrefix() + "action.LOAD", null, context, Podcast37886_PlaylistManager.class);
        i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filePath);
        i.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (long)0);

        return i;
    }

    public Podcast37886_PlaylistManager() {
        super("Podcast37886_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Returns the status last persisted by any instance, or UNKNOWN when nothing has been saved
     * yet; a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((sp != null) && sp.contains("STATUS")) {
            String savedStatusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            savedStatus = PlaylistStatus.valueOf(savedStatusName);
        }

        return savedStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it outlives the service being destroyed between requests; LOAD and EXPAND replace
     * it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active loader is marked cancelled, but while the status is SAVING it is left alone so
        // the file write can finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent because the worker takes intents one at a
            // time, so a queued CANCEL would only run after the work it should stop; the flag and
            // the shared loader and expander fields reach the request already running.
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // Passing the intent on still queues it, CANCEL included, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename  = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // The 24 hour fallback (86400000 ms) applies only when the extra is absent.
                final long   maxAge    = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L /* 24 hours */);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Loading was cancelled
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent response = new Intent();
                                response.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                response.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist becomes current before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist already sees it.
                                setCurrentPlaylist(playlist);

                                response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                                response.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

                                broadcastManager.sendBroadcast(response);
                            }
                        }
                        else {
                            // Not loaded: missing, too old or unreadable; the status tells which
                            final Intent response = new Intent();
                            response.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // If open reported an error without throwing, loadPlaylist sets
                            // ERROR_LOADING.
                            response.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                            response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(response);
                        }
                    }
                }
                else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    // Each id names a string array resource; the four arrays are read below and
                    // handed to expand together.
                    final int  filesResId        = intent.getIntExtra       (EXTRA_PREFIX + "extra.FILES_RES_ID",        0);
                    final int  titlesResId       = intent.getIntExtra       (EXTRA_PREFIX + "extra.TITLES_RES_ID",       0);
                    final int  descriptionsResId = intent.getIntExtra       (EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int  trackTypesResId   = intent.getIntExtra       (EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",  0);
                    final String saveFilename    = intent.getStringExtra    (EXTRA_PREFIX + "extra.FILENAME");
                    // An empty name turns saving after expansion off; a null name still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter      = ("".equals(saveFilename)) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Instantiate the expander
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (playlistExpander != null) {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.link = currentPlaylist.link;
                                playlistExpander.copyright = currentPlaylist.copyright;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;

                                // A cancel arriving while expand runs is picked up afterwards
                                // through isCancelled, below.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above
                    }
                    else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null) {
                        // AudioService receives the playlist that was current before expansion;
                        // the expanded one replaces it just after.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            final Intent response = new Intent();
                            response.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            response.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(response);
                        }

                        // Runs only after a successful expansion, so the status goes from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // Nothing has been loaded, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            }
            else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled or fails, the file is stale or the file is missing;
     * the status set here tells the caller which, except on cancel, where onHandleIntent sets it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled()) return null;

                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                final long creation = playlistLoader.timestamp;
                final long age = now - creation;

                // Example: maxAge 500, now 1000 and timestamp 400 give age 600, which is STALE; a
                // timestamp later than now gives a negative age, also stale. A maxAge of 0 or less
                // skips the check.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Reached only for a fresh playlist, before onHandleIntent makes it current.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfex) {
                // A missing file gets its own NOT_FOUND status, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Shared by SAVE and the save-after-expand path; every outcome both sets the status and
     * broadcasts, so callers do nothing further.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistLoader lets CANCEL and onDestroy reach this save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent response = new Intent();
            response.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            broadcastManager.sendBroadcast(response);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast carries the current status, so each caller sets the status first; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent response = new Intent();
        response.setAction(getPrefix() + "broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

        if (filename != null) {
            response.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }

        if (playlistId != null) {
            response.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(response);
    }

    /**
     * commit writes synchronously, so once this returns the static readers see the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }
}
