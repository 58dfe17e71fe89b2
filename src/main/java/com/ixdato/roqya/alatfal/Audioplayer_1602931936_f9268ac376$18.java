package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931936_f9268ac376$18 implements Runnable {
    final AudioPlayerActivity outer;
    final AudioItem val$item;

    Audioplayer_1602931936_f9268ac376$18(final AudioPlayerActivity this$0, final AudioItem val$item) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // This is the fallback without track info. It closes dialog 3 and shows dialog 2.
        this.outer.removeDialog(3);
        AudioPlayerActivity.endInfoRequest(this.outer);
        AudioPlayerActivity.removeTrackInfoDialog(this.outer);
        this.outer.trackTitle = this.val$item.title;
        // These fields are blanked so details from the previously shown track are not reused.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackSource = this.val$item.source;
        AudioPlayerActivity.composeTrackInfoText(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
