package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931936_f9268ac376$16 implements ItemResolver.ItemResolveListener {
    final AudioPlayerActivity outer;
    final AudioItem val$item;

    Audioplayer_1602931936_f9268ac376$16(final AudioPlayerActivity this$0, final AudioItem val$item) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResolved(final PlaylistResult playlistResult) {
        // This passes the captured item along with the result to the outer activity.
        AudioPlayerActivity.playResolved(this.outer, this.val$item, playlistResult);
    }

    @Override
    public final void onError(final String message, final int n) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (n == -3 || n == -1) {
            this.outer.lastErrorMessage = message;
        }
    }
}
