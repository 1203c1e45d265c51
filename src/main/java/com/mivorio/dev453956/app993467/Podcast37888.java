/*
 * Shows a podcast playlist in a RecyclerView and runs playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onCreate either builds the playlist from resource
 * arrays or asks Podcast37888_PlaylistManager to load or expand it; that manager's broadcasts then
 * replace the playlist, sync it with the service's copy and refresh the adapter. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves the playlist and
 * cache, unbinds and unregisters them, so the two methods must stay paired. Row context-menu
 * entries carry an action number as their group id and the row position as their item id, and
 * onContextItemSelected dispatches on them. Track info is fetched while progress dialog 3 is up
 * and then shown in dialog 2, with its text kept in fields that survive recreation.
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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, row-click and context-menu listener; refreshAdapter passes this
 * three times into the PlaylistAdapter constructor for those roles.
 */
public class Podcast37888 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so one value is shared by every instance of this screen; when false,
     * onCreateItemContextMenu leaves out the download and download-and-play entries.
     */
    private static boolean canDownload = true;
    /**
     * Static helper asked by isParentReachable whether the parent screen can be reached under the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means unset; onCreate replaces it with AppResources.getDefaultTitleResId, and the value
     * is then passed to getAppName when the share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Sound action waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, matching
     * the context group ids. -1 means nothing is pending, and every outcome path (granted, denied,
     * dismissed, cancelled) resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index that goes with permissionRequestCode; onRequestPermissionsResult and
     * onActivityResult read it back after the system returns, so both fields must be set before
     * any request is made.
     */
    private int permissionTrackIndex = -1;
    /**
     * Set only by playbackConnection and cleared only in onDestroy; until the service connects it
     * is null, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences.getPlayMode each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and reused, so each repeat-mode change replaces the text of
     * one Toast object.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * cacheBound becomes true in onServiceConnected; cacheBindRequested becomes true in onStart
     * just before bindService. onStop unbinds when either is set, so a bind that has not connected
     * yet is released too.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private int savedUiFlags = 0xdfffffff;
    private int savedUiMask = 0xdfffffff;
    /**
     * Same pairing as the cache flags, for the playback service: serviceBound is set on
     * connection, serviceBindRequested before bindService in onStart or playTrack.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The ringtone, notification and alarm actions in onContextItemSelected do anything only when
     * their flag is true; all three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share entry in each row's context menu and its handler;
     * shareMenuEnabled decides whether the toolbar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStore cacheData;
    /**
     * Holds the most recently started sync; each new start replaces the reference, and onStop
     * cancels whichever one it holds.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Which visibility the blink runnable applies on its next run.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTask = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Each run sets the visibility from blinkOn and then flips it, so runs
                    // alternate: with blinkOn false the first run hides the time view and the
                    // second shows it. Runs do nothing while currentTimeView is still null.
                    if (currentTimeView != null)
                    {
                        if (blinkOn)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so the runnables posted to it in showTrackInfo and the track-info error paths run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's playback position into the seek bar and time text, then reposts itself
     * one second later only while the service reports isPlaying, so the loop ends on its own once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 is the service's "no position" value; the bar still gets -1 but the text
                    // shows "0:00" instead of a formatted negative time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The list this screen shows. It can be swapped for the service's own instance when the
     * service connects, or for the manager's instance on a LOADED or EXPANDED broadcast; the
     * adapter must be told each time through setPlaylist or refreshAdapter.
     */
    private Playlist playlist;
    /**
     * Screen rotation read from the default display at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play once both playlist and service are ready, taken from the "AutoPlayTrack" extra
     * on a fresh start; -1 means none. Whichever of onServiceConnected or refreshAdapter handles
     * it first resets it to -1 so it fires once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once playlist and service are ready; onCreate sets it to false and
     * both consumers clear it after acting.
     */
    private boolean startPlaybackOnLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track resource arrays need expanding by the playlist manager; it decides whether
     * the refresh action is offered and whether onStop and onRestart save or reload the playlist.
     */
    private boolean playlistExpandable;
    /**
     * refreshMenuItem is null until the options menu is built or when refresh is removed;
     * refreshSpinning records that a spinner was asked for while no menu item existed, and
     * onCreateOptionsMenu starts it then.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the toolbar menu; saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; set by showTrackInfo,
     * cleared by the dialog's OK button or cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text that onPrepareDialog puts into dialog 2. These live in fields so onSaveInstanceState
     * can store them and a recreated activity can show the same dialog again without refetching.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; onPrepareDialog scrolls back to it after the
     * text is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched, set before showDialog(3) and cleared when the fetch ends.
     * Saved as a Parcelable so a fetch interrupted by recreation can be restarted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, if any; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    Loadable trackInfoTask;
    /**
     * URL compared by hasNewBadHtml; when an item's URL equals it, the status-page download is
     * skipped. volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, saved so onCreate can put it back after recreation.
     */
    private String statusText;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast37888_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means no swatch colour was found, in which case the previous toolbarColor is kept.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        boolean showMenu = true;
        // When the toolbar share item is kept it is forced to always show as an action with the
        // share icon; otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. Its reference is stored for
        // the spinner methods, and a spinner requested before the menu existed (refreshSpinning)
        // is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends in the base activity's three-argument overload, which receives the inflater and a
        // showMenu flag that is always true here.
        return super.onCreateOptionsMenu(inflater, menu, showMenu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Go to current track" is visible only when the service holds this same playlist and that
        // playlist has a current index. The method runs after supportInvalidateOptionsMenu, which
        // the service connection and playlist broadcasts call.
        MenuItem gotoCurrentTrackAction = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackAction != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingPlaylist && currentIndex != -1)
                {
                    visible = true;
                }
            }
            gotoCurrentTrackAction.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a PendingIntent that asks AudioService to play track index of this podcast's
     * playlist, and nests a second PendingIntent that loads "Podcast37888_playlist.json" through
     * the playlist manager. With flags 0, a PendingIntent with the same request code and an equal
     * Intent is reused without updating its extras, so callers pass a fresh requestCode and the
     * nested one draws its own from RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(
            Context context,
            Playlist playlist,
            int index,
            String contentTitle,
            int requestCode
    )
    {
        Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", index);
        // Player type 2 is the value every request in this screen sends to the audio service.
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast37888_PlaylistManager.getPrefix();
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        // A title is only attached when it is non-empty; null or "" leaves the extra out.
        if (contentTitle != null && !contentTitle.isEmpty())
        {
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TITLE", contentTitle);
        }
        // The load intent and its PendingIntent are built before the play intent is wrapped,
        // because the play intent carries the load PendingIntent as an extra.
        Intent loadIntent = Podcast37888_PlaylistManager.createLoadIntent(context, "Podcast37888_playlist.json");
        int loadRequestCode = RequestCodes.next();
        PendingIntent loadIntentPending = PendingIntent.getService(context, loadRequestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // found stays true for items handled here; any case that sets it false is handed to the
        // superclass, and this method returns false only if the superclass also declines.
        boolean found = true;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Share text comes from the service when it is active: the now-playing text
                // wrapped in listening_to, unless it is empty or the no_track text, followed by a
                // space and the current item's URL. Example: now-playing "Ep 1" with URL u gives
                // listening_to("Ep 1") + " " + u.
                String trackLabel = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        trackLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (trackLabel.length() > 0)
                        {
                            trackLabel += " ";
                        }
                        trackLabel += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With the service inactive, the playlist's current item is described by
                    // buildTrackLabel instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(currentItem);
                }
                // If neither source gave any text, the share falls back to listening_to with the
                // app name.
                if (trackLabel.length() == 0)
                {
                    trackLabel = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes through startService with the service's own stop action, not a
                    // direct method call, so the service handles it in its command path.
                    Intent target = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(target);
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
                found = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                found = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat modes are applied only when a playlist exists; without one the item goes
                // to the superclass. A null message makes setRepeatMode change the mode without a
                // toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    found = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    found = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    found = false;
                }
                break;
            }
            case R.id.preferences:
            {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            }
            case R.id.goto_current_track:
            {
                // Opens the episode screen on the playing track only when the service holds this
                // playlist and it has a current index; the break inside the inner block skips the
                // "no current track" toast that every other path reaches.
                int index = -1;
                if (playlist != null && audioService != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                    if (playingPlaylist && index != -1)
                    {
                        Intent intent = new Intent(this, Podcast37888_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The episode screen gets the playlist through the manager's static
                        // current-playlist slot; only the index travels in the intent.
                        Podcast37888_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // Refresh saves the list scroll position and playback state first, then asks the
                // manager to expand the playlist again, which also starts the toolbar spinner.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
            {
                found = false;
                break;
            }
        }
        if (!found)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37888_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37888_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode intent is not started here but wrapped in an ActivityLauncher and handed to
        // AdManager.showInterstitial.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the listening-to text for an item: the title, then artist, album and date in brackets
     * as far as they are present, then the URL. For example, title "T", artist "A" and a date give
     * "T (A, <short date>) <url>", and title "T" with only album "B" gives "T (B) <url>". Without
     * a title the label is just the URL, wrapped in listening_to; with neither it is empty.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String label = "";
        if (audioItem != null)
        {
            String itemName = audioItem.title;
            if (itemName != null && itemName.length() > 0)
            {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemDate = audioItem.date;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                // A date counts only if DateParser can parse it, so an unparseable date string is
                // left out of the brackets rather than printed raw.
                boolean haveDate = itemDate != null && itemDate.length() > 0 && DateParser.parse(itemDate) != null;
                if (haveArtist || haveAlbum || haveDate)
                {
                    itemName += " (";
                    if (haveArtist)
                    {
                        itemName += itemArtist;
                        if (haveAlbum)
                        {
                            itemName += ", ";
                            itemName += itemAlbum;
                        }
                        if (haveDate)
                        {
                            Date date = DateParser.parse(itemDate);
                            itemName += ", ";
                            itemName += DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                            );
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            itemName += itemAlbum;
                            if (haveDate)
                            {
                                Date date = DateParser.parse(itemDate);
                                itemName += ", ";
                                itemName += DateUtils.formatDateTime(
                                        this,
                                        date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                                );
                            }
                        }
                        else
                        {
                            if (haveDate)
                            {
                                Date date = DateParser.parse(itemDate);
                                itemName += DateUtils.formatDateTime(
                                        this,
                                        date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                                );
                            }
                        }
                    }
                    itemName += ")";
                }
                if (itemName.length() > 0)
                {
                    label = itemName + " ";
                }
                label = label + audioItem.url;
            }
            else
            {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                {
                    label = audioItem.url;
                }
            }
        }
        // Every non-empty label is wrapped in the listening_to string; an item with neither title
        // nor URL yields "", which callers replace with the app-name fallback.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are built only for a valid row. Each entry's group id is the action number that
        // onContextItemSelected switches on (11 to 19 here, 4 for share), and its item id is the
        // row position.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean isPlayingPlaylist;
            boolean isPlaying;
            if (audioCacheService != null)
            {
                // First branch: the item needs no download (null, not downloadable, a local file,
                // or already cached), so only playback entries are offered. Otherwise the
                // download, cancel and stream entries are worked out from the cache state.
                if (item == null || !item.isDownloadable() || item.isLocalFile() || audioCacheService.isInCache(item.url))
                {
                    isPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    isPlaying = isPlayingPlaylist && playlist.isCurrentIndex(position);
                    // Play is offered unless this row is the service's current track and the
                    // playlist state is Playing.
                    if (!isPlaying || playbackState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(
                                15,
                                position, Menu.NONE,
                                R.string.audio_context_menu_play
                        );
                    }
                    if (isPlaying)
                    {
                        // For the current row, pause appears while Playing or Preparing, stop in
                        // every state but Stopped, and rewind only when the service position is
                        // above 0.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(
                                    16,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_pause
                            );
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(
                                    17,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_stop
                            );
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(
                                    18,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    }
                    else
                    {
                        // For a row that is not current, indexOf is the position the cache saved
                        // for that URL (playTrack sends the same value as SEEK_TO), so rewind
                        // appears when it is above 0.
                        if (audioCacheService.indexOf(item.url) > 0)
                        {
                            menu.add(
                                    18,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    }
                    // Delete is offered only for a URL the cache service reports as cached.
                    if (item != null && audioCacheService.isInCache(item.url))
                    {
                        menu.add(
                                19,
                                position, Menu.NONE,
                                R.string.audio_context_menu_delete
                        );
                    }
                }
                else
                {
                    // Download is offered unless the URL is already queued, downloading,
                    // downloaded or playing; download-and-play is further hidden while the URL is
                    // streaming.
                    if (canDownload) {
                        String urlForCache = item.url;
                        boolean canDownloadItem = false;
                        if (audioCacheService != null)
                        {
                            CacheItem.CacheState status = audioCacheService.getEntry(urlForCache);
                            if (status != CacheItem.CacheState.QUEUED &&
                                    status != CacheItem.CacheState.DOWNLOADING &&
                                    status != CacheItem.CacheState.DOWNLOADED &&
                                    status != CacheItem.CacheState.PLAYING
                                    )
                            {
                                canDownloadItem = true;
                            }
                        }
                        if (canDownloadItem)
                        {
                            if (audioCacheService.getEntry(item.url) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(
                                        11,
                                        position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play
                                );
                            }
                            menu.add(
                                    12,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_download
                            );
                        }
                    }
                    String urlForCache = item.url;
                    boolean canCancelDownload = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState status = audioCacheService.getEntry(urlForCache);
                        // Cancel appears only while the cache reports DOWNLOADING for this URL.
                        if (status == CacheItem.CacheState.DOWNLOADING)
                        {
                            canCancelDownload = true;
                        }
                    }
                    if (canCancelDownload)
                    {
                        menu.add(
                                13,
                                position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download
                        );
                    }

                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState status = audioCacheService.getEntry(urlForCache);
                        // Stream is offered unless the URL is already streaming, downloading,
                        // downloaded or playing.
                        if (status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING
                                )
                        {
                            canStream = true;
                        }
                    }
                    if (canStream)
                    {
                        menu.add(
                                14,
                                position, Menu.NONE,
                                R.string.audio_context_menu_stream
                        );
                    }

                    // In this branch pause, stop and rewind depend on the service's own isPlaying
                    // and isPaused flags rather than the playlist's stored playback state.
                    isPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlayingPlaylist && playlist.isCurrentIndex(position);
                    if (isPlaying && audioService.isPlaying())
                    {
                        menu.add(
                                16,
                                position, Menu.NONE,
                                R.string.audio_context_menu_pause
                        );
                    }
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(
                                17,
                                position, Menu.NONE,
                                R.string.audio_context_menu_stop
                        );

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(
                                    18,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    }
                    else
                    {
                        if (audioCacheService.indexOf(item.url) > 0)
                        {
                            menu.add(
                                    18,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    }
                }
            }
            // Share is added for any valid row, whether or not the cache service is bound.
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position; -1 means the item did not come from a row menu and
        // goes straight to the superclass.
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1:
            {
                // The sound actions do anything only when the matching allowed flag is set; the
                // item counts as handled either way. Without write-settings access, the user is
                // sent to grant it first.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case 4:
            {
                // Share builds the same text as the toolbar share, from this row's item, and falls
                // back to the app name; a missing item or playlist gives a toast instead. The
                // handler still returns true when nothing is sent.
                if (shareEnabled)
                {
                    Intent intent = null;
                    String trackLabel;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            trackLabel = buildTrackLabel(audioItem);
                            if (trackLabel.length() == 0)
                            {
                                trackLabel = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            }
            case 6:
            {
                // Track info records the item and shows progress dialog 3; onPrepareDialog for id
                // 3 is what starts the fetch.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream())
                    {
                        // Download-and-play makes a play PendingIntent for this row with a fresh
                        // request code, so earlier PendingIntents for other rows are not reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(
                                this, playlist, position, audioItem.title, requestCode
                        );
                        if (playIntent != null)
                        {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent with the URL,
                            // the autoplay flag and the play PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadWithAutoplay(audioItem.url, false, true, playIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream())
                    {
                        // A plain download follows the same bound-or-intent choice, with autoplay
                        // false and no play PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancel only runs with the cache service bound; there is no intent form for it
                // here.
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                // Stream (14) and play (15) both go through playTrack for this row.
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                if (audioService != null)
                {
                    // Pause and stop act only when this row is the service's current track in this
                    // playlist; for any other row the item does nothing but is still reported as
                    // handled.
                    boolean isPlayingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingIndex = isPlayingPlaylist && playlist.isCurrentIndex(position);
                    if (playingIndex)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent target = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(target);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null)
                {
                    boolean isPlayingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingIndex = isPlayingPlaylist && playlist.isCurrentIndex(position);
                    if (playingIndex)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent target = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(target);
                    }
                }
                break;
            }
            case 18:
            {
                // Rewind: on the current track the service seeks to 0 and the cached progress for
                // the URL is reset; on any other row only the cached progress is reset. Either way
                // the list is redrawn so row state refreshes.
                boolean needSync = false;
                if (playlist != null)
                {
                    boolean isPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingIndex = isPlayingPlaylist && playlist.isCurrentIndex(position);
                    if (isPlayingIndex)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            String urlForCurrItem = playlist.getUri(position);
                            audioCacheService.setProgress2(urlForCurrItem, 0);
                        }
                        needSync = true;
                    }
                    else
                    {
                        // Without a bound cache service a non-current row has nothing to reset, so
                        // needSync stays false and the list is not redrawn.
                        if (audioCacheService != null)
                        {
                            String urlForCurrItem = playlist.getUri(position);
                            audioCacheService.setProgress2(urlForCurrItem, 0);
                            needSync = true;
                        }
                    }
                    if (needSync)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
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
                            Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every listed group except the superclass fallbacks counts as handled here.
        return true;
    }

    /**
     * Stores the pending action and row, then checks WRITE_EXTERNAL_STORAGE. Without it, the user
     * gets a rationale dialog first when the system says to show one, then the permission request;
     * the answer comes back to onRequestPermissionsResult under the same code. With it, setAsSound
     * runs at once and the pending values are cleared.
     */
    private void setAsSoundWithPermission(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // The positive button's request reads permissionRequestCode at click time, so the
            // stored code must still be set when the dialog is answered.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast37888.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button share the default branch that
                                // clears the pending action.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // sets nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 are the sound actions from setAsSoundWithPermission; other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults (an interrupted request) is treated as a refusal, so
                // nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whatever the result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes a day, or 0 when
     * track-info state is being restored, and onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.action.LOAD", null, this, Podcast37888_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37888_playlist.json");
        loadIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called with the result of a track-info fetch. The work is posted to the main-thread handler
     * so it can touch dialogs, and it swaps progress dialog 3 for info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            // DownloadResult.empty() is compared by identity and means "no status
                            // data": the title stays the item's own and the status section is
                            // blank.
                            if (result != null && result != DownloadResult.empty())
                            {
                                // With a stream title, it follows the item title after two
                                // platform line separators, e.g. "Show" and "Song" give "Show", a
                                // blank line, then "Song".
                                String eol = System.getProperty("line.separator");
                                trackInfoTitle = item.title;
                                if (result.getStreamTitle().length() > 0)
                                {
                                    trackInfoTitle += eol + eol + result.getStreamTitle();
                                }

                                // The status text stacks five lines: online or offline, current
                                // and unique listeners, peak, max and bitrate, joined with the
                                // platform line separator.
                                trackInfoShoutcast =
                                        getString(
                                                result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                                        ) +
                                                eol +
                                                getString(
                                                        R.string.metadata_current_listeners,
                                                        result.currentListeners,
                                                        result.uniqueListeners
                                                ) +
                                                eol +
                                                getString(
                                                        R.string.metadata_peak_listeners,
                                                        result.peakListeners
                                                ) +
                                                eol +
                                                getString(
                                                        R.string.metadata_max_listeners,
                                                        result.maxListeners
                                                ) +
                                                eol +
                                                getString(
                                                        R.string.metadata_bitrate,
                                                        result.bitrate
                                                );
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are cleared on this path, so onPrepareDialog
                            // hides those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            hasNewBadHtml(item.url);
                        }
                    }
            );
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; onPrepareDialog uses false to
     * skip the status-page download and show an empty result instead.
     */
    private boolean hasNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called by the track-info helpers once a fetch ends: the task and pending item are cleared,
     * as at the top of showTrackInfo.
     */
    void finishTrackInfoRequest()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called by the track-info helpers after the trackInfo fields are filled. A new dialog always
     * opens scrolled to the top.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers; this screen's info dialog has no further controls to set.
     */
    void setShowNextTrackInfoButton()
    {
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE" in a private preferences file. commit writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app993467.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A toast appears only for a non-empty message: the repeat indicator passes one, the
        // options menu passes null.
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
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
     * One click listener serves both buttons; it tells them apart by the which argument. The
     * cancel listener covers back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Managed dialogs: the platform calls this once per id and then onPrepareDialog each time the
     * dialog is shown; removeDialog discards the cached one so the next showDialog builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        LayoutInflater factory;
        switch (id)
        {
            case 2:
            {
                factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog dialog = builder
                .setView(trackInfoView)
                .setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not restore a dialog the user closed.
                                showingTrackInfo = false;
                            }
                        }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                                           @Override
                                           public void onCancel(DialogInterface dialog)
                                           {
                                               showingTrackInfo = false;
                                           }
                                       })
                .create();
                return dialog;
            }
            case 3:
            {
                // The progress dialog is indeterminate because the fetch reports no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and drops the dialog only while a task is
                        // running; otherwise it just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                dialog.setOnCancelListener(listener);
                return dialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs every time a managed dialog is shown: for 2 it fills the info view from the trackInfo
     * fields, for 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView labelView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (labelView != null)
                    {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        labelView.setText(title);
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, status text, description) is
                    // shown with its heading and divider only when its text is non-empty;
                    // otherwise all three are set to GONE so no empty heading is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null)
                        {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistDivider != null)
                        {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null)
                        {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumDivider != null)
                        {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null)
                        {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearDivider != null)
                        {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View scLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (scLabel != null)
                        {
                            scLabel.setVisibility(View.VISIBLE);
                        }
                        if (scDivider != null)
                        {
                            scDivider.setVisibility(View.VISIBLE);
                        }
                        if (scView != null)
                        {
                            scView.setText(trackInfoShoutcast);
                            scView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (scLabel != null)
                        {
                            scLabel.setVisibility(View.GONE);
                        }
                        if (scDivider != null)
                        {
                            scDivider.setVisibility(View.GONE);
                        }
                        if (scView != null)
                        {
                            scView.setVisibility(View.GONE);
                        }
                    }

                    View descLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descLabel != null)
                        {
                            descLabel.setVisibility(View.VISIBLE);
                        }
                        if (descDivider != null)
                        {
                            descDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new description
                            // text has been laid out; scrolling before layout would have no height
                            // to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (descLabel != null)
                        {
                            descLabel.setVisibility(View.GONE);
                        }
                        if (descDivider != null)
                        {
                            descDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // Three fetch paths: a live stream gets a status-page Downloader, an asset gets a
                // MetadataTask on its file descriptor, and anything else gets a RemoteInfoLoader
                // on its URL. Each path records the task in trackInfoTask so cancelling can stop
                // it.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // When the URL equals lastBadHtml the download is skipped and the dialog
                        // opens straight away with an empty result.
                        if (hasNewBadHtml(item.url))
                        {
                            pendingTrackInfoItem = item;
                            Downloader task = new Downloader(new Podcast37888_StatusPageCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        MetadataCallback callback = new Podcast37888_TrackInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String entryUrl = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path gets the playlist folder as a prefix when there
                                // is one: folder "pod" and URL "a.mp3" open "pod/a.mp3"; with no
                                // folder or an empty folder, "a.mp3" is opened as is.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + entryUrl : entryUrl;
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the info dialog still opens,
                                // filled from the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Podcast37888_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoLoader task = new RemoteInfoLoader(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // With no pending item the failure runnable is posted instead of starting a
                    // fetch.
                    if (handler != null)
                    {
                        handler.post(new Podcast37888_TrackInfoFailure(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * On connection the activity takes the service from the binder. If the service has no
     * playlist, or an empty one, it is given this screen's; if it already holds the same playlist,
     * this screen adopts the service's instance so both share one current index and state. Then
     * cache state is synced and any pending auto-play runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else
                {
                    // When the service holds a different playlist it is left alone; the screen
                    // keeps its own copy and the service keeps playing its list.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A new sync task is started for each connection; the previous reference is simply
                // replaced.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute(new Void[0]);
                }
                // autoPlayTrack takes priority over startPlaybackOnLoad, and both are cleared so
                // the play happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                }
                else if (startPlaybackOnLoad)
                {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
            // Rebuilds the menu even when no playlist exists yet, since "go to current track"
            // depends on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection the shared cache file is selected and this podcast's cache file loaded, the
     * same two calls in the same order that onStart makes when already bound. The adapter then
     * gets the cache store so rows can show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast37888_cache.dat");
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                    audioService.setActive(true);
                }
            }
            // The adapter may not exist yet if no playlist has been built; refreshAdapter passes
            // the cache store when it creates it later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        // On disconnect the adapter loses its cache store so rows stop reading a service that has
        // gone.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheData = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(null);
            }
        }
    };

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    // With write access now granted, the pending sound action re-enters
                    // setAsSoundWithPermission, which goes on to the storage permission check;
                    // without it, the pending action is dropped.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    {
                        setAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 (M) write-settings access is granted at install time, so the result is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending action and row, then asks the user before opening the system's
     * manage-write-settings screen for this app with request code 50; onActivityResult picks up
     * from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:" + "com.mivorio.dev453956.app993467"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The list position and playback state are saved on every pause so refreshAdapter can
        // scroll back later.
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Does nothing until the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1), for example with an empty list, is stored as 0 so refreshAdapter
            // scrolls to the top.
            int savedListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedListIndex == RecyclerView.NO_POSITION)
            {
                savedListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", savedListIndex);
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name and the current index as is,
                        // -1 when there is none.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs during a configuration-change teardown; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when both the service and a playlist exist and the service holds this same
     * playlist; next/prev and AudioServiceReceiver depend on it.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Saves the track-info state under the keys onCreate reads back, plus the refresh-spinner,
     * refresh-action, expandable and status-text values.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        AudioItem item;
        super.onSaveInstanceState(state);
        item = pendingTrackInfoItem;
        if (item != null)
        {
            state.putParcelable("GettingTrackInfo", item);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no key is written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                state.putInt("TrackInfoScrollY", scrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner flag is saved under "StartProgressWhenActionReady" because after recreation
        // the menu item does not exist yet, and onCreateOptionsMenu starts it.
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37888_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor still -1 gets the default title resource id; any other value is kept.
        int id = themeColor;
        if (id == -1) {
            id = AppResources.getDefaultTitleResId(this);
        }
        themeColor = id;
        boolean checkInfo = false;
        // Restores track-info state; checkInfo records that a dialog was showing or a fetch was
        // under way.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            checkInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                checkInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the screen does not
        // start the same track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = false;
        // When the manager is not already loading or expanding, this screen starts its own work:
        // expandable playlists are loaded from the saved file, and the rest are built right here.
        if (!Podcast37888_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Podcast37888_track_types,
                            R.array.Podcast37888_track_files
                    );

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is one day, or 0 when track info was showing or being fetched
                // before recreation.
                long ageAllowed = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || checkInfo)
                {
                    ageAllowed = 0;
                }
                loadPlaylist(ageAllowed);
            }
            else
            {
                // Playlists that need no expansion are built right here from the resource arrays,
                // in MANUAL mode with repeat OFF. The id and the activity name must match
                // those in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast37888/podcast_playlist_993467_453956_37888";
                Playlist.PlaylistExpander tracksExpander = expander.withTracks(
                        this,
                        R.array.Podcast37888_track_files,
                        R.array.Podcast37888_track_titles,
                        R.array.Podcast37888_track_descriptions,
                        R.array.Podcast37888_track_types
                );
                tracksExpander.type = Playlist.PlaylistType.MANUAL;
                tracksExpander.playOrder = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37888_Episode";
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, a fresh start works out the expandable and refresh values
            // itself, whereas a recreation keeps the restored ones. The spinner starts only if the
            // manager is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Podcast37888_track_types,
                                R.array.Podcast37888_track_files
                        );
                needRefreshAction = playlistExpandable;
            }
            if (Podcast37888_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        // Records the current rotation from the default display when it is available.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Creates the adapter the first time, with whatever cache service exists (possibly null), and
     * later only swaps in the new playlist and cache store. It then scrolls to the saved list
     * position and runs any pending auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast37888
            );
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }
        // listIndex comes from savePlaybackState in onPause; the default is the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is preparing, or paused on a different playlist;
        // autoPlayTrack is cleared whether or not it played.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPlaybackOnLoad)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending the method returns before clearing startPlaybackOnLoad.
                return;
            }
            startPlaybackOnLoad = false;
        }
    }

    /**
     * Returns the play order for playlists built or reloaded here; the local starts as SEQUENTIAL,
     * and that is the value returned.
     */
    private Playlist.PlayOrder getShuffleMode()
    {
        Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.playOrder;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getPlayOrder();
            }
            else
            {
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Makes trackIndex current, gets the item through the adapter (so an adapter must exist),
     * hands the playlist to the service and sends its play action with the index. Nothing is sent
     * while the service is not connected; autoPlayTrack covers that case in onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackToPlay = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            trackToPlay = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackToPlay != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
            // When the cache has a saved position for the URL (0 or more), it goes along as
            // SEEK_TO so playback resumes there; e.g. indexOf 42000 sends SEEK_TO 42000. -1 sends
            // no seek.
            if (audioCacheService != null)
            {
                int seekTo = audioCacheService.indexOf(trackToPlay.url);
                if (seekTo >= 0)
                {
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live-stream item
     * and, for ringtones only, a phone radio; each failed check shows a toast naming the sound
     * type. If all pass, SetRingtoneService gets the item, playlist folder and sound type and does
     * the work.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        boolean haveExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (haveExternalStorage)
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // No TelephonyManager counts as a phone; only a device reporting
                        // PHONE_TYPE_NONE is refused a ringtone.
                        boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Only the three types used here are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType)
    {
        int typeId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeId);
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the receivers.
     * Each step is guarded by its own flag or null check, so repeated onStart calls without onStop
     * do not double-bind or double-register.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playerType = PodcastPreferences.getPlayMode(this);
        // The playback service is only bound here, not started; the START action and player type
        // travel in the bind intent.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent target = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null, this, AudioService.class);
            target.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            bindService(target, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. BIND_IMPORTANT marks the binding as important to this screen.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent target = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(target);
            bindService(target, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // Already bound: reselect the shared cache and reload this podcast's cache, as on
            // first connection.
            if (cacheBound && audioCacheService != null)
            {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadCache("Podcast37888_cache.dat");
            }
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, which keeps registrations paired.
        if (audioCacheReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, broadcastFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * For expandable playlists the ad is refreshed, then the manager's status decides the next
     * step: EXPANDED asks for a new expansion, SAVED reloads the saved file with a one-day age
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Podcast37888_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    /**
     * Releases in reverse of onStart: saves the playlist when the manager is idle, cancels the
     * sync, unbinds playback, detaches the cache store, saves the cache, unbinds the cache,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable &&
                (!Podcast37888_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens when a bind was only requested too, since bindService was already
        // called in that case.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheStore(null);
        }
        // saveCache gets the service reference before it is set to null. The reference is
        // already null if the cache service never connected.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled so onStart registers a new one next time.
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
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped because findViewById may return different views after the
        // screen restarts; setTrackTitle and onStart look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE request goes out; the filename matches the one loadPlaylist and
     * expandPlaylist use.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.action.SAVE", null, this, Podcast37888_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37888_playlist.json");
        Podcast37888_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With the menu item present, its action view becomes the progress layout; otherwise
     * refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Clears both the action view and the pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Puts a template playlist (same id, MANUAL type, repeat OFF, episode detail class as in
     * onCreate) in the manager's slot, then sends EXPAND with the four resource array ids. The
     * result comes back as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both stop the
     * spinner started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37888_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast37888/podcast_playlist_993467_453956_37888";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37888_Episode";
        Podcast37888_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37888_track_files);
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37888_track_titles);
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37888_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37888_track_types);
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37888_playlist.json");
        // The manager is told to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist itself.
        expandIntent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private static String analyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    // Carries the service's current track and playback state over to a freshly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service already holds the current playlist object, the index search is
                // skipped; only the playback state is copied below.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept only if newPlaylist's item at that index is
                    // the track the service is actually on. Otherwise the current item is looked
                    // up in newPlaylist, first as an item and then by URL. If both lookups give
                    // -1, or there is no current item, newPlaylist's index stays as it was,
                    // because -1 fails isValidIndex.
                    int currIndex = servicePlaylist.getCurrentIndex();
                    if (currIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(currIndex), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            currIndex = newPlaylist.indexOfItem(current);
                            if (currIndex == -1)
                            {
                                currIndex = newPlaylist.indexOfUri(current.url);
                            }
                        }
                        else
                        {
                            currIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currIndex))
                    {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                // Whenever the service has a playlist the new list copies its playback state; the
                // service is then given newPlaylist, also when it had none before.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces this screen's,
     * a failed load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playingOurPlaylist = false;
            Playlist.RepeatMode repeatMode;
            Playlist.PlayOrder shuffleMode;
            Playlist newPlaylist;
            if ("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playingOurPlaylist is worked out against the old playlist, before it is
                // replaced. The service gets the new list only if it had none or held the one this
                // screen showed. The value can only be true when audioService is non-null, and the
                // setPlaylist call below relies on that.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingOurPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                newPlaylist = Podcast37888_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved back through the manager, unlike an expanded one,
                    // which the manager already saved.
                    savePlaylist();
                    if (playingOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingOurPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                newPlaylist = Podcast37888_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (playingOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops after an expansion whether or not the manager supplied a
                // playlist.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev453956.app993467.Podcast37888.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be the name of a PlaylistStatus constant;
                // PlaylistStatus.valueOf throws IllegalArgumentException for any other string.
                // Only ERROR_EXPANDING changes the UI here.
                String status = intent.getStringExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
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

    /**
     * Keeps the list in step with the cache service's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Any cache status change redraws every row, since the adapter reads download
                // state per row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deleted-file toast appears only when the URL belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1)
                    {
                        Toast.makeText(Podcast37888.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
                // Only a load of the shared cache file or this podcast's own file starts a new
                // sync and redraws the list; loads of other files are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast37888_cache.dat")))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action))
            {
                // A non-empty error message from the cache service is shown as a long toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast37888.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev453956.app993467.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to this screen, ignoring all of them while the
     * service is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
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
                    int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    // The seek bar's maximum is reset from the service duration on each position
                    // update before the progress is set, so a track change gets the new length.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.formatTime(seekPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(timeText);
                    }
                }
            }
            else if (!"com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action))
            {
                // An error message from the service replaces the track title text and, through
                // statusText, survives recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache's record of each playlist item with the files on storage and with what
     * the service is playing, off the main thread. It returns whether anything changed, and the
     * list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The service references are read once into locals so the loop works with the same
            // objects even if the fields change meanwhile.
            final AudioCacheService audioCacheService = Podcast37888.this.audioCacheService;
            final AudioService audioService = Podcast37888.this.audioService;
            boolean updated = false;
            if (playlist != null && audioCacheService != null)
            {
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                boolean isPlayingPlaylist = false;
                if (audioService != null)
                {
                    isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem currItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrTrack = item.isSameAs(currItem);
                            // Only URLs the cache tracks are checked. A cached entry whose file is
                            // missing becomes uncached; a DOWNLOADED entry that is not yet cached
                            // becomes cached if its file exists, or returns to NONE. Example:
                            // cached with fileName "a.mp3" and no file gives setCached(url, false)
                            // and updated true.
                            if (audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean hasFile = false;
                                    // With external storage unavailable, hasFile stays false, so
                                    // every cached entry is marked uncached.
                                    if (cacheEnabled)
                                    {
                                        if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFilename = audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(cacheFilename).exists();
                                        }
                                    }
                                    if (!hasFile)
                                    {
                                        audioCacheService.setCached(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = false;
                                    if (cacheEnabled)
                                    {
                                        if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFilename = audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(cacheFilename).exists();
                                        }
                                    }
                                    if (hasFile)
                                    {
                                        audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // With auto-download on, a QUEUED downloadable non-live item
                                // starts downloading here.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(item.url, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isCurrTrack))
                                {
                                    // A PLAYING or STREAMING status on a track that is not the
                                    // service's current one is reset to STOPPED.
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while paused.
                            if (isPlayingPlaylist && isCurrTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback statuses are left as
                    // they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean hasFile = false;
                                    if (cacheEnabled)
                                    {
                                        if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFilename = audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(cacheFilename).exists();
                                        }
                                    }
                                    if (!hasFile)
                                    {
                                        audioCacheService.setCached(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = false;
                                    if (cacheEnabled)
                                    {
                                        if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFilename = audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(cacheFilename).exists();
                                        }
                                    }
                                    if (hasFile)
                                    {
                                        audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // The redraw is skipped when the task was cancelled, for example by onStop, or when
            // nothing changed.
            if (!isCancelled() && updated && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Records the text in statusText for saving and sets it on the title view, looking that view
     * up again after onStop or playTrack dropped the cached one.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up once and cached; until the layout provides it, the text is
     * dropped.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play hands this playlist to the service and plays its current index, or 0 with
                // no playlist.
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent target = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex;
                        if (playlist != null)
                        {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        else
                        {
                            trackIndex = 0;
                        }
                        target.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
                        target.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
                        startService(target);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent target = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(target);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent target = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(target);
                    }
                    break;
                }
                case R.id.next:
                {
                    // Next and previous go to the service when it is on this playlist; otherwise
                    // only the playlist's own index moves and the list is redrawn, with nothing
                    // played.
                    if (isServicePlayingPlaylist())
                    {
                        Intent target = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(target);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.prev:
                {
                    if (isServicePlayingPlaylist())
                    {
                        Intent target = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(target);
                    }
                    else
                    {
                        if (playlist != null)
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Shuffle toggles the playlist's play order between SEQUENTIAL and SHUFFLE;
                    // the service is not called, and without a playlist nothing is stored.
                    Playlist.PlayOrder shuffleMode = playlist != null ? playlist.playOrder : getShuffleMode();
                    if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL)
                    {
                        shuffleMode = Playlist.PlayOrder.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null)
                    {
                        playlist.playOrder = shuffleMode;
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                    // showing its toast; with no playlist the cycle starts from OFF, so the first
                    // tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, message);
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, message);
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, message);
                            break;
                    }
                    break;
                }
            }
        }
    }
}
