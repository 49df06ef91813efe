/*
 * Runs the audio stream as a started Android service. Each intent goes to onStartCommand, which
 * copies notification extras into fields, builds a new ExoPlayer when a stream URL arrives,
 * creates the media session once a player exists, and forwards play, pause and stop actions to the
 * session's transport controls. The session callback then runs play(), pause() or stop(). Those
 * methods update the player, the session state, the React event stream and a single notification
 * with id 1. notificationInitialized and notificationImage are shared with a background image
 * thread under the service's own lock.
 */
package com.belvorix.AudioStream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MediaPlayerService extends Service {
    /**
     * Replaced whenever an intent carries a stream URL; the previous instance is stopped and
     * released first.
     */
    private SimpleExoPlayer mMediaPlayer;
    /**
     * Kept so play() can prepare the player again after pause() or stop() has returned it to the
     * idle state.
     */
    private ExtractorMediaSource mMediaSource;
    private MediaSession mMediaSession;
    private NotificationManager mNotificationManager;
    private Notification.Action notificationAction;
    /**
     * Passed to setOngoing: true while playing, so the notification cannot be swiped away; false
     * after pause.
     */
    private boolean ongoing;
    /**
     * Guarded by the service lock; updateNotification posts only while this is true, from the
     * first play() until stop().
     */
    private boolean notificationInitialized = false;
    private String notificationTitle;
    private String notificationContent;
    private Bitmap notificationImage;

    // Actions
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String EXTRA_STREAM_URL = "EXTRA_STREAM_URL";
    public static final String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_TITLE";
    public static final String EXTRA_NOTIFICATION_CONTENT = "EXTRA_NOTIFICATION_CONTENT";
    public static final String EXTRA_NOTIFICATION_IMAGE = "EXTRA_NOTIFICATION_IMAGE";
    /**
     * Used both to create the channel on Android O and later and to attach each notification to
     * it.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "tv.welrinor.player";
    // Media buttons the session callback handles.
    private static final long MEDIA_BUTTON_ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP;

    /**
     * Send event to the React context. Wrapper to hide boilerplate.
     *
     * @param eventId id of the event to send
     * @param value data to send
     */
    private void sendEvent(String eventId, Object value) {
        // The context is a static set by the module's constructor; events are dropped while it is
        // null.
        if (AudioStreamModule.reactContext == null) {
            return;
        }
        AudioStreamModule.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventId, value);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means no binding is offered; the module only talks to the service through
        // startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Defaults from resources; later intents with title, content or image extras overwrite
        // them.
        notificationTitle = getResources().getString(R.string.notificationTitle);
        notificationContent = getResources().getString(R.string.notificationContent);
        notificationImage = BitmapFactory.decodeResource(getResources(), R.drawable.notification_cover);
    }

    private synchronized void setNotificationImage(Bitmap image) {
        notificationImage = image;
    }

    private void setNotificationAction(int resID, int stringID, String action) {
        // Request code 1 is shared with the delete intent, but the intents carry different
        // actions, so the system keeps them as separate pending intents.
        notificationAction = new Notification.Action.Builder(
                resID,
                getResources().getString(stringID),
                PendingIntent.getService(
                        getApplicationContext(),
                        1,
                        new Intent(action, null, getApplicationContext(), MediaPlayerService.class),
                        0
                )
        ).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent has nothing to act on, so it goes straight to the superclass.
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent.hasExtra(EXTRA_NOTIFICATION_TITLE)) {
            notificationTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
        }
        if (intent.hasExtra(EXTRA_NOTIFICATION_CONTENT)) {
            notificationContent = intent.getStringExtra(EXTRA_NOTIFICATION_CONTENT);
        }
        // One refresh covers either or both text extras, such as the intent from
        // updateRemoteControls, which carries both and no action.
        if (intent.hasExtra(EXTRA_NOTIFICATION_TITLE) || intent.hasExtra(EXTRA_NOTIFICATION_CONTENT)) {
            updateNotification();
        }
        if (intent.hasExtra(EXTRA_NOTIFICATION_IMAGE)) {
            loadNotificationImage(intent.getStringExtra(EXTRA_NOTIFICATION_IMAGE));
        }
        if (intent.hasExtra(EXTRA_STREAM_URL)) {
            // Stopping and releasing first means only one player holds audio resources when a new
            // URL arrives.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
            initMediaPlayer(intent.getStringExtra(EXTRA_STREAM_URL));
        }

        // The session is created once and kept across player replacements, because its callback
        // calls the current mMediaPlayer field.
        if (mMediaPlayer != null && mMediaSession == null) {
            initMediaSession();
        }

        // Actions go through the session's transport controls, so the same callback handles these
        // intents and the notification's action buttons.
        if (mMediaPlayer != null && mMediaSession != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    mMediaSession.getController().getTransportControls().play();
                    break;

                case ACTION_PAUSE:
                    mMediaSession.getController().getTransportControls().pause();
                    break;

                case ACTION_STOP:
                    mMediaSession.getController().getTransportControls().stop();
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void loadNotificationImage(final String url) {
        if (url == null) {
            return;
        }
        // The download runs on its own thread because Android does not allow network access on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL imageUrl = new URL(url);
                    HttpURLConnection conn;
                    // Math.min keeps substring in range for URLs shorter than five characters; for
                    // example, "ab" compares "ab" with "https".
                    if (url.substring(0, Math.min(url.length(), 5)).equals("https")) {
                        conn = (HttpsURLConnection) imageUrl.openConnection();
                    } else {
                        conn = (HttpURLConnection) imageUrl.openConnection();
                    }
                    conn.setDoInput(true);
                    conn.connect();
                    // The stream is closed and the connection released on success and on error.
                    try (InputStream is = conn.getInputStream()) {
                        // If decoding yields null, the stored image becomes null and
                        // buildNotification leaves the large icon out.
                        MediaPlayerService.this.setNotificationImage(BitmapFactory.decodeStream(is));
                        updateNotification();
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    // On a failed download the earlier image stays in place.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Initialize the mediaplayer.
     *
     * @param url an url to the stream that should be played
     */
    private void initMediaPlayer(String url) {
        // Create the mediaplayer
        mMediaSource = new ExtractorMediaSource.Factory(
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, getClass().getSimpleName())))
                .createMediaSource(Uri.parse(url));
        mMediaPlayer = ExoPlayerFactory.newSimpleInstance(
                this,
                new DefaultTrackSelector(
                        new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter())
                )
        );
        mMediaPlayer.addListener(new Player.DefaultEventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException e) {
                Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                // The event value is the string resource id, an int, not the message text.
                sendEvent("AudioSteamError", R.string.error);
                // Ends playback and the service, so the error leaves no notification behind.
                stop();
            }
        });
    }

    /**
     * Initialize the media session. Must be called after {@link #initMediaPlayer}. Will register
     * the media session callbacks.
     */
    private void initMediaSession() {
        // Create the media session
        mMediaSession = new MediaSession(getApplicationContext(), getPackageName());
        // Without these flags and an active session, media buttons never reach the callback below.
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Each callback delegates to a private method, and each of those methods checks the
        // player's state first, so repeated buttons have no effect.
        mMediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        // Activation is needed before media buttons are delivered to the callback.
        mMediaSession.setActive(true);
    }

    /**
     * Update the notification with the new values of the state.
     */
    private synchronized void updateNotification() {
        // Skipped before the first play and after stop. stop() clears the flag under the same
        // lock, so the image thread cannot post after it.
        if (notificationInitialized) {
            // The same id as startForeground, so updates replace the foreground notification
            // instead of adding another.
            mNotificationManager.notify(1, buildNotification());
        }
    }

    /**
     * Builds the notification from the current state.
     *
     * @return the built notification
     */
    private Notification buildNotification() {
        if (mMediaSession == null) {
            // Before the first session exists there is nothing to build the MediaStyle from.
            return null;
        }
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setOngoing(ongoing)
                .setDeleteIntent(
                        PendingIntent.getService(
                                getApplicationContext(),
                                1,
                                new Intent(ACTION_STOP, null, getApplicationContext(), MediaPlayerService.class),
                                0
                        )
                )
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mMediaSession.getSessionToken())
                        .setShowActionsInCompactView(0)
                );

        // Creating a channel whose id already exists does not add a second one, so doing it on
        // every build is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notificationChannelName),
                    NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        // Reads the image under the same lock the background thread uses when it swaps the image
        // in.
        synchronized (this) {
            if (notificationImage != null) {
                builder.setLargeIcon(notificationImage);
            }
        }
        if (notificationAction != null) {
            // Index 0 in setShowActionsInCompactView refers to this action, the only one added.
            builder.addAction(notificationAction);
        }
        return builder.build();
    }

    /**
     * Starts the playing of the stream. Sets notification etc. Will set the player service
     * to foreground.
     */
    private void play() {
        // Only an idle player starts, so a play request while buffering or already playing is
        // ignored.
        if (mMediaPlayer.getPlaybackState() != Player.STATE_IDLE) {
            return;
        }
        // Preparing from mMediaSource each time lets a paused or stopped stream restart from the
        // live source.
        mMediaPlayer.prepare(mMediaSource);
        mMediaPlayer.setPlayWhenReady(true);
        sendEvent("AudioSteamStatusChange", "start");
        // A play/pause media button pauses while the session's state is playing.
        mMediaSession.setPlaybackState(new PlaybackState.Builder().setActions(MEDIA_BUTTON_ACTIONS)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1).build());
        // Set notification
        setNotificationAction(R.drawable.ic_pause_white_24dp, R.string.pause, ACTION_PAUSE);
        // Set before building, so the foreground notification is created as not dismissible.
        ongoing = true;
        startForeground(1, buildNotification());
        // Set after startForeground, so text or image updates that arrive before the first play do
        // not post a notification.
        notificationInitialized = true;
    }

    /**
     * Pauses the playing stream. Updates the notification to resume.
     */
    private void pause() {
        // Only a ready player pauses; a buffering or idle player is left unchanged.
        if (mMediaPlayer.getPlaybackState() != Player.STATE_READY) {
            return;
        }
        // The player is stopped rather than paused, which puts it back in the idle state that
        // play() expects.
        mMediaPlayer.stop();
        sendEvent("AudioSteamStatusChange", "stop");
        mMediaSession.setPlaybackState(new PlaybackState.Builder().setActions(MEDIA_BUTTON_ACTIONS)
                .setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0).build());
        // Set notification
        stopForeground(false);
        setNotificationAction(R.drawable.ic_play_arrow_white_24dp, R.string.play, ACTION_PLAY);
        // With ongoing false the notification can be swiped away, and its delete intent then sends
        // ACTION_STOP.
        ongoing = false;
        updateNotification();
    }

    /**
     * Stop the playing stream and the player service.
     */
    private void stop() {
        // Only a ready player is stopped here; stop() still ends the service in every state.
        if (mMediaPlayer.getPlaybackState() == Player.STATE_READY) {
            mMediaPlayer.stop();
        }
        sendEvent("AudioSteamStatusChange", "stop");
        synchronized (this) {
            // Cleared under the lock before the notification is removed, so an image thread that
            // finishes later cannot post it again.
            notificationInitialized = false;
        }
        stopForeground(true);
        // Ending the service leads to onDestroy, which releases the player and the session.
        stopService(new Intent(getApplicationContext(), MediaPlayerService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Either object is null if the service was destroyed before receiving a stream URL.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        if (mMediaSession != null) {
            mMediaSession.release();
        }
    }
}
