/*
 * Writes an in-memory audio cache map to a file on a background thread and reports the result.
 * onStartCommand runs on the main thread: it counts each request, puts the service in the
 * foreground on Android O and later, and handles CANCEL at once. onHandleIntent runs on the
 * IntentService worker thread, one queued request at a time. It looks up the AudioCacheMap that
 * AudioCacheService holds for the named file and saves it with a cancel flag. Each outcome goes
 * out as a local SAVED, CANCELLED or ERROR broadcast that carries the request's extras.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses the same channel id and notification id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True while startForeground is in effect, so teardown calls stopForeground only once.
     */
    private boolean foreground;
    /**
     * Counts intents accepted by onStartCommand and not yet finished by onHandleIntent; it is
     * changed only while holding the lock on this.
     */
    private int pendingIntents;
    /**
     * Holds the cancel flag of the save in progress; the worker thread writes it and the main
     * thread cancels through it.
     */
    private Cancellable cancellable;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance with lights, vibration and
        // badge off keeps the save notification quiet.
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
        // Stops a save that is still running on the worker thread once the service is being
        // destroyed.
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
        String targetFilename = intent.getStringExtra("com.mivorio.dev453956.app993467.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(targetFilename);
        // Starts as true and is cleared only after save returns without an IOException. A missing
        // map or an empty filename therefore ends in ERROR; for example, filename "" skips the
        // block and goes straight to the error broadcast.
        boolean error = true;
        if (cache != null && targetFilename != null && targetFilename.length() > 0) {
            // A new flag for each request means a cancel aimed at an earlier save cannot mark this
            // one.
            cancellable = new CancelFlag();
            try {
                cache.save(this, targetFilename, cancellable);
                error = false;
                // A cancelled save is not an error; only the flag, checked after save returns,
                // decides between CANCELLED and SAVED.
                if (cancellable.isCancelled()) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction("com.mivorio.dev453956.app993467.AudioCacheSaver.broadcast.CANCELLED");
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The original extras, such as the filename, let receivers match the
                        // broadcast to their request.
                        cancelledIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(cancelledIntent);
                } else {
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.mivorio.dev453956.app993467.AudioCacheSaver.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        saveIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(saveIntent);
                }
            } catch (IOException e) {
                // error stays true, so the ERROR broadcast below follows.
                e.printStackTrace();
            }
        }

        if (error) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.mivorio.dev453956.app993467.AudioCacheSaver.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                errorIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(errorIntent);
        }
        // Foreground ends once no queued intent is left; the next intent's onStartCommand starts it again.
        synchronized (this) {
            // Example: with two requests queued the count is 2. After the first finishes it is 1,
            // so the notification stays; after the second it is 0 and the foreground ends.
            pendingIntents--;
            if (pendingIntents == 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Null intents are not counted and never reach the foreground code.
        if (intent != null) {
            synchronized (this) {
                pendingIntents++;
                // Each accepted intent calls startForeground again with the same id, which
                // replaces the existing notification rather than adding one.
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
            }
            String action = intent.getAction();
            if (action != null) {
                // CANCEL acts here on the main thread because a queued intent would wait until the
                // current save finished. It returns without calling super, so it is never queued;
                // the decrement balances the increment above.
                if (action.equals("com.mivorio.dev453956.app993467.AudioCacheSaver.action.CANCEL")) {
                    if (cancellable != null) {
                        cancellable.cancel();
                    }
                    synchronized (this) {
                        pendingIntents--;
                        stopForeground(true);
                        foreground = false;
                    }
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
        }

        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
