package com.ixdato.roqya.alatfal;

import android.widget.Toast;

/**
 * Runnable used to display a toast message when the track info could not be obtained.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(AudioPlayerActivity audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioPlayerActivity owner;
}
