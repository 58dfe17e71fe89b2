/*
 * Takes a TrackInfo result for the item and copies its artist, album and genre into the activity,
 * or empty strings when the result is null. It then builds the text, removes the track info dialog
 * and shows dialog 2, after dialog 3 is gone.
 */
package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931936_f9268ac376_TrackInfoHandler implements InfoListener {
    final AudioPlayerActivity outer;
    final AudioItem item;

    Audioplayer_1602931936_f9268ac376_TrackInfoHandler(final AudioPlayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        AudioPlayerActivity.endInfoRequest(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null result still leads to dialog 2 with blank fields rather than to no display.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        // Title and source always come from the item, not from the track info.
        this.outer.trackSource = this.item.source;
        AudioPlayerActivity.composeTrackInfoText(this.outer);
        this.outer.trackInfoReady = true;
        // Removed after the text is built here, whereas ShowTrackInfoRunnable removes it before
        // setting any fields.
        AudioPlayerActivity.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
