/*
 * Stands in for ExoPlayer (the 2.8-era API that MediaPlayerService calls): no registry reachable
 * here serves that version, and the ExoPlayer releases that are served lack these classes and share
 * their package. Only the members that the module calls are here.
 * It loads for real: prepare opens the source's url on a thread of its own and reads the stream for
 * as long as it plays. Decoding and sound output are a renderer and a device and are not rebuilt:
 * the bytes read are dropped.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A player whose state and listener calls change on the looper of the thread that built it.
 */
public class SimpleExoPlayer implements Player {
    private final Handler handler;
    private final List<Player.DefaultEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Counts loads; stop and release count too, so a load they ended reports nothing more.
     */
    private final AtomicInteger loadId = new AtomicInteger();
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.DefaultEventListener listener) {
        listeners.add(listener);
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Nothing to start or hold: sound output is not rebuilt.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
    }

    public void prepare(final ExtractorMediaSource source) {
        final int id = loadId.incrementAndGet();
        playbackState = STATE_BUFFERING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(source, id);
            }
        }, "SimpleExoPlayer:Loader").start();
    }

    /**
     * Reads the stream until it ends or the load is stopped, then closes the connection.
     */
    private void load(ExtractorMediaSource source, int id) {
        try (InputStream stream = source.open()) {
            byte[] buffer = new byte[8192];
            boolean ready = false;
            while (loadId.get() == id && stream.read(buffer) != -1) {
                if (!ready) {
                    ready = true;
                    onLooper(id, new Runnable() {
                        @Override
                        public void run() {
                            playbackState = STATE_READY;
                        }
                    });
                }
            }
        } catch (final IOException e) {
            onLooper(id, new Runnable() {
                @Override
                public void run() {
                    playbackState = STATE_IDLE;
                    for (Player.DefaultEventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                }
            });
        }
    }

    /**
     * Runs the change on the player's looper, unless the load has been stopped meanwhile.
     */
    private void onLooper(final int id, final Runnable change) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadId.get() == id) {
                    change.run();
                }
            }
        });
    }

    public void stop() {
        loadId.incrementAndGet();
        playbackState = STATE_IDLE;
    }

    public void release() {
        stop();
        listeners.clear();
    }
}
