package com.mivorio.dev453956.app993467;

import android.widget.Toast;

/**
 * Closes the pending dialog and shows a failure message instead of track info.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Podcast37887 podcast;

    TrackInfoFailureRunnable(Podcast37887 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
