package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931936_f9268ac376$18 implements Runnable {
    final Audioplayer_1602931936_f9268ac376 outer;
    final AudioItem val$item;

    Audioplayer_1602931936_f9268ac376$18(final Audioplayer_1602931936_f9268ac376 this$0, final AudioItem val$item) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // This is the fallback without track info. It closes dialog 3 and shows dialog 2.
        this.outer.removeDialog(3);
        Audioplayer_1602931936_f9268ac376.access$5300(this.outer);
        Audioplayer_1602931936_f9268ac376.access$5500(this.outer);
        this.outer.infoTitle = this.val$item.title;
        // These fields are blanked so details from the previously shown track are not reused.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.val$item.description;
        Audioplayer_1602931936_f9268ac376.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
