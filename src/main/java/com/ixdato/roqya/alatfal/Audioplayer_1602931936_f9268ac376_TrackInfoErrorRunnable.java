/*
 * Uses the activity it holds both to remove dialog 3 and as the context for its toast.
 */
package com.ixdato.roqya.alatfal;

import android.widget.Toast;

final class Audioplayer_1602931936_f9268ac376_TrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity outer;

    Audioplayer_1602931936_f9268ac376_TrackInfoErrorRunnable(final AudioPlayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // This closes dialog 3 and shows a long toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
