/*
 * Shows track info for an item from its own title and source alone: it removes dialog 3, ends the
 * info request, blanks the artist, album, genre and comment fields, composes the text and shows
 * dialog 2.
 */
package com.ixdato.roqya.alatfal;

final class ShowTrackInfoRunnable
    implements Runnable
{
    final AudioPlayerActivity owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(AudioPlayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioPlayerActivity.endInfoRequest(owner);
        AudioPlayerActivity.removeTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackSource = item.source;
        AudioPlayerActivity.composeTrackInfoText(owner);
        // The ready flag is set only after the text is composed, just before dialog 2 is
        // requested.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
