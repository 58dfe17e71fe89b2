package com.ixdato.roqya.alatfal;

/**
 * Receives the tags read from a track.
 */
public interface InfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
