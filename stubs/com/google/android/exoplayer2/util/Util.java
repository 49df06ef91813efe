/*
 * Stands in for ExoPlayer (the 2.8-era API that MediaPlayerService calls): no registry reachable
 * here serves that version, and the ExoPlayer releases that are served lack these classes and share
 * their package. Only the members that the module calls are here.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {

    private Util() {}

    /**
     * A user agent that names the application, its package and the Android release.
     */
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (" + context.getPackageName() + "; Android " + Build.VERSION.RELEASE + ")";
    }
}
