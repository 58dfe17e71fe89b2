/*
 * Listens for an item's resolution and hands a resolved playlist, with the activity and item, to
 * AudioPlayerActivity.playResolved. Errors only record their message in the activity, and only for
 * the two codes checked.
 */
package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931936_f9268ac376_ItemResolveHandler implements ItemResolver.ItemResolveListener {
    final AudioPlayerActivity outer;
    final AudioItem item;

    Audioplayer_1602931936_f9268ac376_ItemResolveHandler(final AudioPlayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(final PlaylistResult playlistResult) {
        AudioPlayerActivity.playResolved(this.outer, this.item, playlistResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Other error codes leave lastErrorMessage unchanged.
        if (code == ItemResolver.ERROR_NOTHING_PLAYABLE || code == ItemResolver.ERROR_UNREADABLE) {
            this.outer.lastErrorMessage = message;
        }
    }
}
