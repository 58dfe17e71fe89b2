/*
 * Fills the activity's track fields from the item alone, taking only its title and source and
 * leaving artist, album, genre and comment empty. It ends the info request, removes dialog 3 and
 * the track info dialog, builds the text, and then shows dialog 2.
 */
package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931936_f9268ac376_ShowTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity outer;
    final AudioItem item;

    Audioplayer_1602931936_f9268ac376_ShowTrackInfoRunnable(final AudioPlayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioPlayerActivity.endInfoRequest(this.outer);
        AudioPlayerActivity.removeTrackInfoDialog(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackSource = this.item.source;
        AudioPlayerActivity.composeTrackInfoText(this.outer);
        // Set before showDialog(2), which comes last.
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
