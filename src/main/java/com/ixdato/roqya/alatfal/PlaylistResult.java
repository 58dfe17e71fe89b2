package com.ixdato.roqya.alatfal;

import java.util.ArrayList;
import java.util.List;

/**
 * The items an {@link ItemResolver} resolved an item to; empty after an error.
 */
public class PlaylistResult {
	final List<AudioItem> items = new ArrayList<>();
}
