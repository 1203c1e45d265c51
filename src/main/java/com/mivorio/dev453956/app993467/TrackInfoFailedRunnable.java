/*
 * Runnable for a failed track-info request: it closes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string, using outer as the context.
 */
package com.mivorio.dev453956.app993467;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Podcast37889 outer;

    TrackInfoFailedRunnable(final Podcast37889 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
