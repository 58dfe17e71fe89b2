package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931936_f9268ac376$17 implements InfoListener {
    final Audioplayer_1602931936_f9268ac376 outer;
    final AudioItem val$item;

    Audioplayer_1602931936_f9268ac376$17(final Audioplayer_1602931936_f9268ac376 this$0, final AudioItem val$item) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // This closes dialog 3 before dialog 2 is shown with the details.
        this.outer.removeDialog(3);
        Audioplayer_1602931936_f9268ac376.access$5300(this.outer);
        this.outer.infoTitle = this.val$item.title;
        // A null result blanks artist, album and genre, so values from an earlier track do not
        // remain.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        // Title and description always come from the item, not from the track info.
        this.outer.infoDescription = this.val$item.description;
        Audioplayer_1602931936_f9268ac376.access$5100(this.outer);
        // This is set before showDialog so the dialog is built in the info state.
        this.outer.showingTrackInfo = true;
        Audioplayer_1602931936_f9268ac376.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
