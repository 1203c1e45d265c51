/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a saved playlist and
 * checks its age, an expand intent builds a fuller playlist from string-array resources based on
 * the last one held, and a save intent writes the last playlist to a file. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The static lastPlaylist
 * passes the playlist from a load or expand to a later expand or save, so those depend on an
 * earlier success. Each status change is also written to private shared preferences, which lets
 * the static getStatus helpers read it from other components. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the running loader and expander.
 */
package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37883_PlaylistManager extends IntentService
{
    /**
     * Holds the last value given to setStatus. The not-loaded and error broadcasts report it, and
     * onDestroy checks it; it is volatile because the main thread reads it while the worker thread
     * writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread by loadPlaylist and savePlaylist, and read on the main thread by
     * onStartCommand and onDestroy so they can cancel work in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent, then checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance. It is set after a successful load or expand and
     * by setLastPlaylist, and it is read by expand, save and getLastPlaylist.
     */
    private static Playlist lastPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Builds an intent that loads the playlist from the given file, regardless of its age.
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37883_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist treats zero as no age limit.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * With its trailing dot removed, this also names the shared preferences file used by getStatus
     * and setStatus.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev453956.app993467.Podcast37883.PlaylistManager."; //$NON-NLS-1$
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

    // PlaylistManager intent broadcast actions.
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

    // Intent extra keys.
	private static final String EXTRA_PREFIX = "com.mivorio.dev453956.app993467.PlaylistManager."; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_SAVE = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SUBTITLES_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$

    /**
     * Reads the status that setStatus stored, so callers outside the running service see the
     * latest state. Returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) //$NON-NLS-1$
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Podcast37883_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast37883_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * IntentService calls this on one worker thread for one intent at a time, so load, expand and
     * save requests run in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24 h, which is 86,400,000 ms;
                // createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, (long) (24.0 * 1000 * 60 * 60));
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries either no filename or the empty one.
                if (filename == null || "".equals(filename)) //$NON-NLS-1$
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist result = loadPlaylist(filename, maxAge);
                // Cancellation is checked only after the load returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (result != null)
                {
                    if (result != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Kept statically so a later expand or save intent can use it.
                        lastPlaylist = result;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // Only the id is broadcast; receivers can fetch the playlist itself
                        // through getLastPlaylist.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    // Don't know the playlist id.
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                // Expansion starts from whatever playlist the last load, expand or setLastPlaylist
                // left.
                final Playlist orig = lastPlaylist;
                if (orig == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                final String playlistId = orig.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int subTitlesResId = intent.getIntExtra(EXTRA_SUBTITLES_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the save flag and a filename that is not empty. A
                // null filename passes this check, but savePlaylist then refuses it and reports
                // ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false); //$NON-NLS-1$

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, orig.id);
                    return;
                }
                else
                {
                    if (orig != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while it runs.
                            expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                            if (expander != null)
                            {
                                // The four resource arrays feed expand, and author, link,
                                // description and image are copied over from the original
                                // playlist.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] subTitles = res.getStringArray(subTitlesResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = orig.author;
                                expander.link = orig.link;
                                expander.description = orig.description;
                                expander.imageUrl = orig.imageUrl;
                                result = expander.expand(files, titles, subTitles, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrives during expand is caught here and wins over any result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (result != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is told about the original playlist; lastPlaylist is
                    // replaced by the expanded one only after that.
                    AudioService.onPlaylistExpanded(orig); // Expand in audio service.

                    if (result != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        lastPlaylist = result;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save)
                    {
                        savePlaylist(result, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last load or expand produced; if it is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must be set before any intent is handled, because every result path sends through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so the file write can finish;
        // otherwise a loader that is still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isLoading() || loader.isSaving())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while the worker thread is still busy. The cancel intent is still passed to super,
     * and onHandleIntent ignores it later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Flag for cancellation.
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * These helpers read the stored status, so they work from any component's context, not only
     * from inside the service.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Wraps the playlist in a new loader stored in the field and writes it to the file. Success
     * sets SAVED and broadcasts the filename. A null playlist, a null or empty filename, or an
     * IOException all lead to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) //$NON-NLS-1$
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast success.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

                // Returning here skips the shared failure path below.
                return; // Done.
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    // Load the playlist passed in from the internal filename.
    private Playlist loadPlaylist(String internalFilename, long maxAge)
    {
        Playlist result = null;

        // A new loader for each call, stored in the field so that a cancel can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long startMs = System.currentTimeMillis();
                loader.load(this, internalFilename);
                // If the header read was cancelled, null is returned and the status stays
                // LOADING. If it failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age counts back from the load's start time to the loader's timestamp. For
                    // example, a timestamp 2 hours before the start gives 7,200,000 ms, which is
                    // within the 86,400,000 ms default.
                    long ageMillis = startMs - loader.timestamp;
                    // A max age of zero or less accepts any age. A negative age, meaning the
                    // timestamp is later than the start, counts as stale.
                    if (maxAge <= 0L || (ageMillis >= 0L && ageMillis <= maxAge))
                    {
                        // Whether the caller sends a loaded or not-loaded broadcast depends on
                        // whether this returned a playlist.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Updates the field and then stores the name synchronously with commit, so getStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name()); //$NON-NLS-1$
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status name. The filename and playlist id are added only when they
     * are non-null, so receivers must treat both as optional.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Lets other code set the playlist that the next expand or save will use.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }
}
