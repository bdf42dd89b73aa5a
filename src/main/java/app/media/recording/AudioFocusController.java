package app.media.recording;

import android.content.Context;
import android.media.AudioManager;

import app.recording.AudioFocusConfig;
import app.recording.AudioPlayer;

/**
 * Requests and gives up audio focus with the context's AudioManager, and turns focus changes into
 * calls on an AudioPlayer.
 */
public class AudioFocusController {

    /** Volume a player is lowered to while another app may play over it. */
    static final float DUCK_VOLUME = 0.2f;

    private final AudioManager audioManager;

    public AudioFocusController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * A transient loss pauses a playing player, and only a pause made that way is undone by the
     * next gain. A permanent loss stops the player. Ducking lowers the volume until the gain.
     */
    public AudioManager.OnAudioFocusChangeListener createListener(final AudioPlayer player) {
        return new AudioManager.OnAudioFocusChangeListener() {
            // Each listener made here keeps its own flag, so two players never share a pause
            // state.
            private boolean pausedByLoss;

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // A gain ends ducking as well as a transient loss, so full volume comes
                        // back either way.
                        player.setVolume(1.0f);
                        if (pausedByLoss) {
                            pausedByLoss = false;
                            player.play();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // A player that was not playing is left alone, so the next gain will not
                        // start it.
                        if (player.isPlaying()) {
                            pausedByLoss = true;
                            player.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        player.setVolume(DUCK_VOLUME);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Cleared so that a gain after a permanent loss does not restart the
                        // stopped player.
                        pausedByLoss = false;
                        player.stop();
                        break;
                }
            }
        };
    }

    public boolean requestFocus(AudioFocusConfig config) {
        // Only granted counts: a delayed or failed answer gives false.
        return audioManager.requestAudioFocus(config.buildAudioFocusRequest()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void releaseFocus(AudioFocusConfig config) {
        audioManager.abandonAudioFocusRequest(config.buildAudioFocusRequest());
    }
}
