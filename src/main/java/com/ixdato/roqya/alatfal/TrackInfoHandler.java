/*
 * Fills the player activity's track fields from a track info result and shows dialog 2. The title
 * and source come from the item, artist, album and genre come from the result, and the comment is
 * always empty.
 */
package com.ixdato.roqya.alatfal;

/**
 * A TrackInfo listener that fills in the track info and shows the track info dialog.
 */
final class TrackInfoHandler
    implements InfoListener
{
    final AudioPlayerActivity owner;
    final AudioItem item;
    
    TrackInfoHandler(AudioPlayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        AudioPlayerActivity.endInfoRequest(owner);
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre set to empty strings
        // rather than left from an earlier track.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackSource = item.source;
        AudioPlayerActivity.composeTrackInfoText(owner);
        owner.trackInfoReady = true;
        // The old track info dialog is removed only after the text is composed and the ready flag
        // is set.
        AudioPlayerActivity.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
