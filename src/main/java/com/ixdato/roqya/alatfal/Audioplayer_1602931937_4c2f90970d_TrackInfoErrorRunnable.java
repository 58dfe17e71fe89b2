/*
 * When track info cannot be fetched, closes the activity's dialog 3 and shows a long toast
 * instead.
 */
package com.ixdato.roqya.alatfal;

import android.widget.Toast;

final class Audioplayer_1602931937_4c2f90970d_TrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity owner;

    Audioplayer_1602931937_4c2f90970d_TrackInfoErrorRunnable(AudioPlayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
