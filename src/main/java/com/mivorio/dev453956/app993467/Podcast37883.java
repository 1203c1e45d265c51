/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The list is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved by the Podcast37883_PlaylistManager
 * service, which returns the result through its static last-playlist slot and a local broadcast.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves the
 * list, unbinds and unregisters them, so code that touches the services must allow for null
 * between those calls. Context menu entries carry the track position as the item id and the action
 * as the group id. Setting a ringtone, notification or alarm sound passes through a write-settings
 * step and a storage-permission step, with the pending request kept in fields between those
 * asynchronous steps.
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
 * The activity acts as the click listener for the transport buttons and as the item-click and
 * context-menu listener for PlaylistAdapter; updateList passes this instance for all three roles
 * when it creates the adapter.
 */
public class Podcast37883 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Prefix for every action, extra and broadcast name below, and also the package name in the
	 * write-settings URI; an intent built with any other prefix would not match the filters
	 * registered in onStart.
	 */
	static private final String INTENT_NAMESPACE = "com.mivorio.dev453956.app993467";

	/**
	 * Shared preferences file that setRepeatMode writes REPEAT_MODE into; the scroll position and
	 * player state go to the activity's own getPreferences file instead.
	 */
	static private final String PREFS_NAME = INTENT_NAMESPACE + ".SoundBoardActivity";

	/**
	 * File the playlist manager loads the expanded list from and saves it to; it is passed in the
	 * load, expand and save intents and in the load intent embedded in createPlayIntent.
	 */
	static private final String PLAYLIST_FILE = "Podcast37883_playlist.json";
	/**
	 * On each cache-service connection the service switches to SHARED_CACHE_FILE and then loads
	 * this activity's CACHE_FILE; a LOADED broadcast naming either file starts a cache sync.
	 */
	static private final String CACHE_FILE = "Podcast37883_cache.dat";
	static private final String SHARED_CACHE_FILE = "audio_cache.dat";

	/**
	 * Read from the launch intent only on a fresh start, so recreating the activity does not
	 * trigger autoplay a second time; -1 means no track was asked for.
	 */
	static private final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	static private final String EXTRA_TRACK_INDEX = INTENT_NAMESPACE + ".extra.TRACK_INDEX";
	static private final String EXTRA_PLAYER_TYPE = INTENT_NAMESPACE + ".extra.PLAYER_TYPE";
	static private final String EXTRA_SEEK_TO = INTENT_NAMESPACE + ".extra.SEEK_TO";
	static private final String EXTRA_FROM_URI = INTENT_NAMESPACE + ".extra.FROM_URI";
	static private final String EXTRA_ERROR_MESSAGE = INTENT_NAMESPACE + ".extra.ERROR_MESSAGE";
	/**
	 * Player type sent in every play and start intent and written to audioService.playerType
	 * whenever this activity hands its list to the service.
	 */
	static private final int PLAYER_TYPE_PLAYLIST = 2;

	static private final String PLAYLIST_EXTRA_FILENAME = INTENT_NAMESPACE + ".PlaylistManager.extra.FILENAME";

	static private final String CACHE_ACTION_DOWNLOAD = INTENT_NAMESPACE + ".AudioCache.action.DOWNLOAD";
	static private final String CACHE_BROADCAST_DOWNLOADED = INTENT_NAMESPACE + ".AudioCache.broadcast.DOWNLOADED";
	static private final String CACHE_BROADCAST_STATUS_CHANGE = INTENT_NAMESPACE + ".AudioCache.broadcast.STATUS_CHANGE";
	static private final String CACHE_BROADCAST_ALREADY_IN_CACHE = INTENT_NAMESPACE + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	static private final String CACHE_BROADCAST_DELETED = INTENT_NAMESPACE + ".AudioCache.broadcast.DELETED";
	static private final String CACHE_BROADCAST_LOADED = INTENT_NAMESPACE + ".AudioCache.broadcast.LOADED";
	static private final String CACHE_BROADCAST_CANCELLED = INTENT_NAMESPACE + ".AudioCache.broadcast.CANCELLED";
	static private final String CACHE_BROADCAST_ERROR = INTENT_NAMESPACE + ".AudioCache.broadcast.ERROR";

	static private final String AUDIO_BROADCAST_STATE_CHANGED = INTENT_NAMESPACE + ".broadcast.STATE_CHANGED";
	static private final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED = INTENT_NAMESPACE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	static private final String AUDIO_BROADCAST_POSITION_CHANGED = INTENT_NAMESPACE + ".broadcast.POSITION_CHANGED";
	static private final String AUDIO_BROADCAST_TRACK_CHANGED = INTENT_NAMESPACE + ".broadcast.TRACK_CHANGED";
	static private final String AUDIO_BROADCAST_ERROR = INTENT_NAMESPACE + ".broadcast.ERROR";

	/**
	 * DIALOG_GETTING_TRACK_INFO shows an indeterminate progress dialog, and its onPrepareDialog
	 * starts the fetch; DIALOG_TRACK_INFO then shows the fetched fields.
	 */
	static private final int DIALOG_TRACK_INFO = 2;
	static private final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids pick the action in onContextItemSelected while the item id carries the row
	 * position, so every group id here must differ from the others.
	 */
	static private final int MENU_GROUP_SET_RINGTONE = 1;
	static private final int MENU_GROUP_SET_NOTIFICATION = 2;
	static private final int MENU_GROUP_SET_ALARM = 3;
	static private final int MENU_GROUP_SHARE = 4;
	static private final int MENU_GROUP_DOWNLOAD_THEN_PLAY = 11;
	static private final int MENU_GROUP_DOWNLOAD = 12;
	static private final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	static private final int MENU_GROUP_STREAM = 14;
	static private final int MENU_GROUP_PLAY = 15;
	static private final int MENU_GROUP_PAUSE = 16;
	static private final int MENU_GROUP_STOP = 17;
	static private final int MENU_GROUP_REWIND = 18;
	static private final int MENU_GROUP_DELETE = 19;
	static private final int MENU_GROUP_SHOW_INFO = 6;

	/**
	 * Broadcasts from SetRingtoneService; SetRingtoneReceiver is registered for both while the
	 * activity is started.
	 */
	static private final String ACTION_SET_RINGTONE = INTENT_NAMESPACE + ".SetRingtoneService.RINGTONE_SET";
	static private final String ACTION_SET_RINGTONE_ERROR = INTENT_NAMESPACE + ".SetRingtoneService.ERROR";

	/**
	 * Requests sent to Podcast37883_PlaylistManager; the outcome comes back as one of the
	 * PLAYLIST_BROADCAST_* actions below, caught by PlaylistManagerReceiver.
	 */
	static private final String ACTION_LOAD_PLAYLIST = INTENT_NAMESPACE + ".Podcast37883.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND_PLAYLIST = INTENT_NAMESPACE + ".Podcast37883.PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE_PLAYLIST = INTENT_NAMESPACE + ".Podcast37883.PlaylistManager.action.SAVE";

	static private final String PLAYLIST_BROADCAST_LOADED = INTENT_NAMESPACE + ".Podcast37883.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static private final String PLAYLIST_BROADCAST_NOT_LOADED = INTENT_NAMESPACE + ".Podcast37883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static private final String PLAYLIST_BROADCAST_SAVED = INTENT_NAMESPACE + ".Podcast37883.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static private final String PLAYLIST_BROADCAST_EXPANDED = INTENT_NAMESPACE + ".Podcast37883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String PLAYLIST_BROADCAST_ERROR = INTENT_NAMESPACE + ".Podcast37883.PlaylistManager.broadcast.ERROR";

	/**
	 * The three sound codes serve as runtime-permission request codes and also select the
	 * RingtoneManager type when the grant comes back; REQUEST_WRITE_SETTINGS is used only with
	 * startActivityForResult.
	 */
	static private final int REQUEST_SET_RINGTONE = 1;
	static private final int REQUEST_SET_NOTIFICATION = 2;
	static private final int REQUEST_SET_ALARM = 3;
	static private final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * When false, the context menu never offers the two download entries; cancel, stream and the
	 * other entries do not depend on it.
	 */
	static private boolean ALLOW_DOWNLOAD = true;

	/**
	 * Static helper shared by all instances, used only to answer isParentReachable.
	 */
	static private MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Builds the PendingIntent that AudioCacheService fires to start playback once a download
	 * finishes. It starts AudioService with the play action, the track index and the playlist
	 * player type, and embeds a second PendingIntent that reloads PLAYLIST_FILE through the
	 * playlist manager. Both use flags 0, so a PendingIntent whose request code and intent match
	 * an existing one gets the existing instance back; the caller passes a new code to avoid that.
	 */
	static PendingIntent createPlayIntent(
			Context context,
			Playlist autoPlayList,
			int autoPlayTrack,
			String autoPlayTitle,
			int requestCode) {
		Intent intent = new Intent(INTENT_NAMESPACE + ".audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, autoPlayTrack);
		intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);

		// With a null list the playlist id extra is left out, but the track index and manager
		// prefix are still sent.
		if (autoPlayList != null) {
			intent.putExtra(INTENT_NAMESPACE + ".extra.PLAYLIST_ID", autoPlayList.id);
		}

		String prefix = Podcast37883_PlaylistManager.getActionPrefix();
		intent.putExtra(INTENT_NAMESPACE + ".extra.PLAYLIST_MANAGER_PREFIX", prefix);

		// A null or empty title adds no title extra at all rather than an empty one.
		if (autoPlayTitle != null && !"".equals(autoPlayTitle)) {
			intent.putExtra(INTENT_NAMESPACE + ".extra.TITLE", autoPlayTitle);
		}

		// The embedded load request takes its request code from RequestCodes.next(), separate from
		// the play request code the caller passes.
		Intent loadIntent = Podcast37883_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		PendingIntent loadPendingIntent = PendingIntent.getService(
				context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra(INTENT_NAMESPACE + ".extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		PendingIntent pendingIntent = PendingIntent.getService(
				context, requestCode, intent, 0);

		return pendingIntent;
	}

	/**
	 * Resource id for the app-name fallback in share text; -1 until onCreate fills it from
	 * AppResources.
	 */
	int defaultTitleResId = -1;

	/**
	 * Sound request and row position kept while the write-settings screen or a permission dialog
	 * is open; both are -1 when nothing is pending, and every path that ends or abandons the
	 * request sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * The list on screen; null until it is built in onCreate or arrives from the playlist manager,
	 * and replaced by the service's own instance when the service already plays the same list.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once and reused by setRepeatMode, so quick repeated taps change the text of one
	 * toast instead of queuing several.
	 */
	private Toast toast = null;

	private SeekBar seekBar;

	/**
	 * Inflated for DIALOG_TRACK_INFO and filled in onPrepareDialog from the trackInfo* fields
	 * below. Those fields and the scroll offset are written to the instance state, so a recreated
	 * activity can show the same content again.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; non-null from the menu choice until a result or error
	 * clears it. It is saved as a parcelable, and its presence in saved state tells onCreate that
	 * a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The background fetch currently running; cancelled by the progress dialog's cancel listener
	 * and by onDestroy.
	 */
	Loadable trackInfoTask;
	/**
	 * URL of the last stream whose status page came back as no status page or a bad page;
	 * isNewBadHtml compares against it so that URL is not fetched again, and it is kept across
	 * recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Each BindRequested flag is set before bindService so onStart does not bind twice before the
	 * connection callback arrives; each Bound flag is set in onServiceConnected. onStop unbinds
	 * when either flag is set and then clears both.
	 */
	private boolean audioServiceBindRequested = false;
	private boolean audioServiceBound = false;
	private boolean cacheBindRequested;
	private boolean cacheBound;
	/**
	 * Each flag must be true for its context-menu group to start the ringtone, notification or
	 * alarm flow; otherwise the choice is consumed and does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private AudioService audioService;
	private CacheStore dataSource;
	private AudioCacheService cacheService;

	private CacheSyncTask cacheSyncTask;

	/**
	 * True when the resource arrays describe a list that must go through the playlist manager; it
	 * enables the refresh action, the save in onStop and the reload in onRestart, and is kept in
	 * the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit autoplay track is set, updateList and the audio-service connection
	 * play track 0; onCreate starts it at false.
	 */
	private boolean autoPlayPending;
	private boolean blinkVisible = false;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingConfig;

	private final Handler uiHandler = new Handler();

	private TextView currentTimeView;
	private TextView trackTitleView;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private MenuItem refreshMenuItem;
	/**
	 * Means the refresh progress should be shown but the refresh menu item was not yet available;
	 * onCreateOptionsMenu replays it. It is saved in state under StartProgressWhenActionReady.
	 */
	private boolean refreshProgressActive;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable lists.
	 */
	private boolean needRefreshAction;

	private int displayRotation = -1;

	boolean showingTrackInfo;

	/**
	 * Index to play once both the list and the service are ready; updateList and the service
	 * connection set it back to -1 after they act on it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text passed to setStatusText; saved in state and shown again in onCreate.
	 */
	private String statusText;

	private int toolbarColor;

	/**
	 * Gives "podcast_event", the lower-cased word followed by the suffix.
	 */
	static private String trackAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37883_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Only the write-settings result is acted on. The result code is ignored and the permission is
	 * read back with canWriteSettings; if it is granted and a request is still pending, the flow
	 * moves on to the storage permission step, otherwise the pending pair is cleared. The
	 * superclass still sees every result.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		// The parent screen counts as reachable when the shared navigation helper reports it so
		// for the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	private String describeTrack(AudioItem track) {
		// Output follows the form "title (artist, album, date) url". For example, title "Ep 1"
		// with artist "Ann" and album "Show" gives "Ep 1 (Ann, Show) <url>". Without a title only
		// the URL is used. The text is wrapped in the listening_to string; no text gives "".
		String description = "";

		// A null track gives an empty description, and so an empty return value, which callers
		// replace with the app-name text.
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.date;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				description = title;
				// The parenthesised part appears when any of artist, album or date is non-empty; a
				// date is shown only when DateParser can parse it, formatted as an
				// abbreviated-month date in the device locale, so "Ep" with artist "Ann" and a
				// parsable date gives "Ep (Ann, <date>)".
				if (haveArtist || haveAlbum || haveYear) {
					description = title + " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							Date date = DateParser.parse(year);
							if (date != null) {
								description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					} else if (haveAlbum) {
						description += album;
						if (haveYear) {
							Date date = DateParser.parse(year);
							if (date != null) {
								description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					} else if (haveYear) {
						Date date = DateParser.parse(year);
						if (date != null) {
							description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					description += ")";
				}
				// The description already starts with the non-empty title here, so this test
				// always passes and a space always separates it from the URL.
				if (description.length() > 0) {
					description += " ";
				}
				description += track.url;
			} else {
				String url = track.url;
				if (url != null && url.length() > 0) {
					description = track.url;
				}
			}
		}

		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	@Override public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		// The service is given this list and the playlist player type before the play intent, so
		// it plays this list at its current index, or at index 0 when there is no list.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				Intent intent = new Intent(
						audioService.getPlayAction(), null, Podcast37883.this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
				startService(intent);

				trackAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getPauseAction(), null, Podcast37883.this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null, Podcast37883.this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go through the service only while it plays this list; otherwise
			// they just move the list's current index and redraw the rows, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
						audioService.getRewindAction(), null, Podcast37883.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast37883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
						audioService.getSkipAction(), null, Podcast37883.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast37883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles the play order stored on the list between SEQUENTIAL and SHUFFLE; when there
			// is no list the new value is computed but nothing stores it, and the service is not
			// told in either case.
			Playlist.PlayOrder playOrder = (playlist != null) ? playlist.playOrder : getPlayMode();
			if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
				playOrder = Playlist.PlayOrder.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.playOrder = playOrder;
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the cycle starts
			// from OFF, so the first tap selects ONE_TRACK. setRepeatMode stores the new mode and
			// shows the matching toast.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Only entries added by onCreateItemContextMenu carry a row position as their id; any
		// entry with id -1 goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// If the app may already write system settings, the flow goes straight to the storage
		// permission step; otherwise the write-settings dialog comes first and onActivityResult
		// resumes the flow with the same code and row.
		case MENU_GROUP_SET_RINGTONE:
			if (canSetRingtone) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
				}
			}
			break;
		case MENU_GROUP_SET_NOTIFICATION:
			if (canSetNotification) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
				}
			}
			break;
		case MENU_GROUP_SET_ALARM:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(REQUEST_SET_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
				}
			}
			break;
		// The share text comes from describeTrack; when that is empty it falls back to the
		// listening_to text built around the app name.
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						String trackName = describeTrack(track);
						if (trackName.length() == 0) {
							trackName = getString(R.string.listening_to,
									AppResources.getAppName(this, defaultTitleResId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackName);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Offered only for downloadable tracks that are not live streams. A fresh request code
		// from RequestCodes.next() is used for the autoplay intent; when the cache service is not
		// bound, the same download is requested with an intent that carries the autoplay flag and
		// the PendingIntent, started through the application context.
		case MENU_GROUP_DOWNLOAD_THEN_PLAY:
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = createPlayIntent(
							Podcast37883.this, playlist, itemId, track.title, requestCode);
					if (autoPlayIntent != null) {
						if (cacheService != null) {
							cacheService.downloadWithAutoplay(track.url, false, true, autoPlayIntent);
						} else {
							Intent intent = new Intent(
									CACHE_ACTION_DOWNLOAD, null, Podcast37883.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, track.url);
							intent.putExtra(INTENT_NAMESPACE + ".extra.AUTOPLAY", true);
							intent.putExtra(INTENT_NAMESPACE + ".extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						trackAnalyticsEvent();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Podcast37883.this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						// Returning true here consumes the menu choice even though no download was
						// started.
						return true;
					}
				}
			}
			break;
		// Same checks as download-then-play but without autoplay; the fallback intent sends
		// AUTOPLAY false and no PendingIntent.
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(track.url, false);
					} else {
						Intent intent = new Intent(
								CACHE_ACTION_DOWNLOAD, null, Podcast37883.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, track.url);
						intent.putExtra(INTENT_NAMESPACE + ".extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; unlike download and delete there is no
			// intent fallback, so the choice does nothing while the service is unbound.
			if (playlist != null && cacheService != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					cacheService.cancelDownload(track.url);
				}
			}
			break;
		case MENU_GROUP_STREAM:
		case MENU_GROUP_PLAY:
			playTrack(itemId);
			trackAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_PAUSE:
			// Pause and stop act only when the chosen row is the current track of the list the
			// service is playing; any other row is ignored without a message.
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlaying = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
				if (isPlaying) {
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);
					Intent intent = new Intent(
							audioService.getPauseAction(), null, Podcast37883.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlaying = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
				if (isPlaying) {
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);
					Intent intent = new Intent(
							audioService.getStopAction(), null, Podcast37883.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_GROUP_REWIND:
			// For the playing track the player seeks to 0 and the stored position is reset; for
			// any other track only the stored position in the cache service is reset, which needs
			// the service bound. Rows are redrawn only when something was reset.
			if (playlist != null) {
				boolean rewound = false;
				boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlaying = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
				if (isPlaying) {
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					rewound = true;
				} else {
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						rewound = true;
					}
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_DELETE:
			// Removes the cached file for the track's URL, through the bound service or, when
			// unbound, through a DELETE intent; the DELETED broadcast later shows a toast.
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(track.url);
					} else {
						Intent intent = new Intent(
								INTENT_NAMESPACE + ".AudioCache.action.DELETE", null,
								Podcast37883.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, track.url);
						startService(intent);
					}
				}
			}
			break;
		case MENU_GROUP_SHOW_INFO:
			// Only stores the track and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					track.type.isLiveStream();
					pendingTrackInfoItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because the receivers registered in onStart and unregistered in onStop use
		// this instance.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37883_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once; the value stays for the life of this instance.
		if (defaultTitleResId == -1) {
			defaultTitleResId = AppResources.getDefaultTitleResId(this);
		}

		// Set when a fetch was running before recreation; together with showingTrackInfo it forces
		// a fresh playlist load with max age 0 below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState exactly, including its
			// spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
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
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not trigger the
		// autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from PLAYLIST_FILE and a plain
		// one is built at once from resources. When the manager is already loading or expanding,
		// its result arrives through PlaylistManagerReceiver once onStart registers it, so here
		// only the flags and the progress indicator are set.
		if (!Podcast37883_PlaylistManager.isLoadingOrExpanding(Podcast37883.this)) {
			playlistExpandable = Playlist.isExpandable(Podcast37883.this, R.array.Podcast37883_track_types, R.array.Podcast37883_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age in milliseconds passed to the manager: 24 × 60 × 60 × 1000 = 86,400,000,
				// one day; it drops to 0 while track info is shown or being fetched.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Built synchronously from the four resource arrays with manual type, the default
				// play order and repeat OFF; expandPlaylist uses the same id string and detail
				// class for the skeleton it publishes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast37883/podcast_playlist_993467_453956_37883";
				Playlist.PlaylistExpander resourceExpander = expander.withTracks(
						this,
						R.array.Podcast37883_track_files,
						R.array.Podcast37883_track_titles,
						R.array.Podcast37883_track_descriptions,
						R.array.Podcast37883_track_types);
				resourceExpander.type = Playlist.PlaylistType.MANUAL;
				resourceExpander.playOrder = getPlayMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37883_Episode";
				playlist = resourceExpander.build();
				updateList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						Podcast37883.this, R.array.Podcast37883_track_types, R.array.Podcast37883_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast37883_PlaylistManager.isExpanding(Podcast37883.this)) {
				showRefreshProgress();
			}
		}

		// Set the volume control to play in our own audio stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is kept in displayRotation; -1 remains when no display is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Dismissing the info dialog by OK or cancel clears showingTrackInfo, so it is not saved
		// as open and reshown after recreation.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(Podcast37883.this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Podcast37883.this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(Podcast37883.this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					// With no task running the cancel does nothing further; otherwise the task is
					// cancelled, the pending item dropped, and the dialog removed so the next
					// showDialog builds a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share entry is forced to show as an action with its own icon; when sharing is hidden
		// the entry is removed from the menu.
		if (shareMenuVisible) {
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

		// The refresh item is kept only when needRefreshAction is set; storing it lets
		// showRefreshProgress swap in the progress view, and a progress request made before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass's three-argument variant receives the inflater and the flag true along
		// with the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override protected void onDestroy() {
		// A fetch still running when the activity goes away is cancelled so its result is not
		// delivered to this instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// The service reference is kept through onStop and cleared only here.
		audioService = null;

		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// The scroll position is saved before expanding, because updateList scrolls back to the
		// stored index when the new list arrives.
		case R.id.refresh: {
			saveListState();
			expandPlaylist();
			trackAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		}
		// Opens the episode screen only when the service plays this list and it has a current
		// index; the list itself goes through setLastPlaylist, since the intent carries only the
		// index.
		case R.id.goto_current_track: {
			boolean opened = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentIndex != -1) {
					Intent intent = new Intent(Podcast37883.this, Podcast37883_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast37883_PlaylistManager.setLastPlaylist(playlist);
					startActivity(intent);
					opened = true;
				}
			}
			if (!opened) {
				Toast.makeText(Podcast37883.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.share: {
			String trackName = "";
			// While the service is active its now-playing text, unless empty or the no-track
			// string, is wrapped in listening_to and followed by a space and the current item's
			// URL. Without that text only the URL is shared, and when the service is inactive the
			// list's current track is described instead.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					trackName = getString(R.string.listening_to, title);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null) {
					if (trackName.length() > 0) {
						trackName += ' ';
					}
					trackName += currentTrack.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackName = describeTrack(playlist.getCurrentItem());
			}
			// Nothing usable found: the listening_to text around the app name is shared instead.
			if (trackName.length() == 0) {
				trackName = getString(R.string.listening_to,
						AppResources.getAppName(this, defaultTitleResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(intent);

			break;
		}
		case R.id.preferences: {
			Intent intent = new Intent(Podcast37883.this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, Podcast37883.this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Menu repeat choices pass no text, so setRepeatMode shows no toast; without a list the
		// choice falls through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		// Both shuffle choices are reported as unhandled and so go to the superclass.
		case R.id.shuffle_mode_on: {
			Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
			handled = false;
			break;
		}
		default:
			handled = false;
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override protected void onPause() {
		super.onPause();

		// The first fully visible row and the playback state are written on every pause, so a
		// later updateList scrolls back to this row.
		saveListState();

		retainingConfig = false;
	}

	@Override protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section, artist, album, year, stream status and description, shows its heading,
			// divider and text only when its field is non-empty; otherwise all three are hidden.
			// Title always shows, using track_has_no_title when empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description text has
							// been laid out; trackInfoScrollY is 0 for new info and the saved
							// offset after recreation.
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// With no pending item, for example when a fetch already finished, the progress dialog
			// is closed and an error toast is shown.
			final AudioItem infoItem = pendingTrackInfoItem;

			if (infoItem != null) {
				// Live streams fetch the stream status page, unless this URL failed last time, in
				// which case only the list's own title and description are shown at once.
				if (infoItem.type.isLiveStream()) {
					if (isNewBadHtml(infoItem.url)) {
						pendingTrackInfoItem = infoItem;
						Downloader.DownloadCallback shoutcastListener = new Downloader.DownloadCallback() {
							@Override public void onDownloaded(DownloadResult streamInfo) {
								showTrackInfo(infoItem, (streamInfo != null) ? streamInfo : DownloadResult.empty());
							}

							@Override public void onDownloadError(String url, int code) {
								// A page that is not a status page is not asked for again.
								if (code == Downloader.ERROR_NO_STATUS_PAGE || code == Downloader.ERROR_BAD_PAGE) {
									// Only these two error codes mark the URL; other errors leave
									// lastBadHtml unchanged, so the page is tried again next time.
									lastBadHtml = url;
								}
							}
						};
						Downloader shoutcastLoader = new Downloader(shoutcastListener);
						trackInfoTask = shoutcastLoader;
						shoutcastLoader.execute(infoItem.url);
					} else {
						showTrackInfo(infoItem, DownloadResult.empty());
					}
				} else {
					pendingTrackInfoItem = infoItem;
					// For files the listener fills the fields from the metadata, or leaves artist,
					// album and year empty when none was read. Title and description always come
					// from the list item, and the dialog switch is posted to uiHandler.
					MetadataCallback metadataListener = new MetadataCallback() {
						@Override public void onMetadataLoaded(TrackInfo info) {
							AudioItem item = infoItem;
							if (info != null) {
								trackInfoTitle = item.title;
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
							} else {
								trackInfoTitle = item.title;
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
							}
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Assets are opened inside the list's folder when one is set, so folder "pod"
					// and URL "a.mp3" open "pod/a.mp3"; a missing asset closes the progress dialog
					// with an error toast.
					if (infoItem.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						try {
							String fileName = infoItem.url;

							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + '/' + fileName;
							}
							metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Podcast37883.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Any other track is read from its URL by RemoteInfoLoader, reporting to
						// the same listener.
						RemoteInfoLoader remoteLoader = new RemoteInfoLoader(metadataListener);
						trackInfoTask = remoteLoader;
						remoteLoader.execute(infoItem.url);
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Podcast37883.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current item is visible only when the service plays this list and the list has
		// a current index; the service connection invalidates the menu so this runs again.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean isCurrentPlaylist = false;
			boolean haveCurrent = false;
			if (playlist != null && audioService != null) {
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				haveCurrent = playlist.getCurrentIndex() != -1;
			}
			item.setVisible(isCurrentPlaylist && haveCurrent);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			// An empty result array counts as a denial; on a grant the stored row is set as the
			// sound matching the request code.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared after any result, granted or not, and after an unknown code
		// has gone to the superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override protected void onRestart() {
		super.onRestart();

		// Only expandable lists reload: an EXPANDED manager status runs expansion again, a SAVED
		// status loads the file with the one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Podcast37883_PlaylistManager.getStatus(Podcast37883.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending; its presence makes onCreate force a fresh list
		// load.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the open dialog; when the dialog is closed the key is not
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onStart() {
		super.onStart();
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// The player type preference is read on every start, so a change made in the preferences
		// screen applies when returning here.
		playerType = PodcastPreferences.getPlayMode(this);

		// The audio service is bound with the START action and the playlist player type;
		// onServiceConnected finishes the setup.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent(INTENT_NAMESPACE + ".audio.action.START", null, Podcast37883.this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and then bound, so it keeps running after onStop unbinds.
		// When it is already bound, the shared cache and this activity's cache file are applied
		// again directly.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent(INTENT_NAMESPACE + ".AudioCache.action.START", null,
					Podcast37883.this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.switchCache(SHARED_CACHE_FILE);
			cacheService.loadCache(CACHE_FILE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// all four and nulls them, so every start registers a fresh set.
		if (cacheServiceReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter(CACHE_BROADCAST_DOWNLOADED);
			cacheIntentFilter.addAction(CACHE_BROADCAST_STATUS_CHANGE);
			cacheIntentFilter.addAction(CACHE_BROADCAST_ALREADY_IN_CACHE);
			cacheIntentFilter.addAction(CACHE_BROADCAST_DELETED);
			cacheIntentFilter.addAction(CACHE_BROADCAST_LOADED);
			cacheIntentFilter.addAction(CACHE_BROADCAST_CANCELLED);
			cacheIntentFilter.addAction(CACHE_BROADCAST_ERROR);
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheIntentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(AUDIO_BROADCAST_STATE_CHANGED);
			intentFilter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(AUDIO_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(ACTION_SET_RINGTONE);
			ringtoneFilter.addAction(ACTION_SET_RINGTONE_ERROR);
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
			playlistFilter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
			playlistFilter.addAction(PLAYLIST_BROADCAST_SAVED);
			playlistFilter.addAction(PLAYLIST_BROADCAST_EXPANDED);
			playlistFilter.addAction(PLAYLIST_BROADCAST_ERROR);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override protected void onStop() {
		super.onStop();

		// The list is saved unless the manager is already saving or expanding, since expansion
		// saves its own result.
		if (playlistExpandable && !Podcast37883_PlaylistManager.isSavingOrExpanding(Podcast37883.this)) {
			savePlaylist();
		}

		// Only the most recently started sync task is cancelled; an earlier one that is still
		// running keeps going.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again; audioService keeps its
		// reference until onDestroy.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter's cache store is detached before the connection is released, so the rows no
		// longer read from the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}

		// Save our cache and free the connection.
		AudioCacheService.saveCache(this, cacheService);

		// cacheService is nulled only after saveCache above has been given it.
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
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

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next setStatusText looks the title view up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no swatch colour, leaving the previous toolbar colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public void onItemClick(int position) {
		// Negative positions are ignored; otherwise the episode screen opens for that row after an
		// interstitial, with the list handed over through setLastPlaylist.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(Podcast37883.this, Podcast37883_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast37883_PlaylistManager.setLastPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries are built only for a valid row. Without the cache service only the share entry
		// can appear; every entry uses the row position as its item id for onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				boolean inThisPlaylist = (audioService == null) ? false : playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = inThisPlaylist && playlist.isCurrentIndex(position);

				// Remote downloadable tracks that are not in the cache get download, cancel,
				// stream and transport entries chosen by the cache state; all other tracks use the
				// play, pause, stop and delete branch below.
				if (track != null && track.isDownloadable() && !track.isLocalFile() && !cacheService.isInCache(track.url)) {
					if (ALLOW_DOWNLOAD) {
						CacheItem.CacheState state = cacheService.getEntry(track.url);
						// A download is offered unless the URL is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while it streams.
						boolean canDownload = state != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (cacheService.getEntry(track.url) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_THEN_PLAY, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, position, 0,
									R.string.audio_context_menu_download);
						}
					}
					if (cacheService.getEntry(track.url) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					// Streaming is offered only when the URL is not already streaming,
					// downloading, downloaded or playing.
					CacheItem.CacheState streamState = cacheService.getEntry(track.url);
					if (streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING) {
						menu.add(MENU_GROUP_STREAM, position, 0,
								R.string.audio_context_menu_stream);
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					// For the current track stop appears while playing or paused, and rewind only
					// when the player position is above 0. For any other row rewind appears when
					// cacheService.indexOf gives above 0, the same value playTrack sends as the
					// seek position.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.indexOf(track.url) > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// This branch uses the playback state stored on the list, not the service, to
					// decide between play, pause and stop.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.indexOf(track.url) > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only for tracks whose URL is in the cache.
					if (track != null && cacheService.isInCache(track.url)) {
						menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added last, after all other entries, whenever sharing is enabled.
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null,
				getApplicationContext(), Podcast37883_PlaylistManager.class);
		// A skeleton list with the id, order, repeat mode and detail class is published through
		// setLastPlaylist before the service starts, then the four resource array ids and the file
		// name go in the intent. The saved result comes back as EXPANDED, or an ERROR with
		// ERROR_EXPANDING, and both hide the progress shown here.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast37883/podcast_playlist_993467_453956_37883";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.playOrder = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev453956.app993467.Podcast37883_Episode";
		Podcast37883_PlaylistManager.setLastPlaylist(expander.build());
		expandIntent.putExtra(INTENT_NAMESPACE + ".PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37883_track_files);
		expandIntent.putExtra(INTENT_NAMESPACE + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37883_track_titles);
		expandIntent.putExtra(INTENT_NAMESPACE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37883_track_descriptions);
		expandIntent.putExtra(INTENT_NAMESPACE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37883_track_types);

		expandIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE);

		expandIntent.putExtra(INTENT_NAMESPACE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMsecs) {
		// The answer arrives as LOADED or NOT_LOADED; NOT_LOADED makes the receiver run a full
		// expansion.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, Podcast37883.this, Podcast37883_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(INTENT_NAMESPACE + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent);
	}

	private void playTrack(int trackIndex) {
		// The list index is moved even when the service is unbound, but the track itself is taken
		// from the adapter, so nothing plays before updateList has created it.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				audioService.setActive(true);
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, Podcast37883.this, audioService.getClass());
				playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				// When the cache service gives a position of 0 or more for the URL, it is sent as
				// the seek target; -1 means none.
				if (cacheService != null) {
					int seekTo = cacheService.indexOf(track.url);
					if (seekTo >= 0) {
						playIntent.putExtra(EXTRA_SEEK_TO, seekTo);
					}
				}
				startService(playIntent);

				trackTitleView = null;

				// Let the UI know to reinit itself when binding/connecting to the player service.
				if (!audioServiceBound) {
					// While unbound, the play intent is also used to bind, so onServiceConnected
					// runs its setup and autoplay once the service is up.
					audioServiceBindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void requestStoragePermissionAndSet(int requestCode, int position) {
		// The pair is stored first because the rationale dialog and onRequestPermissionsResult
		// read it later.
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		// Already granted: the sound is set at once and the pair cleared. Otherwise the rationale
		// dialog or a direct request follows, and the answer comes through
		// onRequestPermissionsResult with the same request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast37883.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, request the permission again.
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg,
						new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Podcast37883.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Podcast37883.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setItemAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1, no fully visible row, is stored as 0 so updateList always has a valid place to
			// scroll to.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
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
					// commit writes synchronously, so the values are in place before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	private void setItemAsSound(int position, int ringtoneType) {
		// Needs external storage in the mounted state; otherwise a toast names the sound type and
		// nothing is started.
		boolean canSet = "mounted".equals(Environment.getExternalStorageState());
		if (canSet) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					// Live streams cannot be used as a sound and get a toast naming the requested
					// type.
					if (item.type.isLiveStream()) {
						Toast.makeText(Podcast37883.this,
								getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Without a telephony service the device is treated as having a phone.
						boolean hasPhone = true;
						TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if (telephony != null) {
							hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						}
						// Only ringtones need a phone; notification and alarm sounds are allowed
						// on any device. The work is done by SetRingtoneService with the item, the
						// list folder and the type.
						if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent ringIntent = new Intent(Podcast37883.this, SetRingtoneService.class);
							ringIntent.putExtra(INTENT_NAMESPACE + ".SetRingtoneService.AUDIO_ITEM", item);
							ringIntent.putExtra(INTENT_NAMESPACE + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringIntent.putExtra(INTENT_NAMESPACE + ".SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringIntent);
						} else {
							Toast.makeText(Podcast37883.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Podcast37883.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast37883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Podcast37883.this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int ringtoneType) {
		int typeNameId;
		// Only the three RingtoneManager types this class passes are mapped; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameId);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		// The mode goes to the service, the list and the REPEAT_MODE preference; a toast appears
		// only when text is non-empty.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", repeatMode.name());
				prefsEd.commit();
			}
		}

		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Podcast37883.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Podcast37883.this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showRefreshProgress() {
		boolean prepareFailed = true;
		// If the menu item does not exist yet, refreshProgressActive stays true so
		// onCreateOptionsMenu shows the progress later; once the view is shown the flag is false,
		// so it means pending rather than showing.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			prepareFailed = false;
		}
		refreshProgressActive = prepareFailed;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is connected, a list exists and the service's list counts as
		// the same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is made on the first call with the current cache service, which may be null;
		// later calls swap in the new list and attach the store once it is bound.
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast37883));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
				if (cacheService != null) {
					((PlaylistAdapter) adapter).setCacheStore(cacheService);
				}
			}
		}

		// Scrolls back to the row stored by saveListState, or to the top when none was stored.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An explicit track wins over autoPlayPending. Either plays only when the service is
			// preparing, or paused on another list. The explicit track is consumed either way;
			// with neither pending the method returns early.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private boolean canWriteSettings() {
		// Write-settings permission is a runtime check only from API 23; earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// The OK button opens the system write-settings screen for the package and the answer
		// comes back to onActivityResult; cancel or back clears the pending pair.
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg,
				new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + INTENT_NAMESPACE));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void savePlaylist() {
		// The manager saves the list published through setLastPlaylist, which is set before
		// startService, so the intent carries only the file name.
		Intent saveIntent = new Intent(ACTION_SAVE_PLAYLIST, null, Podcast37883.this, Podcast37883_PlaylistManager.class);
		saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE);

		Podcast37883_PlaylistManager.setLastPlaylist(playlist);

		startService(saveIntent);
	}

	private void hideRefreshProgress() {
		// Clears the pending flag too, so a later onCreateOptionsMenu does not bring the progress
		// back.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressActive = false;
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult streamInfo) {
		// The task and pending item are cleared before the post, so a recreation in between does
		// not restart the fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable()
			{
				@Override public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");
					// With a status result the stream title follows the list title after two line
					// breaks, giving "Show", a blank line, then "Song". The status text lists
					// online or offline, then the listener, peak, max and bitrate lines.
					if (streamInfo != null && streamInfo != DownloadResult.empty()) {
						if (streamInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status;
						if (streamInfo.online != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						status += lineSeparator +
								getString(R.string.metadata_current_listeners,
										streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
						trackInfoShoutcast = status;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams have no file metadata, so artist, album and year are always cleared;
					// the description comes from the list item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	private boolean isNewBadHtml(String url) {
		// True for a non-null URL that differs from the last failed one, so with lastBadHtml still
		// null any non-null URL counts as new.
		return url != null && !url.equals(lastBadHtml);
	}

	private void setStatusText(String text) {
		statusText = text;
		// The view lookup is cached; onStop and playTrack clear the cache so the view is looked up
		// again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private Playlist.PlayOrder getPlayMode() {
		// Yields SEQUENTIAL in every call, and that value is the order given to built and loaded
		// lists and to shuffle toggles without a list.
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
	 * This returns false when the cache service is null or the name is null or empty.
	 */
	private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
		// Otherwise the answer is whether a file exists at the path cacheService.getFilePath gives
		// for the name.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void startCacheSync() {
		// Each call replaces the field with a new task, so only the latest one can be cancelled by
		// onStop.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track when it plays the same list.
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Does nothing without a connected service or a list; when the service has no list at all
		// it simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds the activity's current list object, no index
				// matching is done; only the playback state is copied.
				if (!audioPlaylist.isSameObject(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is used while the new list has the item the
					// service is playing at that index. Otherwise the new list is searched by
					// item, then by URL.
					int currentIndex = audioPlaylist.getCurrentIndex();
					// For example, service index 3 whose item is the same track as new item 3
					// keeps 3; otherwise the new list is searched, and a result of -1 leaves its
					// index unchanged.
					if (currentIndex == -1
							|| !AudioItem.isSameTrack(newPlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOfItem(currentTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentTrack.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, which the context menu reads
				// from playlist.playbackState.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

	/**
	 * Background pass over every list item that reconciles its cache entry with the files on disk
	 * and, when the service is connected, with the player state. It returns whether any entry
	 * changed, and onPostExecute redraws the rows only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override protected Boolean doInBackground(Void... params) {
			boolean haveChange = false;
			// The fields are read once, since onStop may clear them on the UI thread.
			Playlist playlist = Podcast37883.this.playlist;
			// The three fields are copied once, so the pass works on one consistent set even if
			// onStop clears them on the UI thread meanwhile.
			AudioService audioService = Podcast37883.this.audioService;
			AudioCacheService cacheService = Podcast37883.this.cacheService;
			if (playlist != null && cacheService != null) {
				// When external storage is unavailable no file counts as present, so every cached
				// entry in the list is marked not cached.
				boolean fileBasedStorage = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isPlayingUs = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another list is playing, the empty item stands in as the current track
					// for the isSameAs test.
					AudioItem currentTrack =
							isPlayingUs ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String tag = item.url;
							boolean isCurrentItem = item.isSameAs(currentTrack);
							// A cached entry whose file is missing becomes uncached; a DOWNLOADED
							// entry not marked cached becomes cached if its file exists and is
							// reset to NONE if not.
							if (cacheService.isTracked(tag)) {
								CacheItem entry = cacheService.getCacheItem(tag);
								if (entry.cached) {
									boolean fileExists = fileBasedStorage && cachedFileExists(cacheService, entry.fileName);
									if (!fileExists) {
										cacheService.setCached(tag, false);
										haveChange = true;
									}
								} else {
									if (entry.status == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = fileBasedStorage && cachedFileExists(cacheService, entry.fileName);
										if (fileExists) {
											cacheService.setCached(tag, true);
										} else {
											cacheService.setStatus(tag, CacheItem.CacheState.NONE);
										}
										haveChange = true;
									}
								}
								CacheItem.CacheState currentState = entry.status;
								// Queued downloads are restarted only while downloads are allowed. Live
								// streams and non-downloadable items stay queued.
								if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
									// A queued live stream or non-downloadable item stays queued
									// and is not downloaded.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.url, false);
									}
								} else {
									// An entry left as PLAYING or STREAMING for any track other
									// than the current one of this list is set to STOPPED.
									if (currentState == CacheItem.CacheState.PLAYING
											|| currentState == CacheItem.CacheState.STREAMING) {
										if (!isPlayingUs || !isCurrentItem) {
											cacheService.setStatus(tag, CacheItem.CacheState.STOPPED);
											haveChange = true;
										}
									}
								}
							}
							// The current track's status follows the player, STREAMING or PLAYING
							// while it plays and PAUSED while paused, even when the cache did not
							// track the URL before.
							if (isPlayingUs && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(tag, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(tag, CacheItem.CacheState.PLAYING);
									}
									haveChange = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(tag, CacheItem.CacheState.PAUSED);
									haveChange = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file reconciliation runs, and play states are
					// left as they are.
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String tag = item.url;
							if (cacheService.isTracked(tag)) {
								CacheItem entry = cacheService.getCacheItem(tag);
								if (entry.cached) {
									boolean fileExists = fileBasedStorage && cachedFileExists(cacheService, entry.fileName);
									if (!fileExists) {
										cacheService.setCached(tag, false);
										haveChange = true;
									}
								} else {
									if (entry.status == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = fileBasedStorage && cachedFileExists(cacheService, entry.fileName);
										if (fileExists) {
											cacheService.setCached(tag, true);
										} else {
											cacheService.setStatus(tag, CacheItem.CacheState.NONE);
										}
										haveChange = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(haveChange);
		}

		@Override protected void onCancelled() {
		}

		@Override protected void onPostExecute(Boolean haveChange) {
			// A cancelled pass never redraws, even if it made changes before it was stopped.
			boolean cancelled = isCancelled();
			if (!cancelled && haveChange) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts while the activity is started: a status change redraws the rows, a
	 * deletion of a URL in this list shows a toast, a LOADED broadcast for either cache file
	 * starts a sync and redraws, and an error shows its message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (CACHE_BROADCAST_STATUS_CHANGE.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (CACHE_BROADCAST_DOWNLOADED.equals(action)
					|| CACHE_BROADCAST_ALREADY_IN_CACHE.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if (CACHE_BROADCAST_DELETED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(fromUri);
						if (trackIndex != -1) {
							Toast.makeText(Podcast37883.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if (CACHE_BROADCAST_LOADED.equals(action)) {
				String filename = intent.getStringExtra(INTENT_NAMESPACE + ".extra.FILENAME");
				if (filename != null) {
					// Only this activity's cache file and the shared file start a sync; a LOADED
					// broadcast for any other file is ignored.
					if (filename.equals(SHARED_CACHE_FILE)
						|| filename.equals(CACHE_FILE)) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (CACHE_BROADCAST_CANCELLED.equals(action)) {
			} else if (CACHE_BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast37883.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles player broadcasts while the activity is started: a state change redraws the rows, a
	 * position change moves the seek bar and time text, and an error becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this list, which also makes
			// audioService non-null in the branches below.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if (AUDIO_BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(INTENT_NAMESPACE + ".extra.STATE");
				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action)) {
				// The seek bar's maximum is taken from the service duration on every update and
				// its progress from the SEEK_POSITION extra, 0 when missing.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(INTENT_NAMESPACE + ".extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
			} else if (AUDIO_BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (AUDIO_BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			// Each run shows the service position and, while the service is playing, schedules
			// itself again 1000 ms later on the seek bar; a position of -1 shows "0:00".
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
				}
			} else {
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override public void run() {
			// Each run flips the time view between visible and invisible; nothing happens before
			// the time view has been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The service comes from the binder's serviceReference; if that yields null, only the
			// bound flag and the menu are updated.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist savedPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, receives this list; a service already
				// playing the same list is kept, and the activity adopts the service's instance so
				// rows show its state and index.
				if (savedPlaylist == null || savedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);

				} else if (playlist.isSamePlaylist(savedPlaylist)) {
					playlist = savedPlaylist;
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(savedPlaylist);
					}
				}
				// Once both list and service are known, the cache sync runs and any pending
				// autoplay is played, an explicit track first and otherwise track 0.
				startCacheSync();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Redraws the options menu so the go-to-current entry reflects the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override public void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; audioService still points at the old instance.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The service switches to the shared cache before loading this activity's file, and
			// its LOADED broadcast starts another sync later.
			cacheService.switchCache(SHARED_CACHE_FILE);
			cacheService.loadCache(CACHE_FILE);

			// When the service plays this list it is marked active again.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(cacheService);
			}
			startCacheSync();
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag and the adapter's store are cleared; cacheService keeps its
			// reference until onStop.
			cacheBound = false;
			dataSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}
	};

	/**
	 * Handles playlist manager broadcasts: a loaded or expanded list replaces the current one, a
	 * missing saved list triggers an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (PLAYLIST_BROADCAST_LOADED.equals(action)) {
				// Computed before the swap, against the old list; true also when the service has
				// no list yet.
				boolean isPlayingUs = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlayMode();
				// The manager's result is read from its last-playlist slot and gets repeat OFF and
				// the default order. After attaching, a loaded list is saved again, while an
				// expanded one is not, since the expansion already asked for the save.
				Playlist loadedPlaylist = Podcast37883_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					attachPlaylistToService(playlist);
					updateList();
					savePlaylist();
					if (isPlayingUs) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
					supportInvalidateOptionsMenu();
				}
			} else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action)) {
				// No usable saved list, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if (PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
				boolean isPlayingUs = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlayMode();
				Playlist loadedPlaylist = Podcast37883_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					attachPlaylistToService(playlist);
					updateList();
					if (isPlayingUs) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden even when the manager returned no list.
				hideRefreshProgress();
			} else if (PLAYLIST_BROADCAST_SAVED.equals(action)) {
			} else if (PLAYLIST_BROADCAST_ERROR.equals(action)) {
				String statusText = intent.getStringExtra(INTENT_NAMESPACE + ".PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for any text that is not a
					// PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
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

	/**
	 * Registered for both SetRingtoneService broadcasts while the activity is started; neither
	 * branch changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_SET_RINGTONE.equals(action)) {
			} else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
			}
		}
	}
}
