package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931936_f9268ac376$16 implements ItemResolver.ItemResolveListener {
    final Audioplayer_1602931936_f9268ac376 outer;
    final AudioItem val$item;

    Audioplayer_1602931936_f9268ac376$16(final Audioplayer_1602931936_f9268ac376 this$0, final AudioItem val$item) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResolved(final PlaylistResult playlistResult) {
        // This passes the captured item along with the result to the outer activity.
        Audioplayer_1602931936_f9268ac376.access$3300(this.outer, this.val$item, playlistResult);
    }

    @Override
    public final void onStatus(final String message, final int n) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (n == -3 || n == -1) {
            this.outer.statusMessage = message;
        }
    }
}
