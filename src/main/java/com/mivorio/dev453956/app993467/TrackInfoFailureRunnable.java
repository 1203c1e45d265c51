/*
 * Closes the getting-track-info dialog of the given Podcast37887 activity and shows a long toast
 * saying the track info could not be fetched.
 */
package com.mivorio.dev453956.app993467;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Podcast37887 podcast;

    TrackInfoFailureRunnable(Podcast37887 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast37887.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
