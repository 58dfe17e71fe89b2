package com.ixdato.roqya.alatfal;

/**
 * One entry of a playlist: a track, or a playlist file (.m3u or .pls) that lists tracks.
 */
public class AudioItem {
	String title;
	String description;
	/** The track's URL or path */
	String source;
	/** The track's type, from the track-types array */
	String type;

	AudioItem(String title, String description, String source, String type) {
		this.title = title;
		this.description = description;
		this.source = source;
		this.type = type;
	}
}
