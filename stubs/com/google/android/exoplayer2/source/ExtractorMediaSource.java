/*
 * Stands in for ExoPlayer (the 2.8-era API that MediaPlayerService calls): no registry reachable
 * here serves that version, and the ExoPlayer releases that are served lack these classes and share
 * their package. Only the members that the module calls are here.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The media at a uri, loaded through a data source factory.
 */
public final class ExtractorMediaSource {
    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;

    private ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Opens the media for a load; the player calls it on its loading thread.
     */
    public InputStream open() throws IOException {
        return dataSourceFactory.open(uri);
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }
}
