/*
 * Receives fetched TrackInfo for an AudioItem and copies it into the activity's fields, then
 * builds the text and shows the info dialog. The title and source always come from the item and
 * the rest from the TrackInfo.
 */
package com.ixdato.roqya.alatfal;

final class Audioplayer_1602931937_4c2f90970d_TrackInfoHandler implements InfoListener {
    final AudioPlayerActivity owner;
    final AudioItem item;

    Audioplayer_1602931937_4c2f90970d_TrackInfoHandler(AudioPlayerActivity owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        AudioPlayerActivity.endInfoRequest(this.owner);
        this.owner.trackTitle = this.item.title;
        // A null TrackInfo blanks the fetched fields instead of failing, so the dialog still opens
        // with only title and source.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackSource = this.item.source;
        AudioPlayerActivity.composeTrackInfoText(this.owner);
        this.owner.trackInfoReady = true;
        // Here the old info dialog is removed after the text is composed, while
        // ShowTrackInfoRunnable removes it first; in both it happens before showDialog(2).
        AudioPlayerActivity.removeTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
