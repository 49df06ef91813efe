/*
 * Stands in for ExoPlayer (the 2.8-era API that MediaPlayerService calls): no registry reachable
 * here serves that version, and the ExoPlayer releases that are served lack these classes and share
 * their package. Only the members that the module calls are here.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * A failure to load the stream, handed to {@link Player.DefaultEventListener#onPlayerError}.
 */
public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
