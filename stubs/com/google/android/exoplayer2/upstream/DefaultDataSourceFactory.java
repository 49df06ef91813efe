/*
 * Stands in for ExoPlayer (the 2.8-era API that MediaPlayerService calls): no registry reachable
 * here serves that version, and the ExoPlayer releases that are served lack these classes and share
 * their package. Only the members that the module calls are here.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens urls (http and https) with the given user agent. An HTTP error status fails the open.
 */
public final class DefaultDataSourceFactory {
    private static final int TIMEOUT_MILLIS = 8000;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public InputStream open(Uri uri) throws IOException {
        URLConnection connection = new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }
}
