// Stand-in for the app's native audio engine (a JNI library): a Robolectric shadow of NativeWrapper,
// named in robolectric.properties. It keeps the engine's state and makes its callbacks from a thread
// of its own, as the native code would; it does no audio work (no sound, no pitch analysis): the
// microphone hears the steady tone that voiceHz names (0, silence), and while recording runs with pitch
// tracking on, each tick also reports that tone as a pitch sample when it lies in the tracked range.
package host;

import android.content.Context;

import com.qualalio.carnatica.NativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(NativeWrapper.class)
public class ShadowNativeWrapper {
    /** Play's error code when a key is in none of the output folders. */
    public static final String MISSING_FILE = "-2";
    static final int MUX_INTERVAL_MS = 20;

    public static volatile NativeWrapper.Callback callback;
    public static volatile boolean ticksOn, clockPaused, recording, muxing, pitchTracking, trackMuxing;
    public static volatile int micGain;
    /** The tone the microphone hears, in Hz; 0 is silence. The phone's, so Shutdown keeps it. */
    public static volatile double voiceHz;
    static volatile double minPitch, maxPitch;
    public static volatile String muxOutFile, muxDebugFile;
    /** Player id to volume. */
    public static final Map<Integer, Double> volumes = new ConcurrentHashMap<>();
    /** Player id to whether it plays (true) or is paused (false). */
    static final Map<Integer, Boolean> players = new ConcurrentHashMap<>();
    static final AtomicInteger ticks = new AtomicInteger();
    static ScheduledExecutorService engine;
    static ScheduledFuture<?> clock;
    static int muxSessions;
    static long recordingStartMs;

    private static void post(Runnable event) {
        if (engine != null)
            engine.execute(event);
    }

    /** Waits until the engine has made the callbacks already due. */
    public static void awaitEngine() {
        ScheduledExecutorService running = engine;
        try {
            if (running != null)
                running.submit(() -> { }).get();
        } catch (Exception e) {
            // Shut down meanwhile: nothing is due any more.
        }
    }

