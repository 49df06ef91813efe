package com.belvorix.AudioStream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host for the tests and the example: the JavaScript app, whose engine can't run here
 * (it records each event as "name:value"), and Android's part in starting, commanding and
 * destroying MediaPlayerService, which Robolectric leaves to the caller.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    final AudioStreamModule module;
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<MediaPlayerService> service;
    private int startId;

    Host() {
        ReactApplicationContext context = new ReactApplicationContext(app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                        (proxy, method, args) -> events.add(args[0] + ":" + args[1])));
            }
        };
        module = (AudioStreamModule) new AudioStreamPackage().createNativeModules(context).get(0);
    }

    /**
     * Hands each started intent to the service, destroys it once it is stopped, and runs what is
     * posted to the main looper.
     */
    void deliver() {
        ShadowApplication android = shadowOf(app);
        for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MediaPlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (android.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers until the condition holds, for ten seconds at the most.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        for (deliver(); !condition.getAsBoolean(); deliver()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Taps the notification's action until the event arrives: a tap while the stream is still
     * buffering is ignored.
     */
    void tap(Notification.Action action, String event) {
        repeatUntil(event, () -> {
            try {
                action.actionIntent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Presses a media button, as a headset does, until the event arrives. A play/pause press acts
     * once the double-tap timeout has passed.
     */
    void press(int keyCode, String event) {
        MediaSessionManager sessions = app.getSystemService(MediaSessionManager.class);
        repeatUntil(event, () -> {
            sessions.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        });
    }

    private void repeatUntil(String event, Runnable step) {
        int before = events.size();
        await(() -> {
            step.run();
            return events.subList(before, events.size()).contains(event);
        });
    }

    /** The service while it runs, else null. */
    MediaPlayerService service() {
        return service == null ? null : service.get();
    }

    /** The posted notification, or null. */
    Notification notification() {
        return shadowOf(notificationManager).getNotification(1);
    }
}
