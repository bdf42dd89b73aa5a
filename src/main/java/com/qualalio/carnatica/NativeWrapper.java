/*
 * Binds the Java side of the native audio engine. A static initializer loads the native library
 * the first time the class is used, and each static native method calls straight into it. The
 * engine calls back through the Callback passed to init, and muxContext is a static field that the
 * native side fills in. toArray is the only method with a Java body, turning a boxed list into the
 * int arrays that calls such as Play take.
 */
package com.qualalio.carnatica;

import android.content.Context;

import java.util.ArrayList;

/**
 * JNI binding of the app's native audio engine: clock, microphone recording, playback, pitch
 * tracking, audio muxing and asset conversion. The engine reports back through the Callback, from
 * its own threads.
 */
public class NativeWrapper {

    static {
        // Runs once, when the class is initialized; if the library cannot be loaded, the class
        // fails to initialize and none of the native methods can be called.
        System.loadLibrary("carnatica");
    }

    /** Set by the engine in init: the handle of its muxer, which the video muxer is given. */
    public static long muxContext;

    /**
     * Implemented on the Java side and handed to init. Its methods are entered on the engine's
     * threads, so an implementation has to move any work that needs a particular thread there
     * itself.
     */
    public interface Callback {
        void tick(int ticks);

        void play(int playerId, int op, int data);

        void assetBundled(String name, int filesCount);

        void assetLoaded(String name);

        void segment(int segment, float pitch, int noteOffset);

        void pitch(float pitch, int ticks);

        void mux(int pos);
    }

    /** A null list stays null, so the engine can tell "not given" from empty. */
    public static int[] toArray(ArrayList<Integer> list) {
        if (list == null)
            return null;
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }

    public static native int init(Context context, Callback callback);

    public static native void Shutdown();

    public static native int StartClock(int tickIntervalMs);

    public static native void StopClock();

    public static native void PauseClock();

    public static native void ResumeClock();

    public static native void ResetClock(int ticks);

    public static native void StartTicks();

    public static native void StopTicks();

    public static native int StartRecording(int processAfterTicks, int gain);

    public static native void StopRecording(boolean abort);

    public static native boolean IsRecording();

    public static native void SetMicGain(int gain);

    public static native String Play(String[] keys, String resFile, String[] outputDirs, String assetPath,
                                     boolean resetRequested, int resetTicks, int startTicks, int stopTicks,
                                     int[] durations, double volume, int loopCount, int playerId, String recordDir,
                                     int frameDuration, int[] markerTimes, int from, int to, boolean trim);

    public static native boolean IsPlaying();

    public static native void StopPlaying(int playerId);

    public static native void PausePlaying(int playerId);

    public static native void ResumePlaying(int playerId);

    public static native void SetPlaybackVolume(int playerId, double volume);

    public static native float StartPitchTracking(double minPitch, double maxPitch, double pitchToleranceMin,
                                                  double pitchToleranceMax, int inertiaMs, int toleranceMs);

    public static native void StopPitchTracking();

    public static native int StartMuxing(int bitRate);

    public static native boolean StopMuxing();

    public static native boolean IsMuxing();

    public static native int SetMuxOutFile(String path);

    public static native void SetMuxDebugFile(String path);

    public static native void SetTrackMuxing(boolean earphonesPlugged);

    public static native int ConvertAsset(String key, String resDir, String outDir, int type, double offset,
                                          String toTempo, String extra);

    public static native void CancelConversion();
}
