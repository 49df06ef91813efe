package com.belvorix.AudioStream;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class AudioStreamModule extends ReactContextBaseJavaModule {

    // Static so that the service can access it
    public static ReactApplicationContext reactContext;
    /**
     * Static, so the value set by initWithURL survives until the next call. play() sends it even
     * if initWithURL was never called, in which case the extra carries null.
     */
    private static String url;

    AudioStreamModule(ReactApplicationContext context) {
        super(context);
        // The static field is overwritten by the latest module instance. MediaPlayerService reads
        // it to emit events.
        reactContext = context;
    }

    /**
     * Send event to the React context. Wrapper to hide boilerplate.
     *
     * @param eventId id of the event to send
     * @param params data to send
     */
    private void sendEvent(String eventId, Object params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventId, params);
    }

    //------------- React methods

    /**
     * Saves the stream url so we have it when the player service initializes.
     *
     * @param streamUrl an url to the stream
     */
    @ReactMethod
    public void initWithURL(String streamUrl) {
        url = streamUrl;
    }

    /**
     * Starts playing the stream with {@link #url}. If another stream is playing,
     * the previous stream will be cancelled. Will start the player service in case
     * it was not initialized yet.
     */
    @ReactMethod
    public void play() {
        Intent startServiceIntent = new Intent(MediaPlayerService.ACTION_PLAY, null, reactContext, MediaPlayerService.class);
        // Every play carries the url extra. The service therefore releases any existing player and
        // builds a new one before handling ACTION_PLAY.
        startServiceIntent.putExtra(MediaPlayerService.EXTRA_STREAM_URL, url);
        reactContext.startService(startServiceIntent);
    }

    /**
     * Sends the stop action to the player service.
     */
    @ReactMethod
    public void stop() {
        Intent i = new Intent(MediaPlayerService.ACTION_STOP, null, reactContext, MediaPlayerService.class);
        reactContext.startService(i);
    }

    /**
     * Update details of the remote controls.
     *
     * @param title the title
     * @param artist the artist of the title
     * @param album the album the title is appeared in
     * @param imageURL an url to the cover image
     */
    @ReactMethod
    public void updateRemoteControls(String title, String artist, String album, String imageURL) {
        // No action is set, so the service only updates notification fields and leaves playback
        // unchanged.
        Intent i = new Intent(reactContext, MediaPlayerService.class);
        i.putExtra(MediaPlayerService.EXTRA_NOTIFICATION_TITLE, title);
        // String concatenation turns a null artist or album into the text "null".
        i.putExtra(MediaPlayerService.EXTRA_NOTIFICATION_CONTENT, artist + " - " + album);
        i.putExtra(MediaPlayerService.EXTRA_NOTIFICATION_IMAGE, imageURL);
        reactContext.startService(i);
    }

    /**
     * Passes the volume for the audio stream to the callback.
     * @param callback will be called with (error, volume).
     */
    @ReactMethod
    public void getVolume(Callback callback) {
        AudioManager audioManager = (AudioManager) this.getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            callback.invoke(null, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        } else {
            // A missing AudioManager is reported as volume 0 with no error.
            callback.invoke(null, 0);
        }
    }

    /**
     * Sets the volume for the stream.
     * @param volume: the desired volume
     */
    @ReactMethod
    public void setVolume(float volume) {
        AudioManager audioManager = (AudioManager) this.getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The cast truncates toward zero, e.g. 7.9 becomes index 7. Flags 0 shows no volume
            // UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, 0);
        }
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact name.
        return "AudioStream";
    }
}
