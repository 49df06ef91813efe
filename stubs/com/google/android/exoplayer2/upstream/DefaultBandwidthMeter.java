/*
 * Stands in for ExoPlayer (the 2.8-era API that MediaPlayerService calls): no registry reachable
 * here serves that version, and the ExoPlayer releases that are served lack these classes and share
 * their package. Only the members that the module calls are here.
 * Bandwidth only steers the choice between tracks, which renderers would make; nothing is measured.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
