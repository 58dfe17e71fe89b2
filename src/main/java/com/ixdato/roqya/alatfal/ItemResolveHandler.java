/*
 * Receives the result of resolving one audio item. A resolved playlist goes with the item to the
 * activity's static playResolved; an error only updates the activity's stored message.
 */
package com.ixdato.roqya.alatfal;

final class ItemResolveHandler
    implements ItemResolver.ItemResolveListener
{
    final AudioPlayerActivity owner;
    final AudioItem item;
    
    ItemResolveHandler(AudioPlayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResolved(PlaylistResult playlistresult)
    {
        AudioPlayerActivity.playResolved(owner, item, playlistresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these two codes record the message; any other code leaves lastErrorMessage
        // unchanged.
        if(code == ItemResolver.ERROR_NOTHING_PLAYABLE || code == ItemResolver.ERROR_UNREADABLE) {
        	owner.lastErrorMessage = message;
		}
    }    
}
