/*
 * Stands in for ExoPlayer (the 2.8-era API that MediaPlayerService calls): no registry reachable
 * here serves that version, and the ExoPlayer releases that are served lack these classes and share
 * their package. Only the members that the module calls are here.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Builds players. Track selection only matters to renderers, which are not rebuilt here.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {}

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
