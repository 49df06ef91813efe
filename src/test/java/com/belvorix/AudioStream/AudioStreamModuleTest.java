/*
 * Gives each test a fresh loopback HTTP server and Host, then drives the module and checks the
 * posted notification, the events sent to JavaScript, the service's lifecycle and what the server
 * saw. The stream handler counts requests and notes when the client disconnects, so tests can show
 * that play opens the stream, resume reopens it and stop closes it. Loading runs on other threads,
 * so results are waited for through Host.await rather than asserted at once.
 */
package com.belvorix.AudioStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each job through AudioStreamPackage, the module and MediaPlayerService as the host joins them,
 * against a loopback server that serves an endless stream, a 24x24 image and 404 elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamModuleTest {
    private HttpServer server;
    /**
     * Each play, or resume after a pause, opens one request: play, pause, play gives 2.
     */
    private final AtomicInteger streamRequests = new AtomicInteger();
    /**
     * Set on a server thread and read by the test thread inside await, hence volatile.
     */
    private volatile boolean streamClosed;
    private Host host;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/stream", exchange -> {
            streamRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body never ends on its own; only a failed write after the client closes ends
                // the handler, and that is what marks streamClosed.
                while (true) {
                    // 512 bytes every 20 ms, about 25,600 bytes a second.
                    out.write(new byte[512]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                streamClosed = true;
            }
        });
        // The image served is a 24x24 PNG, so a shown width of 24 proves the download reached the
        // notification.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_icon.png"));
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        // The stream handler keeps its thread as long as the client reads, so each exchange needs
        // a thread of its own or later requests would wait behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Notification play() {
        host.module.initWithURL(url("/stream"));
        host.module.play();
        host.await(() -> host.events.contains("AudioSteamStatusChange:start"));
        // The notification the service last passed to startForeground.
        return shadowOf(host.service()).getLastForegroundNotification();
    }

    private String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void playStartsTheServiceInTheForegroundAndRequestsTheStream() {
        Notification notification = play();

        assertEquals(host.app.getString(R.string.notificationTitle), text(notification, Notification.EXTRA_TITLE));
        assertEquals(host.app.getString(R.string.notificationContent), text(notification, Notification.EXTRA_TEXT));
        assertEquals("Pause", notification.actions[0].title.toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The request is counted on a server thread, so it is awaited rather than asserted.
        host.await(() -> streamRequests.get() == 1);
    }

    @Test
    public void notificationActionsAndMediaButtonsPauseAndResume() {
        Notification playing = play();

        host.tap(playing.actions[0], "AudioSteamStatusChange:stop");
        Notification paused = host.notification();
        assertEquals("Play", paused.actions[0].title.toString());
        // Pausing takes the service out of the foreground but leaves the notification posted with
        // a Play action.
        assertTrue(shadowOf(host.service()).isForegroundStopped());

        host.tap(paused.actions[0], "AudioSteamStatusChange:start");
        assertEquals("Pause", host.notification().actions[0].title.toString());
        assertEquals(Arrays.asList("AudioSteamStatusChange:start", "AudioSteamStatusChange:stop",
                "AudioSteamStatusChange:start"), host.events);
        // Resuming opens a second request to the stream.
        host.await(() -> streamRequests.get() == 2);

        // The key goes through ShadowRoutingMediaSessionManager to the session last set active.
        host.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "AudioSteamStatusChange:stop");
        assertEquals("Play", host.notification().actions[0].title.toString());
        host.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "AudioSteamStatusChange:start");
        assertEquals("Pause", host.notification().actions[0].title.toString());
    }

    @Test
    public void stopEndsTheServiceAndClosesTheStream() {
        play();
        host.await(() -> streamRequests.get() == 1);

        host.module.stop();
        // Both must hold: Host has destroyed the stopped service and the server has seen the
        // connection close.
        host.await(() -> host.service() == null && streamClosed);

        assertEquals(Arrays.asList("AudioSteamStatusChange:start", "AudioSteamStatusChange:stop"), host.events);
        assertNull(host.notification());
    }

    @Test
    public void updateRemoteControlsShowsTitleArtistAlbumAndImage() {
        play();

        host.module.updateRemoteControls("Title", "Artist", "Album", url("/image.png"));
        // The image is fetched asynchronously, so the width is polled until it reads 24.
        host.await(() -> host.notification().getLargeIcon().getBitmap().getWidth() == 24);

        assertEquals("Title", text(host.notification(), Notification.EXTRA_TITLE));
        // Artist and album are joined with " - ".
        assertEquals("Artist - Album", text(host.notification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void getVolumeAndSetVolumeUseTheMusicStream() {
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A one-element holder lets the lambda store the callback's arguments.
        Object[][] result = new Object[1][];

        host.module.getVolume(args -> result[0] = args);
        host.module.setVolume(7.9f);

        assertEquals(Arrays.asList(null, 5), Arrays.asList(result[0]));
        // 7.9 sets index 7: the fraction is dropped.
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playbackErrorShowsToastSendsErrorAndStops() {
        // No context matches /missing, so the server answers 404 and the load fails.
        host.module.initWithURL(url("/missing"));
        host.module.play();
        host.await(() -> host.service() == null);

        assertEquals(host.app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // The error event carries the resource id number, not the message text.
        assertEquals(Arrays.asList("AudioSteamStatusChange:start", "AudioSteamError:" + R.string.error,
                "AudioSteamStatusChange:stop"), host.events);
    }

    @Test
    public void secondPlayWhilePlayingSendsNoSecondStart() {
        play();

        // Starts ACTION_PLAY directly, without the module, while already playing.
        host.app.startService(new Intent(MediaPlayerService.ACTION_PLAY, null, host.app, MediaPlayerService.class));
        host.deliver();

        assertEquals(Arrays.asList("AudioSteamStatusChange:start"), host.events);
    }

    @Test
    public void stopOrPauseBeforeAnyUrlDoesNothing() {
        host.module.stop();
        // ACTION_PAUSE reaches the service before any URL has been set.
        host.app.startService(new Intent(MediaPlayerService.ACTION_PAUSE, null, host.app, MediaPlayerService.class));
        host.deliver();

        assertTrue(host.events.isEmpty());
        // deliver created the service for these intents; it is still running and has not stopped
        // itself.
        assertFalse(shadowOf(host.service()).isStoppedBySelf());
        assertNull(host.notification());
    }

    @Test
    public void updateRemoteControlsBeforePlayPostsNothingUntilPlay() {
        // A null image URL is passed before anything plays.
        host.module.updateRemoteControls("Title", "Artist", "Album", null);
        host.deliver();
        assertNull(host.notification());

        // The title set before play shows in the first notification.
        assertEquals("Title", text(play(), Notification.EXTRA_TITLE));
    }
}
