/*
 * Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) when track info cannot be
 * fetched.
 */
package com.mivorio.dev453956.app993467;

import android.widget.Toast;

final class Podcast37888_TrackInfoFailure implements Runnable {
    final Podcast37888 outer;

    Podcast37888_TrackInfoFailure(Podcast37888 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
