/*
 * Replaces how MediaSessionManager creates sessions: each session's controller turns play, pause
 * and stop into calls on that session's callback stub with this process's pid and uid. Every other
 * controller or session call falls through to a Robolectric deep proxy. setActive records the
 * session's callback as the media-key target, and dispatchMediaKeyEvent wraps the key in an
 * ACTION_MEDIA_BUTTON intent for it.
 */
package com.belvorix.AudioStream;

import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Stands in for Android's media session service in Robolectric: a session controller's play, pause
 * and stop reach the session's callback stub, as the system routes them on a device. Robolectric's
 * own session is a do-nothing proxy that drops them. A media button goes to the session that was
 * last set active. Registered in robolectric.properties.
 */
@Implements(MediaSessionManager.class)
public class ShadowRoutingMediaSessionManager extends ShadowMediaSessionManager {
    /**
     * Holds one callback at a time: activating a session replaces it, and deactivating any session
     * sets it to null.
     */
    private MediaSession.CallbackStub mediaButtonSession;

    @Implementation
    protected ISession createSession(final MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        // Answers the controller calls not handled below, so callers get values rather than
        // failures.
        final ISessionController others = ReflectionHelpers.createDeepProxy(ISessionController.class);
        final ISessionController controller = proxy(ISessionController.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "play":
                    callback.onPlay((String) args[0], Process.myPid(), Process.myUid());
                    return null;
                case "pause":
                    callback.onPause((String) args[0], Process.myPid(), Process.myUid());
                    return null;
                case "stop":
                    callback.onStop((String) args[0], Process.myPid(), Process.myUid());
                    return null;
                default:
                    // Forwards the original arguments unchanged to the deep proxy.
                    return method.invoke(others, args);
            }
        });
        final ISession session = ReflectionHelpers.createDeepProxy(ISession.class);
        return proxy(ISession.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setActive":
                    // true makes this session's callback the media-button target; false clears the
                    // target.
                    mediaButtonSession = (Boolean) args[0] ? callback : null;
                    return null;
                default:
                    return method.invoke(session, args);
            }
        });
    }

    @Implementation
    protected void dispatchMediaKeyEvent(KeyEvent event, boolean needWakeLock) {
        // With no active session the key is dropped, and Host.press keeps pressing until its wait
        // times out.
        if (mediaButtonSession != null) {
            mediaButtonSession.onMediaButton("android", Process.myPid(), Process.myUid(),
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event), 0, null);
        }
    }

    /**
     * Builds a dynamic proxy of one interface that sends every call to the handler.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
