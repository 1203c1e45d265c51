/*
 * Shows a podcast playlist in a RecyclerView, plays it through a bound AudioService and downloads
 * episodes through a bound AudioCacheService. The playlist is either loaded, expanded and saved as
 * JSON by Podcast37890_PlaylistManager, which is driven by startService intents and answers with
 * local broadcasts, or built straight from resource arrays in onCreate when it is not expandable.
 * onStart binds both services and registers four local receivers, and onStop saves, unbinds and
 * unregisters them again. Player buttons, context-menu entries and options-menu items become
 * intents or calls on the services. Setting a ringtone parks its request in pendingRequestType and
 * pendingItemIndex while write-settings and storage permissions are obtained, and a track-info
 * dialog is fed by background loaders and carried across recreation in the saved-state bundle.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;
import com.mivorio.dev453956.app993467.CacheItem.CacheState;

/**
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshAdapter passes this for those adapter arguments.
 */
public class Podcast37890 extends MivorioActivity

    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one value is shared by every instance of this screen; onCreateItemContextMenu
     * offers the two download entries only while it is true.
     */
    private static boolean canDownload = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set from the binder in audioConnection and nulled only in onDestroy, so almost every use
     * below checks it for null first.
     */
    private AudioService		audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService   audioCacheService;
    /**
     * Bound is set once the connection arrives, while Binding is set as soon as bindService is
     * called; onStart checks both so it never binds twice, and onStop unbinds when either is set,
     * which also releases a bind still in progress.
     */
    private boolean				cacheServiceBound;
    private boolean				cacheServiceBinding;
    private AudioCacheServiceReceiver   audioCacheReceiver;
    /**
     * Latest background pass that reconciles cache records with files on disk; onStop cancels the
     * one held here.
     */
    private CacheStatusTask		cacheStatusTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Layout of track-info dialog 2, inflated once in onCreateDialog and read again by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View                trackInfoView;
    /**
     * Vertical scroll offset of the track-info text; saved in onSaveInstanceState and reapplied by
     * a posted scrollTo in onPrepareDialog.
     */
    int                         trackInfoScrollY;
    String						trackInfoTitle;
    String						trackInfoAlbum;
    String						trackInfoArtist;
    String						trackInfoYear;
    String						trackInfoShoutcast;
    String						trackInfoDescription;
    /**
     * Item whose details are being fetched; set before showDialog(3), read by onPrepareDialog, and
     * parcelled as GettingTrackInfo so that a non-null value after recreation tells onCreate a
     * fetch was running.
     */
    AudioItem					pendingTrackItem;
    /**
     * Loader currently fetching track details; the progress dialog's cancel listener and onDestroy
     * cancel it through this reference.
     */
    Loadable				trackInfoTask;
    /**
     * Compared with a stream url by isNewHtml; it is restored from and saved to the bundle under
     * LastBad7Html.
     */
    volatile String				lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it keeps the
     * refresh action, makes onStop save the playlist and makes onRestart reload it.
     */
    private boolean				playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; consumed by
     * refreshAdapter or onServiceConnected.
     */
    private boolean             pendingAutoPlay;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean             retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int themeColor;

    private Playlist playlist;
    private CacheStore		        playlistSource;
    private SeekBar		            seekBar;
    private TextView		        timeCurrentView;
    private TextView		        trackTitleView;
    /**
     * Stays -1 until onCreate fills it with the default title resource; the share code passes it
     * to AppResources.getAppName for the fallback text.
     */
    int themeId = -1;
    /**
     * Parked ringtone request: the type (1 ringtone, 2 notification, 3 alarm) doubles as the
     * permission request code, and -1 in either field means nothing is pending.
     */
    private int   pendingRequestType = -1;
    private int   pendingItemIndex = -1;
    private MenuItem    refreshMenuItem;
    /**
     * Means the refresh spinner should be shown as soon as the refresh menu item exists; it is
     * saved as StartProgressWhenActionReady so the wish survives recreation.
     */
    private boolean     progressShowing;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean     needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be visible; cleared by its OK button or by
     * cancelling it.
     */
    boolean				showingTrackInfo;
    /**
     * Last text put in the track-title view, saved so onCreate can show it again.
     */
    private String		statusText;

    /**
     * Overwritten in onStart from PodcastPreferences; the intents sent to AudioService carry the
     * literal player type 2 instead.
     */
    private PlayerType			playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the text rather than
     * stacking toasts.
     */
    private Toast				statusToast = null;
    private int					playbackFlagsA = -536870913;
    private int					playbackFlagsB = -536870913;
    /**
     * Same bound/binding pair as the cache service fields, used for AudioService.
     */
    private boolean				audioServiceBound = false;
    private boolean				audioServiceBinding = false;
    /**
     * Gate the context actions in groups 1, 2 and 3; while a flag is false its selection is
     * consumed without any effect.
     */
    private boolean				ringtoneAllowed = false;
    private boolean				notificationAllowed = false;
    private boolean				alarmAllowed = false;
    /**
     * Adds the share entry to each item's context menu and lets group 4 run.
     */
    private boolean				shareEnabled = true;
    /**
     * Chooses between showing the share item as a toolbar action and removing it from the options
     * menu.
     */
    private boolean     showShareAction = true;
    /**
     * Visibility the next tick of timeBlinker applies to the current-time text; each tick flips
     * it.
     */
    private boolean				blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from loader callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int         displayRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra on a fresh start; it is tried once by
     * refreshAdapter or onServiceConnected and then reset to -1.
     */
    private int			autoPlayTrack = -1;

    /**
     * Builds the PendingIntent a download fires when it completes: it starts AudioService with the
     * PLAY action, the track index, player type 2, the playlist id when there is a playlist, the
     * manager's action prefix and the title when it is non-empty. It also nests a second
     * PendingIntent that would start the manager's load of Podcast37890_playlist.json.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String itemTitle, int requestCode) {
        Intent playIntent = new Intent("com.mivorio.dev453956.app993467.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_MANAGER_PREFIX", Podcast37890_PlaylistManager.getActionPrefix());
        if (itemTitle != null && !itemTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev453956.app993467.extra.TITLE", itemTitle);
        }
        Intent loadIntent = Podcast37890_PlaylistManager.createLoadIntent(context, "Podcast37890_playlist.json");
        // The nested intent takes its own fresh request code; with flags 0 the system reuses an
        // existing PendingIntent whose intent and request code match, keeping its old extras, so
        // distinct codes keep one download's extras from being swapped for another's.
        playIntent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
            RequestCodes.next(), loadIntent, 0));
        // The caller supplies requestCode, normally from RequestCodes.next(), for the same reason.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }
    /**
     * Builds share text as "title (album, artist, date) uri". Only non-empty extras are listed,
     * joined by ", ", and the whole is wrapped in R.string.listening_to. For title "Ep 1", album
     * "Vol" and no artist or date, the inner text is "Ep 1 (Vol) " followed by the uri. Without a
     * title only the uri is used, and with neither, or for a null item, the result is empty.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title != null ? audioItem.title : "";
            if (title.length() > 0) {
                // We have a title, use it as the description
                description = title;
                // Check for extra track info: album, artist, date
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);
                if (haveAlbum || haveArtist || haveDate) {
                    // We have extra info, fill it in
                    description += " (";
                    // With an album, artist and date follow it after ", "; for album "Vol" and
                    // artist "Ann" the inner part reads "Ep 1 (Vol, Ann)".
                    if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                        if (haveDate) {
                            Date parsedDate = DateParser.parse(date);
                            // The date string is parsed, then formatted as an abbreviated date in
                            // the device locale; a date the parser can't read is left out.
                            if (parsedDate != null)
                            description += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        description += artist;
                        if (haveDate) {
                            Date parsedDate = DateParser.parse(date);
                            if (parsedDate != null)
                            description += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date parsedDate = DateParser.parse(date);
                        if (parsedDate != null)
                        description += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                if (description.length() > 0) {
                    description += " ";
                }
                // The url is always appended after the title part, separated by one space.
                description += audioItem.url;
            } else {
                // No title, use the URI as the description
                String uri = audioItem.url != null ? audioItem.url : "";
                if (uri.length() > 0) {
                    description = audioItem.url;
                }
            }
        }

        // A non-empty description is placed into the R.string.listening_to format; an empty one
        // stays empty so callers can choose their own fallback.
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }
    /**
     * Final step of setting a sound from a track: the request is parked first so the permission
     * callback can find the item. Without storage permission it either explains first in a dialog
     * or asks straight away, using the ringtone type as request code, and returns with the request
     * still parked; onRequestPermissionsResult then finishes it. With permission already granted
     * the sound is set at once and the parked request is cleared.
     */
    private void setRingtoneWithStoragePermission(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingItemIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
            ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showPermissionDialog gives the same listener to OK and Cancel, so which
                        // decides: only BUTTON_POSITIVE goes on to the system request, anything
                        // else drops the parked request.
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // The parked type is reused as request code so
                                // onRequestPermissionsResult can map codes 1, 2 and 3 back to
                                // ringtone, notification and alarm.
                                ActivityCompat.requestPermissions(Podcast37890.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown directly; the result
                // arrives in onRequestPermissionsResult under the same code.
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }
        // Request types 1, 2 and 3 stand for ringtone, notification and alarm sounds
        switch (ringtoneType) {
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
        pendingItemIndex = -1;
    }
    /**
     * Asks the playlist manager service to read Podcast37890_playlist.json with the given max age
     * in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources
     * instead.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.action.LOAD", null, this,
            Podcast37890_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37890_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Ends a track-info fetch: it clears the task and pending item at once, then posts to the
     * main-thread handler, which removes progress dialog 3, fills the trackInfo fields and shows
     * dialog 2; onPrepareDialog copies the fields into the view. Artist, album and year are
     * blanked here, so only the title, the server status lines and the description can appear on
     * this path.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable () {
                public void run() {
                    removeDialog(3);
                    // A null result and the DownloadResult.empty() instance both mean no server
                    // data: the title is the item title alone and the status section stays empty
                    // and hidden.
                    if (result != null) {
                        if (result != DownloadResult.empty()) {
                            String separator = System.getProperty("line.separator");
                            trackInfoTitle = result.getStreamTitle();
                            // A non-empty stream title goes under the item title after a blank
                            // line; for item "Live" and stream title "Song" the text is "Live",
                            // two separators, then "Song".
                            trackInfoTitle = trackInfoTitle.length() > 0 ? item.title + separator + separator + trackInfoTitle : item.title;
                            // Status text: online or offline, then current and unique listeners,
                            // peak, max and bitrate, one per line, each through its own string
                            // resource.
                            trackInfoShoutcast =
                                getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    separator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly fetched dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            } );
        }
    }
    /**
     * Called by the track info helpers once a fetch ends: the task and the pending item are
     * cleared, as at the top of showTrackInfo.
     */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }
    /**
     * Called by the track info helpers after the trackInfo fields are filled: a new dialog opens
     * scrolled to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }
    /**
     * Called by the track info helpers; this screen's info dialog has no further controls to set.
     */
    void setShowNextTrackInfoButton() {
    }
    /**
     * Applies a repeat mode to the service and to this screen's playlist, persists its enum name
     * under REPEAT_MODE with a synchronous commit, and shows the message in the shared toast. A
     * null or empty message, as the options menu passes, changes the mode without any toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev453956.app993467.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }
    /**
     * The same click listener serves OK and Cancel, so callers switch on which to tell
     * BUTTON_POSITIVE from BUTTON_NEGATIVE; dismissing with back or a touch outside reaches
     * cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog dialog;

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        dialog = builder.create();
        dialog.show();
    }
    /**
     * Returns true only for a non-null string that differs from lastBadHtml; null gives false.
     * onPrepareDialog uses it to choose between downloading stream details and showing an empty
     * result.
     */
    private boolean isNewHtml(String html) {
        boolean newContent = false;
        if (html != null && ! html.equals(lastBadHtml))
            newContent = true;

        return newContent;
    }
    /**
     * On API 23 and later, writing system settings needs a grant the user gives in a system
     * screen, so this parks the request and, on OK, opens ACTION_MANAGE_WRITE_SETTINGS for this
     * package with request code 50; onActivityResult checks again and continues into the
     * storage-permission step. Cancel, back or an outside touch drops the parked request.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingItemIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev453956.app993467"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            });
    }
    /**
     * Keeps the text in statusText for the saved state and looks the view up lazily, because
     * playTrack and onStop drop the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Starts trackIndex on the service. The playlist cursor moves even when nothing else happens;
     * the item comes from the adapter, so the index is an adapter position. The service gets this
     * playlist and a play intent with the index and, when the cache service returns zero or more
     * from indexOf for the url, that value as SEEK_TO. With no bound service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast37890.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.indexOf(item.url);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.SEEK_TO", seekTo);
                }
            }
            // The service is started before it is bound so it keeps playing after this screen
            // unbinds in onStop.
            startService(intent);
            // Dropped so setStatusText looks the title view up again.
            trackTitleView = null;
            if (! audioServiceBound) {
                audioServiceBinding = true;
                // Binding with the play intent covers the case where the earlier bind was
                // released; audioConnection then runs its usual adoption steps.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Sends one track to SetRingtoneService after a chain of checks, each failure ending in a long
     * toast: external storage must be mounted, the playlist and a valid item must exist, and live
     * streams are refused.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Make sure we have external storage
        String state = Environment.getExternalStorageState();
        boolean useExternalStorage = Environment.MEDIA_MOUNTED.equals(state);
        if (useExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(Podcast37890.this,
                            message,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks
                        // a device without a cellular radio.
                        boolean cellularDevice = true;
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                cellularDevice = false;
                            }
                        }
                        // Devices without a radio may still set notification and alarm sounds;
                        // only TYPE_RINGTONE is refused there, with the wifi message.
                        if (cellularDevice || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Podcast37890.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Podcast37890.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Podcast37890.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast37890.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(Podcast37890.this,
                message,
                Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, and the callers here only pass the three handled types.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    private static String getEventName() {
        // Always yields "podcast_event".
        return ("Podcast").toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays. An empty playlist shell with id, manual
     * type, play order, repeat off and episode screen is published through setCurrentPlaylist,
     * then the EXPAND intent passes the resource ids so the manager fills in the tracks and saves
     * the JSON. PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Podcast37890_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is built in onCreate for the non-expandable playlist, so both routes
        // produce the same id.
        expander.id = "Podcast37890/";
        expander.id += "podcast_playlist_993467_453956_37890";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.playOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37890_Episode";
        Podcast37890_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37890_track_files);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37890_track_titles);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37890_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37890_track_types);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37890_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not built yet, the flag stays set and onCreateOptionsMenu shows
        // the spinner later.
        showRefreshProgress();
    }

    /**
     * Attaches the playlist to the list: it creates the adapter on the first call and afterwards
     * only swaps in the new playlist and cache store. It then scrolls to the row savePreferences
     * stored, defaulting to 0, and handles a pending auto-play. With no RecyclerView it does
     * nothing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37890);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }
        // Restore position in list
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            boolean newPlaylistPlaying = false;
            if (audioService != null) {
                // autoPlayTrack wins over pendingAutoPlay, and each is reset after this check
                // whether or not a track started; with no service yet both stay set for
                // onServiceConnected.
                if (autoPlayTrack >= 0) {
                    newPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((!!(audioService.isStopped())) || (!!(audioService.isPaused())) && !newPlaylistPlaying) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    newPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((!!(audioService.isStopped())) || (!!(audioService.isPaused())) && !newPlaylistPlaying) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else {
                if (audioService != null) {
                    playOrder = audioService.getPlayOrder();
                } else {
                    playOrder = Playlist.PlayOrder.SEQUENTIAL;
                }
            }
        }

        return playOrder;
    }
    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences with a synchronous commit; refreshAdapter reads
     * listIndex back. NO_POSITION, as an empty list gives, is stored as 0.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service holds this same playlist, whether or not it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                playing = true;
            }
        }

        return playing;
    }
    /**
     * Below API 23 there is no separate grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }
    /**
     * With the refresh item present, the progress layout replaces its icon and the flag is
     * cleared; without it the flag stays true so onCreateOptionsMenu replays this call once the
     * item exists.
     */
    private void showRefreshProgress() {
        progressShowing = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressShowing = false;
        }
    }
    /**
     * Removes the progress layout if the item exists and always clears the wish, so the spinner
     * does not reappear after a menu rebuild.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressShowing = false;
    }
    /**
     * Publishes this playlist through setCurrentPlaylist before sending SAVE, so the manager has
     * it when it writes Podcast37890_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.action.SAVE", null, this,
            Podcast37890_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.FILENAME", "Podcast37890_playlist.json");
        Podcast37890_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * False for a null service or a null or empty file name; otherwise checks the path the cache
     * service builds for the name.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }
    // Hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // newPlaylist is the playlist field at the call sites, so this skips index
                // matching when the service already holds that very object.
                if (! servicePlaylist.isSameObject(playlist)) {
                    // The service is playing some other playlist: leave it untouched and do not
                    // hand this one over.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Reset the track index without changing anything else
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The trackIndex == -1 test comes first so getItem is never called with -1;
                    // the service's index is kept when the new list holds the same track there.
                    if (trackIndex == -1 ||
                        ! AudioItem.isSameTrack(newPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Otherwise the playing item is searched for, first as an item, then by
                        // url. Example: service at index 3 playing B, and the reload added an
                        // episode at the top, so index 3 now holds A; indexOfItem finds B at 4 and
                        // the new playlist's cursor moves to 4.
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

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show the
                // right controls.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    /**
     * Runs when AudioService binds: if the service has no playlist or an empty one it gets this
     * screen's; if it holds the same playlist, this screen adopts the service's instance so index
     * and state match what is playing. A different playlist is left alone. It then starts a cache
     * status pass and any pending auto-play, and rebuilds the menu so goto-current-track
     * visibility is recomputed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // If the playlist is set, and there is a pending play intent, perform it now
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service does not have a playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the activity and the service share one Playlist object, and the
                    // adapter is pointed at it too.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Refresh the cache status of the playlist items
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }
                // Here the playlist and service are both ready, which refreshAdapter may not have
                // seen earlier; the auto-play request is consumed the same way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Runs only when the service connection is lost unexpectedly, not on unbindService; the
        // reference is kept and only the flag is cleared.
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }

    };
    /**
     * When the cache service binds, it is switched to the shared cache and then given this
     * screen's cache file, in that order; the audio service is marked active if it holds this
     * playlist, the adapter gets the cache store and a status pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast37890_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        // Clears everything that points at the lost cache service so the adapter stops reading
        // from it.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }

    };
    /**
     * Each tick shows or hides the current-time text according to blinkVisible and then flips it,
     * giving a blink at the BlinkTimer's rate.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        public void run() {
            if (timeCurrentView != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Copies the service's position into the seek bar and time text, and reposts itself every 1000
     * ms only while the service is playing, so it stops once playback pauses or stops. A position
     * of -1 means none is available: the bar gets -1, which SeekBar clamps to its minimum, and the
     * text reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };
    
	/*
	 * Opens the episode screen for the clicked item
	 */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. The playlist is
        // published through setCurrentPlaylist so the episode screen can find the item by
        // TRACK_INDEX, and the launch goes through the interstitial ad first.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast37890_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast37890_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position))
            return;
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            // playable means the service holds this playlist and this row is its current track.
            boolean playable = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.isLocalFile() && ! audioCacheService.isInCache(selectedItem.url)) {
                if (canDownload) {
                    CacheState downloadState = audioCacheService.getEntry(selectedItem.url);
                    // Download is offered unless the entry is queued, downloading, downloaded or
                    // playing; download-and-play is also hidden while it streams.
                    if (downloadState != CacheState.QUEUED && downloadState != CacheState.DOWNLOADING
                        && downloadState != CacheState.DOWNLOADED && downloadState != CacheState.PLAYING) {
                        if (audioCacheService.getEntry(selectedItem.url) != CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getEntry(selectedItem.url) == CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheState streamState = audioCacheService.getEntry(selectedItem.url);
                // Streaming is offered unless the url is already streaming, downloading,
                // downloaded or playing.
                if (streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING
                    && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                if (playable && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (playable && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null) {
                        if (audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else if (audioCacheService.indexOf(selectedItem.url) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Here the row's controls follow the playlist's own playbackState rather than
                // querying the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (! playable || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (playable) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null) {
                        if (audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else if (audioCacheService.indexOf(selectedItem.url) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is only offered for files actually in the cache.
                if (selectedItem != null && audioCacheService.isInCache(selectedItem.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37890_activity_title);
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
        // Parent screen class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. Its
     * result code does not report the grant, so canWriteSettings is asked again; on success the
     * parked request moves on to the storage step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Handle the user clicking on one of the player (control) buttons
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent so the index refers to
                    // this list; without a playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast37890.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    String eventName = getEventName();
                    String eventCategory = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast37890.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast37890.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, Podcast37890.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast37890.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Podcast37890.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast37890.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                boolean isShuffle = (playlist != null ? playlist.playOrder : getPlayOrder()) == Playlist.PlayOrder.SEQUENTIAL;
                Playlist.PlayOrder playOrder = isShuffle ? Playlist.PlayOrder.SHUFFLE : Playlist.PlayOrder.SEQUENTIAL;
                String status = isShuffle ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                if (playlist != null) {
                    playlist.playOrder = playOrder;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap moves to
                // ONE_TRACK; from ONE_TRACK a tap goes to ALL_TRACKS with the repeating-all toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String statusMessage = "";
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        statusMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, statusMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        statusMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, statusMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        statusMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, statusMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    @Override
	/*
	 * Handle context menu selections.
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem selectedItem;
        Intent intent;
        String eventName;
        String eventCategory;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int actionId = menuItem.getGroupId();
        switch (actionId) {
            case 1:
                // Sound requests go through write settings first and then storage permission, each
                // step able to park the request and finish it in a callback.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            // Plain download: called directly on a bound cache service, otherwise sent as a
            // DOWNLOAD intent that starts the service, with autoplay off.
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url, false);
                        } else {
                            intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                        // Download-and-play takes a fresh request code so its PendingIntent does
                        // not collide with earlier ones, and the service fires it when the
                        // download completes.
                        int requestCode = RequestCodes.next();
                        String itemTitle = selectedItem.title;
                        PendingIntent intentOnComplete = Podcast37890.createPlayPendingIntent(this, playlist, itemId,
                                itemTitle, requestCode);
                        if (intentOnComplete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithAutoplay(selectedItem.url, false, true, intentOnComplete);
                            } else {
                                intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev453956.app993467.extra.AUTOPLAY_INTENT", intentOnComplete);
                                startService(intent);
                            }
                            eventName = getEventName();
                            eventCategory = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Podcast37890.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                }
                break;
            case 14:
                // Intentional drop through
            case 15:
                playTrack(itemId);
                eventName = getEventName();
                eventCategory = getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the current row of a playlist the service holds;
                // otherwise the break still reports the item as handled.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, Podcast37890.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, Podcast37890.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Rewind: for the playing track the service seeks to 0 and the saved progress is
            // reset; for another row only the saved progress is reset, which needs the cache
            // service. The list is redrawn only when something changed.
            case 18:
                if (playlist != null) {
                    boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingTrack = playing && playlist.isCurrentIndex(itemId);
                    boolean updated = false;
                    if (playingTrack) {
                        // Rewind the playing track and reset its saved position
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else {
                        // Track was not playing, just update cache if possible
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String description = buildTrackDescription(selectedItem);
                            if (description.length() == 0) {
                                // When the item gives no text, the share falls back to the
                                // listening-to message with the app name.
                                description = getString(R.string.listening_to, AppResources.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(Podcast37890.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast37890.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993467.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            // Parks the item and opens progress dialog 3; onPrepareDialog starts the fetch that
            // dialog waits for.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        boolean isLiveStream = selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37890_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.themeId == -1) {
            themeId = AppResources.getDefaultTitleResId(this);
        }
        Bundle extras;
        
        // 1. Check for retained instance data
        extras = savedInstanceState;
        
        // 2. If there was retained instance data, present it
        boolean restarting = false;
        if (extras != null) {
            showingTrackInfo = extras.getBoolean("ShowingTrackInfo");
            lastBadHtml = extras.getString("LastBad7Html");
            pendingTrackItem = extras.getParcelable("GettingTrackInfo");
            // A parcelled item means a track-info fetch was running when the old instance went
            // away.
            restarting = pendingTrackItem != null;
            trackInfoTitle = extras.getString("TrackInfoTitle");
            trackInfoAlbum = extras.getString("TrackInfoAlbum");
            trackInfoArtist = extras.getString("TrackInfoArtist");
            trackInfoYear = extras.getString("TrackInfoYear");
            trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
            trackInfoDescription = extras.getString("TrackInfoDescription");
            trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0); 
            statusText = extras.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressShowing = extras.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = extras.getBoolean("NeedRefreshAction");
            playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
        }

        // 3. Check if the intent asks for a track to be played
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so rotating the screen does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        
        // 4. Get ready to play
        if (!Podcast37890_PlaylistManager.isLoading(this)) {
            // Expandable playlists are read from Podcast37890_playlist.json through the manager,
            // and the result arrives in PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37890_track_types, R.array.Podcast37890_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day (86400000 ms). Max age 0 is passed while the track-info
                // dialog is showing or its fetch was running.
                requestPlaylistLoad(showingTrackInfo || restarting ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built directly from the four resource arrays with the same
                // id as expandPlaylist and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast37890/";
                expander.id += "podcast_playlist_993467_453956_37890";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Podcast37890_track_files,
                    R.array.Podcast37890_track_titles, R.array.Podcast37890_track_descriptions,
                    R.array.Podcast37890_track_types);
                resourceExpander.type = Playlist.PlaylistType.MANUAL;
                resourceExpander.playOrder = getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37890_Episode";
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so no new request is sent: a fresh start works out
            // expandability itself, a restart keeps the restored flags, and a running expansion
            // brings the spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37890_track_types, R.array.Podcast37890_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast37890_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
    
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
 
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener () { 
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a task exists; removeDialog drops the cached
                        // dialog so the next showDialog(3) builds and prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshProgress();
            }
        } else {
            // A null reference makes showRefreshProgress keep its flag instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container that onCreate filled.
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        switch (item.getItemId()) {
            // Repeat items pass a null message, so the mode changes silently; they need a
            // playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String statusMessage = null;
                    setRepeatMode(repeatMode, statusMessage);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String statusMessage = null;
                    setRepeatMode(repeatMode, statusMessage);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String statusMessage = null;
                    setRepeatMode(repeatMode, statusMessage);
                    bHandled = true;
                }
                break;
            // The play order is not changed here, so the shuffle items are left to the superclass
            case R.id.shuffle_mode_off:         
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                playOrder = Playlist.PlayOrder.SHUFFLE;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                bHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it after the
                // new playlist arrives.
                savePreferences();
                expandPlaylist();
                String eventName = getEventName();
                String eventCategory = getActivityTitleForAnalytics();
                bHandled = true;
                break;
            case R.id.share:
                String description = "";
                // Share text prefers the active service's now-playing text, skipping the no-track
                // placeholder, plus the current url; otherwise the playlist's current item;
                // otherwise the app name.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    trackTitle = trackTitle != null ? trackTitle : "";
                    if (trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = buildTrackDescription(currentItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppResources.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                bHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                bHandled = true;
                break;
            case R.id.goto_current_track:
                boolean fromCurrentPlaylist = false;
                int trackIndex = -1;
                if (playlist != null) {
                    if (audioService != null) {
                        fromCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    trackIndex = playlist.getCurrentIndex();
                }
                // Opens the episode screen only when the service holds this playlist and it has a
                // current index, the same test onPrepareOptionsMenu uses to show the item.
                if ((fromCurrentPlaylist) && (trackIndex != -1)) {
                    Intent currentItemIntent = new Intent(Podcast37890.this, Podcast37890_Episode.class);
                    currentItemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    currentItemIntent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast37890_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(currentItemIntent);
                } else {
                    Toast.makeText(Podcast37890.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
                bHandled = true;
                break;
            default:
                break;
        }
        if (! bHandled) {
            if (super.onOptionsItemSelected(item)) {
                bHandled = true;
            }
        }

        return bHandled;
    }
    @Override
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and playback state current even if the
        // process is later killed.
        savePreferences();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleText;
                trackTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitleText != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    trackTitleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                           getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore screen position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; scrolling an
                            // unmeasured view would have no room to move.
                            scrollView.post(new Runnable() {    
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }); 
                        }
                    }
                } else {
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch the progress dialog waits for. Every outcome removes
            // dialog 3: success through showTrackInfo or the helpers, failures through a posted toast.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams have their server details downloaded unless isNewHtml rejects the
                // url, in which case the empty result is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        trackInfoTask = new Downloader(new TrackDownloadListener(this, item));
                        ((Downloader)trackInfoTask).execute(item.url);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    MetadataCallback trackInfoListener = new TrackInfoLoadCallback(this, item);
                    // Bundled tracks are read from assets at folder/url, for example folder
                    // "audio" and url "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder
                    // leaves the url alone.
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        try {
                            String trackFileName = item.url;
                            String trackFolder = playlist != null ? playlist.folder : null;
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                trackFileName = trackFolder + "/" + trackFileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackFileName);
                            metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // A file that cannot be opened clears the request and posts the
                            // fallback, which ends the progress dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote files have their metadata read by RemoteInfoLoader from the url.
                        trackInfoTask = new RemoteInfoLoader(trackInfoListener);
                        ((RemoteInfoLoader)trackInfoTask).execute(item.url);
                    }
                }
            } else {
                // The pending track item has disappeared
                if(handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }
    /*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track is visible only when the service holds this playlist and it has a
        // current index.
        MenuItem itemGotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (itemGotoCurrentTrack != null) {
            boolean playing = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (samePlaylist && playlist.getCurrentIndex() != -1) {
                    playing = true;
                }
            }
            itemGotoCurrentTrack.setVisible(playing);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
         pendingRequestType = -1;
        pendingItemIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast37890_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained and leaves the value to the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
    protected void onStart() {
        // Binds AudioService with the START action and starts and binds the cache service; a
        // started service keeps running after unbindService, so downloads continue while the
        // screen is stopped. If the cache service is still bound, it is switched back to this
        // screen's cache files. Each local receiver is registered only when its field is null, so
        // nothing is registered twice.
        super.onStart();
        // Looked up on each start because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playerType = PodcastPreferences.getPlayMode(this);
        if (! audioServiceBound && ! audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993467.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound && ! cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993467.AudioCache.action.START", null, getApplicationContext(),
                AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service to the priority of this foreground screen
            // while bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                // Switch to the page's cache in case it was switched for another activity
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadCache("Podcast37890_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev453956.app993467.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, broadcastFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
    }
    @Override
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the status
        // pass, unbinds both services and unregisters the receivers, nulling each field so onStart
        // registers it again.
        super.onStop();
        if (playlistExpandable && ! Podcast37890_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
        // The cache is saved while audioCacheService is still set, before the unbind below nulls
        // it.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears progressShowing, so the spinner is not replayed after a restart.
        hideRefreshProgress();
    }
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        // -1 means no colour, and the previous theme colour is kept.
        if (toolbarColor != -1) {
            themeColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Main layout of this screen, containing the recycler, seek bar, track title and ad
        // container looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache service's records for each playlist item in line with the files on disk and
     * with what the audio service is playing. doInBackground reads playlist and audioService
     * directly off the main thread, and uses the audioCacheService reference taken when it starts.
     * The list is redrawn only when a record changed.
     */
    final class CacheStatusTask
        extends AsyncTask<Object, Object, Object> {

        public CacheStatusTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean anyUpdates = false;
            // Local copy, so if onStop nulls the field mid-pass this pass keeps working with the
            // service it started with.
            AudioCacheService audioCacheService = Podcast37890.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is compared instead, so no row
                    // counts as current.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    for (int trackIndex = 0; trackIndex < numItems; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A record marked cached whose file is gone, or whose storage is
                                // unavailable, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean valid = hasExternalStorage &&
                                        cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (! valid) {
                                        audioCacheService.setCached(fromUri, false);
                                        anyUpdates = true;
                                    }
                                } else if (cacheItem.status == CacheState.DOWNLOADED) {
                                    boolean valid = hasExternalStorage &&
                                        cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (valid) {
                                        audioCacheService.setCached(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheState.NONE);
                                    }
                                    anyUpdates = true;
                                }
                                CacheState cacheState = cacheItem.status;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are started here.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable()  && ! item.type.isLiveStream()) {
                                        audioCacheService.download(item.url, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (! isCurrentList || ! currentTrack) {
                                        audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                        anyUpdates = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves it unchanged.
                            if (isCurrentList && currentTrack) {
                                if (audioService.isPlaying()) {
                                    CacheState newState = (
                                        audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                    audioCacheService.setStatus(fromUri, newState);
                                    anyUpdates = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, since no row can be
                    // current.
                    int numItems = playlist.size();
                    for (int trackIndex = 0; trackIndex < numItems; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String fromUri = item.url;
                            if (audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean valid = hasExternalStorage &&
                                        cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (!valid) {
                                        audioCacheService.setCached(fromUri, false);
                                        anyUpdates = true;
                                    }
                                } else if (cacheItem.status == CacheState.DOWNLOADED) {
                                    boolean valid = hasExternalStorage &&
                                        cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (valid) {
                                        audioCacheService.setCached(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheState.NONE);
                                    }
                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null && audioCacheService == null) {
                // If we have no cache then everything is not local
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(anyUpdates);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean anyUpdates = ((Boolean)result).booleanValue();
            // A cancelled pass or one with no changes does not redraw.
            if (! isCancelled() && anyUpdates && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Keeps the list in step with the cache service: status changes redraw it, deletions of this
     * playlist's files raise a toast, a reload of either cache file this screen uses starts a new
     * status pass, and error messages are shown.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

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
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // Only urls found in this playlist raise the deleted toast; other screens'
                    // files pass silently.
                    int trackIndex = playlist.indexOfUri(fromUri);
                    if (trackIndex != -1) {
                        String message = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast37890.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files this screen switches to and loads trigger a new
                    // pass.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37890_cache.dat")) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download is cancelled
            } else if ("com.mivorio.dev453956.app993467.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37890.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Listens to playback broadcasts, but only while the service holds this playlist; that check
     * also guarantees audioService is non-null below.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev453956.app993467.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993467.extra.SEEK_POSITION", 0);
                    // The maximum is refreshed from the service on each update, so a new track's
                    // duration takes effect without a separate event.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if(timeCurrentView == null){
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if(timeCurrentView != null){
                        timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev453956.app993467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993467.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993467.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // Playback errors replace the track-title text rather than raising a toast.
                    setStatusText(errorText);
                }
            }
        }

    }

    /**
     * Registered with the ringtone service's success and error actions, both of which are ignored
     * here.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev453956.app993467.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }

    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this one with repeat
     * OFF and the screen's play order, syncs it to the service, redraws and rebuilds the menu; a
     * playlist that could not be loaded is expanded from resources; errors only matter for
     * expansion.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Decided against the old playlist before it is replaced: a service with no
                    // playlist, or with this same one, is given the new list afterwards.
                    currentPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();
                
                Playlist newPlaylist = Podcast37890_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved back at once, so the JSON holds the repeat mode
                    // and play order just set.
                    savePlaylist();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable JSON, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    currentPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist newPlaylist = Podcast37890_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    refreshAdapter();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist came back, so the spinner never stays.
                hideRefreshProgress();
            } else if ("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993467.Podcast37890.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev453956.app993467.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    
}
