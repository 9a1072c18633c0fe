/*
 * Returns the orientation value of the context's current configuration, for comparison with the
 * Configuration orientation constants.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;

/**
 * Screen facts.
 */
public class Display {

    /** 1 in portrait, 2 in landscape (Configuration.ORIENTATION_*). */
    public static int Orientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
