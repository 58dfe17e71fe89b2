/*
 * Fills the activity's track-info fields from the AudioItem alone, without fetched metadata, then
 * shows the info dialog. Artist, album, genre and comment are blanked so values from an earlier
 * track do not carry over.
 */
package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931937_4c2f90970d_ShowTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity owner;
    final AudioItem item;

    Audioplayer_1602931937_4c2f90970d_ShowTrackInfoRunnable(AudioPlayerActivity owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioPlayerActivity.endInfoRequest(this.owner);
        AudioPlayerActivity.removeTrackInfoDialog(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackSource = this.item.source;
        AudioPlayerActivity.composeTrackInfoText(this.owner);
        // The ready flag is set after the text is composed and before showDialog(2) asks for it.
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
