/*
 * Playback controls shared by the app's audio players.
 */
package app.recording;

public interface AudioPlayer {

    void play();

    void pause();

    void stop();

    boolean isPlaying();

    void setVolume(final float volume);

}
