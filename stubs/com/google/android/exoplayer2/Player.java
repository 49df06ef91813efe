/*
 * Stands in for ExoPlayer (the 2.8-era API that MediaPlayerService calls): no registry reachable
 * here serves that version, and the ExoPlayer releases that are served lack these classes and share
 * their package. Only the members that the module calls are here.
 */
package com.google.android.exoplayer2;

/**
 * Playback states and the listener of a player.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;

    /**
     * Listener whose methods do nothing unless overridden.
     */
    abstract class DefaultEventListener {
        public void onPlayerError(ExoPlaybackException error) {
        }
    }
}
