/*
 * Passes item-resolution results for one AudioItem back to its AudioPlayerActivity: a success goes
 * to playResolved with the item, and an error is only recorded.
 */
package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931937_4c2f90970d_ItemResolveHandler implements ItemResolver.ItemResolveListener {
    final AudioPlayerActivity owner;
    final AudioItem item;

    Audioplayer_1602931937_4c2f90970d_ItemResolveHandler(AudioPlayerActivity owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these two error codes store their message in lastErrorMessage; any other error is
        // dropped.
        if (errorCode == ItemResolver.ERROR_NOTHING_PLAYABLE || errorCode == ItemResolver.ERROR_UNREADABLE) {
            this.owner.lastErrorMessage = message;
        }
    }

    @Override
    public final void onResolved(PlaylistResult result) {
        AudioPlayerActivity.playResolved(this.owner, this.item, result);
    }
}
