/*
 * Tests how the activity's channel methods take, give up and react to audio focus. Robolectric's
 * ShadowAudioManager decides each focus request's answer and reports the last request made and the
 * last one abandoned. host.changeFocus delivers focus changes, and the flags of
 * ShadowNativeWrapper show what the native engine was told to do. Abandoned requests are matched
 * to earlier ones by their listener, because AudioFocusController builds a new request object on
 * each request and release.
 */
package com.qualalio.carnatica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import app.media.recording.AudioFocusController;
import app.recording.AudioFocusConfig;

import host.ShadowNativeWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AudioFocusTest extends AppTestBase {

    private ShadowAudioManager audio() {
        return shadowOf(activity.getSystemService(AudioManager.class));
    }

    private AudioFocusRequest lastRequest() {
        return audio().getLastAudioFocusRequest().audioFocusRequest;
    }

    /** play with no keys answers -1 once it holds focus, -200 when focus is refused. */
    private String playWithoutKeys() {
        // An empty key list gets play past the focus request and then fails with -1, so the answer
        // shows only whether focus was granted.
        return call("play", "path", "songs", "keys", new ArrayList<>()).toString();
    }

    @Test
    public void playbackTakesFocusOrAnswersMinus200() {
        // While focus is refused, play and resumePlaying both answer -200; once focus is granted,
        // play reaches its -1 for having no keys.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("error -200", playWithoutKeys());
        assertEquals("error -200", call("resumePlaying", "playerId", 0).toString());
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertEquals("error -1", playWithoutKeys());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, lastRequest().getFocusGain());

        // A config given no attributes still builds its request.
        AudioFocusConfig plain = new AudioFocusConfig.AudioFocusConfigBuilder(AudioManager.AUDIOFOCUS_GAIN)
                .setFocusChangeListener(focusChange -> { }).build();
        // The shadow grants the request, so requestFocus answers true even for a config without
        // attributes.
        assertTrue(new AudioFocusController(activity).requestFocus(plain));
    }

    @Test
    public void recordingGivesUpPlaybackFocusForExclusiveFocus() {
        // Granting the permission lets startRecording get as far as its own focus request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        playWithoutKeys();
        AudioFocusRequest playback = lastRequest();
        assertSuccess(0, call("startRecording"));
        // Matching the listener shows that the focus given up is the playback one; the request
        // objects differ because each release builds a new request.
        assertSame(playback.getOnAudioFocusChangeListener(), audio().getLastAbandonedAudioFocusRequest().getOnAudioFocusChangeListener());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, lastRequest().getFocusGain());
        call("stopRecording");

        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // With focus refused, startRecording answers -200 and the engine is not told to record.
        assertError(-200, call("startRecording"));
        assertFalse(ShadowNativeWrapper.recording);
    }

    @Test
    public void anotherAppTakingPlaybackFocusPausesAndResumes() {
        playWithoutKeys();
        AudioFocusRequest playback = lastRequest();
        // A transient loss pauses the clock and sends pauseAll; the following gain resumes the
        // clock and sends resumeAll.
        host.changeFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(ShadowNativeWrapper.clockPaused);
        host.changeFocus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(ShadowNativeWrapper.clockPaused);
        assertEquals(Arrays.asList("pauseAll", "resumeAll"), takeEventNames());

        // A permanent loss drops the focus state without giving it up again: play asks anew.
        host.changeFocus(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Collections.singletonList("pauseAll"), takeEventNames());
        assertEquals(null, audio().getLastAbandonedAudioFocusRequest());
        playWithoutKeys();
        assertNotSame(playback, lastRequest());
    }

    @Test
    public void losingRecordingFocusStopsTheRecording() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("startRecording");
        // While recording, a transient loss stops the recording rather than pausing it, and sends
        // recordingStopped.
        host.changeFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(ShadowNativeWrapper.recording);
        assertEquals(Collections.singletonList("recordingStopped"), takeEventNames());
    }

    @Test
    public void destroyReleasesFocus() {
        playWithoutKeys();
        AudioFocusRequest playback = lastRequest();
        host.destroy();
        // Destroying the activity gives up the playback focus taken earlier, identified by its
        // listener.
        assertSame(playback.getOnAudioFocusChangeListener(), audio().getLastAbandonedAudioFocusRequest().getOnAudioFocusChangeListener());
    }
}
