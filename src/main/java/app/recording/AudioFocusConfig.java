/*
 * Holds the settings for one audio focus request and turns them into a platform AudioFocusRequest.
 * The nested builder collects the focus gain, the change listener with the handler it runs on, and
 * compatibility audio attributes, and build() copies them into this immutable config.
 * buildAudioFocusRequest then unwraps the compat attributes into platform ones and passes every
 * setting to the platform request builder.
 */
package app.recording;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.media.AudioAttributesCompat;

public class AudioFocusConfig {

    /**
     * Passed unchanged to AudioFocusRequest.Builder as the kind of focus asked for.
     */
    public final int focusGain;
    public final AudioManager.OnAudioFocusChangeListener focusChangeListener;
    /**
     * Thread on which focusChangeListener is called; null when the builder never set a listener.
     */
    public final Handler handler;
    public final AudioAttributesCompat audioAttributesCompat;
    public final boolean willPauseWhenDucked;
    public final boolean acceptsDelayedFocusGain;

    public AudioFocusConfig(int focusGain, AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener, Handler handler,
                             AudioAttributesCompat audioAttributesCompat, boolean willPauseWhenDucked, boolean acceptsDelayedFocusGain) {
        this.focusGain = focusGain;
        this.focusChangeListener = onAudioFocusChangeListener;
        this.handler = handler;
        this.audioAttributesCompat = audioAttributesCompat;
        this.willPauseWhenDucked = willPauseWhenDucked;
        this.acceptsDelayedFocusGain = acceptsDelayedFocusGain;
    }

    public boolean isAcceptsDelayedFocusGain() {
        return acceptsDelayedFocusGain;
    }

    public AudioAttributes getAudioAttributes() {
        // Null when no compat attributes were set; the built request then takes the default
        // attributes, as the platform builder would.
        return audioAttributesCompat != null ? (AudioAttributes) audioAttributesCompat.unwrap() : null;
    }

    public AudioAttributesCompat getAudioAttributesCompat() {
        return audioAttributesCompat;
    }

    /**
     * Builds a new platform request on every call from the stored fields, so repeated calls yield
     * equal but separate requests.
     */
    public AudioFocusRequest buildAudioFocusRequest() {
        AudioAttributes attributes = getAudioAttributes();
        return new AudioFocusRequest.Builder(focusGain)
                .setAudioAttributes(attributes != null ? attributes : new AudioAttributes.Builder().build())
                .setAcceptsDelayedFocusGain(acceptsDelayedFocusGain)
                .setWillPauseWhenDucked(willPauseWhenDucked)
                .setOnAudioFocusChangeListener(focusChangeListener, handler)
                .build();
    }

    public int getFocusGain() {
        return focusGain;
    }

    public AudioManager.OnAudioFocusChangeListener getFocusChangeListener() {
        return focusChangeListener;
    }

    public boolean isWillPauseWhenDucked() {
        return willPauseWhenDucked;
    }

    /**
     * willPauseWhenDucked and acceptsDelayedFocusGain have no setter here, so they stay false
     * unless assigned directly through their public fields.
     */
    public static final class AudioFocusConfigBuilder {
        public int focusGain;

        public AudioManager.OnAudioFocusChangeListener focusChangeListener;

        public Handler handler;

        public boolean willPauseWhenDucked;

        public boolean acceptsDelayedFocusGain;

        public AudioAttributesCompat audioAttributes;


        public AudioFocusConfigBuilder(final int focusGain) {
            this.focusGain = focusGain;
        }

        /**
         * Delivers focus changes on the main thread by pairing the listener with a new Handler on
         * the main looper.
         */
        public AudioFocusConfigBuilder setFocusChangeListener(final AudioManager.OnAudioFocusChangeListener focusChangeListener) {
            setFocusChangeListener(focusChangeListener, new Handler(Looper.getMainLooper()));

            return this;
        }


        /**
         * Listener and handler are stored as a pair, so the last call decides both.
         */
        public AudioFocusConfigBuilder setFocusChangeListener(final AudioManager.OnAudioFocusChangeListener focusChangeListener, final Handler handler) {
            this.focusChangeListener = focusChangeListener;
            this.handler = handler;

            return this;
        }

        public AudioFocusConfigBuilder setAudioAttributes(final AudioAttributesCompat audioAttributes) {
            this.audioAttributes = audioAttributes;

            return this;
        }

        /**
         * Copies the builder's current values, so the builder can change afterwards without
         * touching configs already built.
         */
        public AudioFocusConfig build() {

            return new AudioFocusConfig(focusGain, focusChangeListener, handler, audioAttributes, willPauseWhenDucked, acceptsDelayedFocusGain);
        }
    }
}
