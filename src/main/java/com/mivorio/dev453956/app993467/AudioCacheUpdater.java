/*
 * Marks one key in a cache map file as downloaded. It loads the map from the named file, or starts
 * empty if the file is absent. It then sets the key's path, cached flag and DOWNLOADED status and
 * saves the map back. The load and the save each get their own cancel flag, published in
 * cancellable, so a CANCEL handled on the main thread in onStartCommand stops whichever phase is
 * running. Each outcome is broadcast locally as SAVED, CANCELLED or ERROR with the request's
 * extras, and the foreground state ends after every handled intent.
 */
package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private boolean foreground;
    /**
     * Holds the flag of the load or save in progress, so onStartCommand can cancel it from the
     * main thread.
     */
    private Cancellable cancellable;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which request was cancelled.
     */
    private void sendCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev453956.app993467.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendError(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev453956.app993467.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every break handling skips the trailing sendError but still reaches the foreground
        // teardown after the block.
        handling:
        if (intent != null) {
            String action = intent.getAction();
            // The action and three non-empty extras are all required. For example, an empty PATH
            // skips everything down to sendError, giving ERROR.
            if ("com.mivorio.dev453956.app993467.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String targetFilename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.AUDIO_CACHE_FILENAME");
                if (targetFilename != null && targetFilename.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // Each request loads a fresh map from the file rather than using the
                            // map AudioCacheService holds.
                            AudioCacheMap cache = new AudioCacheMap();
                            Cancellable loadCancellable = new CancelFlag();
                            cancellable = loadCancellable;
                            try {
                                cache.load(this, targetFilename, loadCancellable);
                                // If the load was cancelled, nothing is changed or written, and
                                // only CANCELLED is sent.
                                if (loadCancellable.isCancelled()) {
                                    sendCancelled(intent);
                                    cancellable = null;
                                    break handling;
                                }
                                cancellable = null;
                            } catch (FileNotFoundException e) {
                                // no cache map. don't worry. make a new one
                            } catch (IOException e) {
                                // Read failures other than a missing file end the request with
                                // ERROR and no write.
                                e.printStackTrace();
                                sendError(intent);
                                cancellable = null;
                                break handling;
                            }

                            // Applied either to the loaded entries or to an empty map when the
                            // file did not exist.
                            cache.setPath(key, path);
                            cache.setCached(key, true);
                            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (targetFilename != null && targetFilename.length() > 0) {
                                // The save gets a separate flag, so a cancel during the load
                                // cannot leak into it.
                                Cancellable saveCancellable = new CancelFlag();
                                cancellable = saveCancellable;
                                try {
                                    cache.save(this, targetFilename, saveCancellable);
                                    if (saveCancellable.isCancelled()) {
                                        sendCancelled(intent);
                                        break handling;
                                    }
                                    cancellable = null;

                                    Intent saveIntent = new Intent();
                                    saveIntent.setAction("com.mivorio.dev453956.app993467.AudioCacheUpdater.broadcast.SAVED");
                                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        saveIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(saveIntent);
                                    // Skips the sendError below.
                                    break handling;
                                } catch (IOException e) {
                                    // A failed save falls out of the nested ifs to sendError.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                sendError(intent);
            } else if ("com.mivorio.dev453956.app993467.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }
        // No count of queued intents is kept here; foreground is dropped after each one.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // On API 26 and later, each accepted intent calls startForeground with the same
            // notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            if (action != null) {
                // Cancels the running phase at once, since queued intents wait behind it. The
                // intent still goes to super below; the CANCEL branch in onHandleIntent takes no
                // action.
                if (action.equals("com.mivorio.dev453956.app993467.AudioCacheUpdater.action.CANCEL")) {
                    if (cancellable != null) {
                        cancellable.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }

        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
