package com.ixdato.roqya.alatfal;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen that the layout depends on.
 */
public class DisplayHelper {
	/** A large screen layout or more counts as a tablet. */
	static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The screen's width in dp. */
	static int getScreenWidth(Context context) {
		return context.getResources().getConfiguration().screenWidthDp;
	}
}
