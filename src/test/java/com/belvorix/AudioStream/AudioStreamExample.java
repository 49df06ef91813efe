/*
 * Walks the module through one session in order: load and play, set the track details, read and
 * set the volume, pause and resume from the notification, then stop. Host delivers service starts,
 * stops and main-looper work between steps, and print shows what each step produced.
 */
package com.belvorix.AudioStream;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a tour of the module as a React Native app uses it, with Host playing the
 * JavaScript app and Android. Run as the README says, with -Dstream, -Dimage, -Dtitle, -Dartist and
 * -Dalbum; it prints the events and the notification after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamExample {
    private final Host host = new Host();

    @Test
    public void tour() {
        host.module.initWithURL(System.getProperty("stream"));
        host.module.play();
        host.await(() -> host.events.contains("AudioSteamStatusChange:start"));
        print("initWithURL, play");

        // The current large icon is kept so the wait below can tell when the downloaded image has
        // replaced it; sameAs compares pixels, so an unchanged bitmap keeps the loop waiting.
        Bitmap cover = host.notification().getLargeIcon().getBitmap();
        host.module.updateRemoteControls(System.getProperty("title"), System.getProperty("artist"),
                System.getProperty("album"), System.getProperty("image"));
        host.await(() -> !host.notification().getLargeIcon().getBitmap().sameAs(cover));
        print("updateRemoteControls");

        // The volume arrives as the callback's second argument; the module test sees null then 5.
        host.module.getVolume(args -> System.out.println("getVolume: " + args[1]));
        host.module.setVolume(5.5f);
        System.out.println("setVolume: 5.5");
        host.module.getVolume(args -> System.out.println("getVolume: " + args[1]));

        // actions[0] is the one toggle, Pause while playing and Play while paused, so the same
        // index is tapped twice.
        host.tap(host.notification().actions[0], "AudioSteamStatusChange:stop");
        print("tap Pause");
        host.tap(host.notification().actions[0], "AudioSteamStatusChange:start");
        print("tap Play");

        host.module.stop();
        host.await(() -> host.service() == null);
        print("stop; service destroyed");
    }

    /**
     * Clears the events after printing, so each step shows only the events it caused.
     */
    private void print(String step) {
        System.out.println("== " + step + "\nevents: " + host.events);
        host.events.clear();
        Notification notification = host.notification();
        // After stop the service is destroyed and no notification is posted.
        if (notification == null) {
            System.out.println("notification: none");
            return;
        }
        Icon icon = notification.getLargeIcon();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | action " + notification.actions[0].title
                + " | ongoing " + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + " | large icon " + (icon == null ? "none"
                        : icon.getBitmap().getWidth() + "x" + icon.getBitmap().getHeight()));
    }
}