    @Implementation
    protected static int init(Context context, NativeWrapper.Callback cb) {
        Shutdown();
        callback = cb;
        NativeWrapper.muxContext = 1;
        engine = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "native-engine");
            thread.setDaemon(true);
            return thread;
        });
        engine.scheduleAtFixedRate(() -> {
            if (recording && muxing && callback != null)
                callback.mux((int) (System.currentTimeMillis() - recordingStartMs));
        }, MUX_INTERVAL_MS, MUX_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    @Resetter
    @Implementation
    protected static void Shutdown() {
        if (engine != null)
            engine.shutdownNow();
        engine = null;
        clock = null;
        callback = null;
        NativeWrapper.muxContext = 0;
        ticksOn = clockPaused = recording = muxing = pitchTracking = trackMuxing = false;
        micGain = 0;
        muxOutFile = muxDebugFile = null;
        volumes.clear();
        players.clear();
        ticks.set(0);
    }

    @Implementation
    protected static int StartClock(int tickIntervalMs) {
        if (tickIntervalMs <= 0 || engine == null)
            return -1;
        StopClock();
        clock = engine.scheduleAtFixedRate(() -> {
            if (ticksOn && !clockPaused && callback != null) {
                int now = ticks.incrementAndGet();
                callback.tick(now);
                double voice = voiceHz;
                if (recording && pitchTracking && voice >= minPitch && voice <= maxPitch)
                    callback.pitch((float) voice, now);
            }
        }, tickIntervalMs, tickIntervalMs, TimeUnit.MILLISECONDS);
        return tickIntervalMs;
    }

    @Implementation
    protected static void StopClock() {
        if (clock != null)
            clock.cancel(false);
        clock = null;
    }

    @Implementation
    protected static void PauseClock() {
        clockPaused = true;
    }

    @Implementation
    protected static void ResumeClock() {
        clockPaused = false;
    }

    @Implementation
    protected static void ResetClock(int startTicks) {
        ticks.set(startTicks);
    }

    @Implementation
    protected static void StartTicks() {
        ticksOn = true;
    }

    @Implementation
    protected static void StopTicks() {
        ticksOn = false;
    }

    @Implementation
    protected static int StartRecording(int processAfterTicks, int gain) {
        recordingStartMs = System.currentTimeMillis();
        recording = true;
        return 0;
    }

    @Implementation
    protected static void StopRecording(boolean abort) {
        recording = false;
    }

    @Implementation
    protected static boolean IsRecording() {
        return recording;
    }

    @Implementation
    protected static void SetMicGain(int gain) {
        micGain = gain;
    }

    @Implementation
    protected static String Play(String[] keys, String resFile, String[] outputDirs, String assetPath,
                                 boolean resetRequested, int resetTicks, int startTicks, int stopTicks,
                                 int[] durations, double volume, int loopCount, int playerId, String recordDir,
                                 int frameDuration, int[] markerTimes, int from, int to, boolean trim) {
        for (String key : keys) {
            boolean found = false;
            for (String dir : outputDirs)
                found |= new File(dir, key).isFile();
            if (!found)
                return MISSING_FILE;
        }
        players.put(playerId, true);
        volumes.put(playerId, volume);
        post(() -> callback.play(playerId, 1, 0));
        return null;
    }

    @Implementation
    protected static boolean IsPlaying() {
        return players.containsValue(true);
    }

    @Implementation
    protected static void StopPlaying(int playerId) {
        volumes.remove(playerId);
        if (players.remove(playerId) != null)
            post(() -> callback.play(playerId, 0, 0));
    }

    @Implementation
    protected static void PausePlaying(int playerId) {
        players.replace(playerId, false);
    }

    @Implementation
    protected static void ResumePlaying(int playerId) {
        players.replace(playerId, true);
    }

    @Implementation
    protected static void SetPlaybackVolume(int playerId, double volume) {
        if (players.containsKey(playerId))
            volumes.put(playerId, volume);
    }

    /** Answers the period of the lowest pitch in ms, the span tracking must cover. */
    @Implementation
    protected static float StartPitchTracking(double minPitch, double maxPitch, double pitchToleranceMin,
                                              double pitchToleranceMax, int inertiaMs, int toleranceMs) {
        if (!(minPitch > 0 && minPitch < maxPitch))
            return -1;
        pitchTracking = true;
        ShadowNativeWrapper.minPitch = minPitch;
        ShadowNativeWrapper.maxPitch = maxPitch;
        return (float) (1000.0 / minPitch);
    }

    @Implementation
    protected static void StopPitchTracking() {
        pitchTracking = false;
    }

    /** Answers the number of this muxing session. */
    @Implementation
    protected static int StartMuxing(int bitRate) {
        muxing = true;
        muxOutFile = null;
        return ++muxSessions;
    }

    /** Leaves the output file (the recorded audio track) where SetMuxOutFile named it. */
    @Implementation
    protected static boolean StopMuxing() {
        boolean was = muxing;
        muxing = false;
        if (was && muxOutFile != null) {
            try {
                new File(muxOutFile).createNewFile();
            } catch (IOException e) {
                return false;
            }
        }
        return was;
    }

    @Implementation
    protected static boolean IsMuxing() {
        return muxing;
    }

    @Implementation
    protected static int SetMuxOutFile(String path) {
        if (path == null)
            return -1;
        muxOutFile = path;
        return 0;
    }

    @Implementation
    protected static void SetMuxDebugFile(String path) {
        muxDebugFile = path;
    }

    @Implementation
    protected static void SetTrackMuxing(boolean earphonesPlugged) {
        trackMuxing = earphonesPlugged;
    }

    /** Writes the converted file for key (here a copy of the asset) into outDir. */
    @Implementation
    protected static int ConvertAsset(String key, String resDir, String outDir, int type, double offset,
                                      String toTempo, String extra) {
        File source = new File(resDir, key);
        if (!source.isFile())
            return -1;
        try {
            Files.copy(source.toPath(), new File(outDir, key).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return -3;
        }
        return 0;
    }

    /** Conversions finish before ConvertAsset answers, so none is ever left to cancel. */
    @Implementation
    protected static void CancelConversion() {
    }
}
