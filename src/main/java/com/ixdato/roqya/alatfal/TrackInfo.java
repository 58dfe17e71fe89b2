package com.ixdato.roqya.alatfal;

/**
 * The tags read from a track.
 */
public class TrackInfo {
	String artist;
	String album;
	String genre;
}
