/*
 * Runs queued file downloads one at a time on an IntentService worker thread. It reports each
 * download's start, progress, completion, cancellation or failure as local broadcasts that carry
 * the request's own extras. onStartCommand runs on the main thread before an intent is queued, so
 * a cancel takes effect at once by setting the volatile flags that the worker and the current
 * DownloadTask read. The worker parses the request, resolves the destination and holds a Wi-Fi
 * lock while DownloadUtils writes the response; the DownloadTask listener turns byte counts into
 * progress broadcasts.
 */
package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev453956.app993467.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app993467.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev453956.app993467.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev453956.app993467.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev453956.app993467.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev453956.app993467.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev453956.app993467.extra.OVERWRITE";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev453956.app993467.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev453956.app993467.extra.PROGRESS_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app993467.extra.ERROR_MESSAGE";
    public static final String BROADCAST_PREFIX = "com.mivorio.dev453956.app993467.FileDownloader.broadcast.";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * The listener for the running transfer. It is replaced at the start of each transfer and left
     * set afterwards, and it is written on the worker but read on the main thread by cancel
     * handling and onDestroy.
     */
    volatile DownloadTask activeTask;
    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a matching cancel or by onDestroy, and reset by the worker at the
     * start of each request. It is checked after the download returns to choose CANCELLED over
     * DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * The current request's URI and timestamp, which onStartCommand compares against incoming
     * cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is off and it already exists.
     * It returns null for a null argument or an IOException. A directory path gets a file name
     * guessed from the URI, and if none is found an IllegalArgumentException escapes to the
     * caller.
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (uri == null) {
            return null;
        }
        if (path == null) {
            return null;
        }
        File destination = new File(path);
        File file;
        if (destination.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName != null) {
                file = new File(destination, fileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        } else {
            file = destination;
        }
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // The lock is not reference counted, so the single release in the finally block
                // frees it on every path. An UnsupportedOperationException from acquire is only
                // logged, and the download goes on without the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPath = file.getAbsolutePath();
            broadcastDownloading(uri, toPath, originalIntent);
            // The task gets its own copy of the request intent for its progress broadcasts.
            this.activeTask = new DownloadTask(uri, new Intent(originalIntent));
            DownloadTask task = this.activeTask;
            if (uri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type is raised as FileNotFoundException, an IOException, so
                // it ends in the catch below with an ERROR broadcast and a null result.
                if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.writeToFile(connection, file, task);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), originalIntent);
            return null;
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return file;
    }

    /**
     * Each broadcast copies every extra of the request and then sets its own extras over them, so
     * a receiver can match the event to its request.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(i);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PROGRESS);
        i.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        this.broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast method needs it, and the worker handles intents only
        // after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer as cancelled, so its listener stops broadcasting progress and
        // onProgress returns true.
        this.cancelled = true;
        if (this.activeTask != null) {
            this.activeTask.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled when it arrived; it is queued only so that the service stops after
        // the downloads queued before it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Cleared before fromUri changes, so a cancel accepted for this download is not lost.
        this.cancelled = false;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, and a 0 on either side lets a cancel for the same URI
        // through regardless of age.
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is on unless the request turns it off.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // After a cancel, CANCELLED is sent whatever downloadFile returned, and DOWNLOADED is
        // skipped. A null result without a cancel sends nothing more here, because an IOException
        // already sent ERROR.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(this.fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                boolean isValid = true;
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel older than the current download is ignored. With a current timestamp of
                // 1000, a cancel stamped 900 is rejected, while 1000 or 1200 is accepted.
                if (!(timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp)) {
                    isValid = false;
                }
                // A null URI cancels whatever is running. Otherwise the URI must be non-empty and
                // equal the current one, so an empty string cancels nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isValid)) {
                    this.cancelled = true;
                    if (this.activeTask != null) {
                        this.activeTask.cancelled = true;
                    }
                }
                // The worker reports CANCELLED once the running download returns, and then goes on
                // with the downloads queued behind it.
            }
        }
        // Every intent, cancels included, is still handed on to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadTask implements DownloadUtils.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        DownloadTask(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total size, but at least 2097152 bytes. A total of 100,000,000
            // gives 5,000,000, while 10,000,000 gives 500,000 and so falls back to 2097152. Before
            // setTotalBytes the total is 0, and the floor applies.
            return Math.max((int) (((double) this.totalBytes) * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only while not cancelled, and the flag is returned so the
            // caller learns of a cancel at the next progress step.
            if (!this.cancelled) {
                FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
