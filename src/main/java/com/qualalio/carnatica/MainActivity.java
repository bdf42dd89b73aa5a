/*
 * Connects the Flutter UI to the NativeWrapper audio engine, camera and video muxing, bundle zip
 * files, file sharing, runtime permissions and log capture. Dart calls arrive in the handler set
 * by registerChannel; quick calls answer at once, while zip work and the network check run as
 * AsyncTasks that report back through channel.invokeMethod in onPostExecute. Native callbacks
 * enter through NativeCallbackReceiver, are packed into maps and posted to a main-looper Handler,
 * so they reach the channel on the main thread. Audio focus is split between a recorder request
 * and a player request, and currentFocusRequest records which one is held. Headset state from a
 * broadcast receiver and a device callback feeds earphonesPlugged, and onCreate creates the
 * channel only after NativeWrapper.init succeeds.
 */
package com.qualalio.carnatica;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.media.AudioAttributesCompat;

import app.recording.AudioFocusConfig;
import app.media.recording.AudioFocusController;
import app.recording.AudioPlayer;
import app.recording.CameraRecorder;
import app.recording.Logger;
import app.recording.VideoMuxer;


import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.view.FlutterMain;
import io.flutter.view.TextureRegistry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MainActivity extends FlutterActivity
{
    static public final String TAG = "MainActivity";
    /**
     * Channel name shared by both ends; a MethodChannel only pairs with a Dart channel of the same
     * name, so changing it here cuts every call and event.
     */
    static final private String CHANNEL = "com.qualalio.carnatica";

    /**
     * Each request code does two jobs: it is the "type" argument Dart sends to requestPermission
     * and checkPermission, and it is the request code that comes back in
     * onRequestPermissionsResult, where it picks the event name. An unknown value is treated like
     * REQUEST_MIC by both hasPermissions and requestPermission.
     */
    private final int REQUEST_MIC                       = 100;
    private final int REQUEST_VIDEO                     = 200;
    private final int REQUEST_FILE                      = 300;

    private MethodChannel channel;
    private HeadsetReceiver headsetReceiver;
    private NativeCallbackReceiver nativeReceiver;
    /**
     * Written by refreshHeadphoneStatus and by HeadsetReceiver, and read by the onEarPhones call
     * and by startMuxing, which passes it to NativeWrapper.SetTrackMuxing.
     */
    boolean earphonesPlugged;
    private AudioFocusController recorderFocus, playerFocus;
    /**
     * Holds the controller whose request is current, so releaseAudioFocus can release through the
     * same controller that granted the focus.
     */
    private AudioFocusController currentFocusOwner = null;
    /**
     * currentFocusRequest is either recorderFocusRequest, playerFocusRequest or null, and the code
     * compares it to the other two by identity to tell which kind of focus is held.
     */
    private AudioFocusConfig recorderFocusRequest, playerFocusRequest, currentFocusRequest = null;
    private RecorderAudioFocusListener recorderFocusListener;
    private PlayerAudioFocusListener playerFocusListener;
    private AudioManager audioManager;
    /**
     * activityPaused and focusLost both block resumeAll. recordingActive is set when playback asks
     * for focus while the recorder request is held, and it makes stopRecording send "pauseAll" to
     * Dart.
     */
    private boolean activityPaused = false, focusLost = false, recordingActive = false;
    /**
     * filesRoot and cacheRoot are chosen lazily by their getters. framesDir sits in internal cache
     * and is emptied by each video startMuxing call.
     */
    private File filesRoot, cacheRoot, framesDir;
    private TextureRegistry.SurfaceTextureEntry textureEntry;
    /**
     * Both objects are created lazily by startMuxing and kept for later calls. onDestroy releases
     * the camera recorder and stops the muxer.
     */
    CameraRecorder preview;
    VideoMuxer recorder;

    /**
     * Slashes become underscores, so a nested name such as "pack/song" maps to one flat file
     * "pack_song" in internal cache rather than a subdirectory. loadBundle reads its archive from
     * this path and createBundle writes its archive here.
     */
    File getCacheFile(String name)
    {
        return(new File(getCacheDir(), name.replace("/","_")));
    }

    /**
     * Extracted bundle contents live under the files root, which may be external or internal
     * storage depending on getFilesRoot.
     */
    File getAssetDir(String name)
    {
        return(new File(getFilesRoot(), name));
    }

    /**
     * Conversion output for the same bundle name lives under the cache root. getAssetFilePath and
     * play both look in this directory as well as in the asset directory.
     */
    File getConvertDir(String name)
    {
        return(new File(getCacheRoot(), name));
    }

    /**
     * Per-bundle metadata directory under "_bundles". It holds only the empty version marker file
     * written by BundleLoadTask.
     */
    File getBundleDir(String name)
    {
        return(new File(new File(getFilesRoot(), "_bundles"), name));
    }

    /**
     * The version is carried by a marker file name, "<version>.ver", inside the bundle metadata
     * directory. For example, "12.ver" yields 12. The method returns -1 when the directory is
     * missing, when it holds no .ver file, or when the name before ".ver" is not an integer. If
     * several .ver files exist, list order is unspecified, so the one read is arbitrary.
     */
    int getBundleVersion(String name)
    {
        int result = -1;
        File file = getBundleDir(name);
        String list[] = file.list(
                new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        return(name.endsWith(".ver"));
                    }
                }
        );
        if (list != null && list.length > 0)
        {
            try
            {
                Logger.log(TAG, "Found bundle meta file" + list[0]);
                // Every ".ver" in the name is removed before parsing, so "3.ver" becomes "3". A
                // name such as "v3.ver" leaves "v3", which fails to parse, is logged, and gives
                // -1.
                result = Integer.parseInt(list[0].replace(".ver", ""));
            }
            catch (NumberFormatException e)
            {
                Logger.log(TAG, "Invalid bundle version " + list[0]);
            }
        }
        else
        {
            Logger.log(TAG, "Bundle not found " + name + "under " + getBundleDir(name).getPath());
        }
        return(result);
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. Delete results are
     * ignored, so an undeletable entry is left in place without an error. A plain file is deleted
     * directly, and a missing path does nothing, because isDirectory is false and delete returns
     * false.
     */
    void deleteRecursively(File baseDir)
    {
        if (baseDir.isDirectory())
        {
            for (File c : baseDir.listFiles())
                deleteRecursively(c);
        }
        baseDir.delete();
    }

    /**
     * REQUEST_FILE checks only storage read access. REQUEST_VIDEO needs both microphone and
     * camera. Any other code, REQUEST_MIC included, checks only the microphone. For example, a
     * video request with the microphone granted and the camera denied returns false.
     */
    private boolean hasPermissions(int request)
    {
        boolean result;
        if (request == REQUEST_FILE)
        {
            result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            boolean requestVideo = (request == REQUEST_VIDEO);
            boolean audio = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
            result = (requestVideo && audio) ? (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) : audio;
        }
        return(result);
    }

    /**
     * Mirrors hasPermissions: a file request asks only for storage read, any other code asks for
     * the microphone, and video also adds the camera. The request code is passed on so that
     * onRequestPermissionsResult can name the matching event.
     */
    private void requestPermission(int request)
    {
        boolean requestVideo = (request == REQUEST_VIDEO);

        List<String> permissionList = new ArrayList<>();
        permissionList.add((request == REQUEST_FILE) ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.RECORD_AUDIO);
        if (requestVideo)
            permissionList.add(Manifest.permission.CAMERA);

        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), request);
    }

    /**
     * Drops the in-memory app log, deletes the log file and clears the logcat buffer. File.delete
     * reports failure by returning false rather than throwing, so an undeleted file still gives
     * true. Only an exception, such as a failed exec or a null log file, gives false.
     */
    private boolean clearLog()
    {
        Logger.appLog = null;
        try
        {
            getLogFile().delete();
            Runtime.getRuntime().exec("logcat -c");
            return(true);
        }
        catch (Exception ex)
        {
            return(false);
        }
    }

    private boolean writeLog()
    {
        boolean result = false;
        try
        {
            // "-d" makes logcat dump the current buffer and exit. waitFor blocks until the dump is
            // complete, so getLogs and shareLog see a finished file. The exit code is not checked:
            // any run that finishes without an exception counts as success.
            Process p = Runtime.getRuntime().exec("logcat -d -f " + getLogFile());
            p.waitFor();
            result = true;
        }
        catch (Exception ex)
        {
            Logger.log(TAG, "Failed to create log", ex);
        }
        return (result);
    }

    /**
     * Uses the app-specific external files directory when it is mounted, and internal storage
     * otherwise. The choice is made once and cached, so every asset path in this activity stays
     * under one root even if storage is mounted or unmounted later.
     */
    @NonNull File getFilesRoot()
    {
        if (filesRoot == null)
        {
            filesRoot = getExternalFilesDir(null);
            if (filesRoot == null || !Environment.getExternalStorageState(filesRoot).equals(Environment.MEDIA_MOUNTED))
                filesRoot = getFilesDir();
            else
                Logger.log(TAG, "Using External Storage");
        }
        return (filesRoot);
    }

    /**
     * Same choice as getFilesRoot, but for the cache. Conversion output therefore lands on
     * external cache when it is mounted, and on internal cache otherwise.
     */
    @NonNull File getCacheRoot()
    {
        if (cacheRoot == null)
        {
            cacheRoot = getExternalCacheDir();
            if (cacheRoot == null || !Environment.getExternalStorageState(cacheRoot).equals(Environment.MEDIA_MOUNTED))
                cacheRoot = getCacheDir();
            else
                Logger.log(TAG, "Using External Storage");
        }
        return (cacheRoot);
    }

    private File getLogFile()
    {
        // The "log" directory sits in internal cache, not under getCacheRoot. mkdir returns false
        // when the directory already exists instead of throwing, so the file path is still
        // returned in that case.
        File dir = new File(getCacheDir(), "log");
        try
        {
            dir.mkdir();
        }
        catch (Exception ex)
        {
            return (null);
        }
        return (new File(dir, "logcat.txt"));
    }

    private void launchStore()
    {
        // The intent is limited to the store app's package, so the app's own listing opens there
        // rather than in a browser. The package name comes from getPackageName.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    private boolean shareLog()
    {
        // The log is dumped fresh before every share. A null mime makes shareFile send it as
        // text/plain.
        if (!writeLog())
            return(false);
        return(shareFile(getLogFile(), null));
    }

    /**
     * The file must lie under a path that the "com.qualalio.carnatica.fileprovider" authority
     * exposes, otherwise getUriForFile throws and false is returned. A null mime shares the file
     * as plain text.
     */
    private boolean shareFile(File file, String mime)
    {
        Uri uri;
        try
        {
            uri = FileProvider.getUriForFile(this, "com.qualalio.carnatica.fileprovider", file);
        }
        catch (Exception ex)
        {
            Logger.log(TAG, "Unable to share file " + file.getPath(), ex);
            return(false);
        }
        if (uri != null)
        {
            Logger.log(TAG, "Share Uri is " + uri, null);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(mime == null ? "text/plain" : mime);
            // If no installed app handles ACTION_SEND for this type, the method returns false
            // instead of showing an empty chooser.
            if (shareIntent.resolveActivity(getPackageManager()) != null)
            {
                startActivity(Intent.createChooser(shareIntent, "Share"));
                return(true);
            }
        }
        return(false);
    }

    /**
     * play=true asks for player focus and play=false asks for recorder focus. The method returns
     * false only when a focus request is refused; every other path returns true, including when
     * the matching controller is null after onDestroy.
     */
    private boolean requestAudioFocus(boolean play)
    {
        String errorString = null;

        // if we already have audio focus we don't need to do anything
        if (play && currentFocusRequest != null)
        {
            recordingActive = (currentFocusRequest == recorderFocusRequest);
            return(true);
        }

        // get PLAY audio focus, if we don't already have it
        if (play && playerFocus == null)
        {
            return(true);
        }
        if (play && !playerFocus.requestFocus(playerFocusRequest))
        {
            errorString = "UNABLE TO GET AUDIOFOCUS FOR PLAY";
        }
        else
            if(play)
            {
                // Records the new holder. focusLost is cleared so that resumeAll is no longer
                // blocked by an earlier loss.
                currentFocusRequest = playerFocusRequest;
                currentFocusOwner = playerFocus;
                focusLost = false;
                recordingActive = false;
                return(true);
            }

        // get RECORD audio focus, if we don't already have it (OR GET IT ALWAYS TO ENSURE THE LISTENER IS REMOVED)
        if (!play && recorderFocus == null)
            return(true);
        if (!play)
        {
            // Player focus is given up first, through the quiet variant, so that only the
            // transient exclusive recorder request is active once recording starts.
            if (currentFocusRequest == playerFocusRequest)
                releaseAudioFocus(false, true);
            if(!recorderFocus.requestFocus(recorderFocusRequest))
                errorString = "UNABLE TO GET AUDIOFOCUS FOR RECORD";
            else
            {
                currentFocusRequest = recorderFocusRequest;
                currentFocusOwner = recorderFocus;
                return(true);
            }
        }

        // if we couldn't get audiofocus, report an error
        if (errorString != null)
        {
            Logger.log(TAG, errorString, null);
            return(false);
        }

        return(true);
    }

    /**
     * quiet=true acts only when the player request is held, and quiet=false only when the recorder
     * request is held; any other pairing returns at once. alreadyReleased=true is used when the
     * system has already taken the focus, so only the local state is cleared and releaseFocus is
     * not called again.
     */
    void releaseAudioFocus(boolean alreadyReleased, boolean quiet)
    {
        if (currentFocusRequest == null)
            return;

        // early out if this is the wrong release call
        if (quiet && currentFocusRequest != playerFocusRequest)
            return;
        if (!quiet && currentFocusRequest != recorderFocusRequest)
            return;

        // release the current focus holder
        if (!alreadyReleased && currentFocusOwner != null)
            currentFocusOwner.releaseFocus(currentFocusRequest);

        currentFocusOwner = null;
        currentFocusRequest = null;
        focusLost = false;
        recordingActive = false;
    }

    private void pauseAll()
    {
        // Pauses the native clock first, then tells Dart, so playback is frozen whether or not the
        // channel exists.
        Logger.log(TAG, "PauseAll", null);
        NativeWrapper.PauseClock();
        if (channel != null)
            channel.invokeMethod("pauseAll", null);
    }

    /**
     * Resumes only when the activity is in the foreground and focus is held. For example, if focus
     * comes back while the activity is paused, nothing resumes until onResume calls this method
     * again and both flags are clear.
     */
    private void resumeAll()
    {
        Logger.log(TAG, "ResumeAll", null);
        if (!activityPaused && !focusLost)
        {
            if (channel != null)
                channel.invokeMethod("resumeAll", null);
            NativeWrapper.ResumeClock();
        }
    }

    // STOPS the listening process
    private void stopRecording(boolean abort, boolean expired)
    {
        NativeWrapper.StopRecording(abort || expired);
        if (preview != null && preview.isSessionActive())
            preview.resumePreview();

        // Set when playback was started while the recorder focus was held; that playback is paused
        // along with the recording.
        if (recordingActive)
        {
            if (channel != null)
                channel.invokeMethod("pauseAll", null);
        }
        releaseAudioFocus(expired, false);
        if (expired)
        {
            if (channel != null)
                channel.invokeMethod("recordingStopped", null);
        }
    }

    // STARTS recording; returns a negative error code on failure
    int startRecording(int ticks, int offset)
    {
        // check if we have mic permission
        if (!hasPermissions(REQUEST_MIC))
        {
            return(-100);
        }

        // check if we have audio focus
        if (!requestAudioFocus(false))
        {
            return(-200);
        }

        // start the native recorder, then the camera recording if a camera session is active
        int result = NativeWrapper.StartRecording(ticks, offset);
        if (result < 0)
            return (result);

        // Camera recording is attempted only when startMuxing configured the muxer with useCamera
        // and a CameraRecorder exists. If the session is not active, only the native recording
        // runs and 0 is returned.
        if (recorder != null && recorder.useCamera && preview != null)
        {
            if (preview.isSessionActive() && !preview.startRecordingRequest())
            {
                stopRecording(true, false);
                return(-300);
            }
        }
        return (0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // GeneratedPluginRegistrant.registerWith registers the app's Flutter plugins with this
        // activity.
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);

        // INITIALIZE RECORDING AUDIOFOCUS
        recorderFocusListener = new RecorderAudioFocusListener();
        recorderFocus = new AudioFocusController(this);
        // The recorder asks for transient exclusive focus and the player, below, asks for plain
        // permanent focus. Both use media usage. Each builder gets the listener produced by its
        // own controller's createListener.
        AudioFocusConfig.AudioFocusConfigBuilder builder = new AudioFocusConfig.AudioFocusConfigBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        builder.setFocusChangeListener(recorderFocus.createListener(recorderFocusListener));
        AudioAttributesCompat.Builder abuilder = new AudioAttributesCompat.Builder();
        abuilder.setUsage(AudioAttributesCompat.USAGE_MEDIA);
        builder.setAudioAttributes(abuilder.build());
        recorderFocusRequest = builder.build();

        // INITIALIZE PLAYBACK AUDIOFOCUS
        playerFocusListener = new PlayerAudioFocusListener();
        playerFocus = new AudioFocusController(this);
        builder = new AudioFocusConfig.AudioFocusConfigBuilder(AudioManager.AUDIOFOCUS_GAIN);
        builder.setFocusChangeListener(playerFocus.createListener(playerFocusListener));
        abuilder = new AudioAttributesCompat.Builder();
        abuilder.setUsage(AudioAttributesCompat.USAGE_MEDIA);
        builder.setAudioAttributes(abuilder.build());
        playerFocusRequest = builder.build();

        // HANDLE HEADSET PLUG/UNPLUG
        headsetReceiver = new HeadsetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Receives both wired plug changes and the becoming-noisy broadcast. It is registered here
        // and unregistered in onDestroy.
        registerReceiver(headsetReceiver, intentFilter);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The device callback exists only on API 23 and later. The first scan runs before the
        // callback field is set. The receiver's sticky plug broadcast is delivered later on the
        // main thread, finds audioDeviceCallback non-null, and is ignored, so the full device scan
        // decides the initial state.
        if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            refreshHeadphoneStatus();
            audioDeviceCallback = new AudioDeviceListener();
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        }

        // Holds video frames for the muxer. startMuxing empties it on each non-audio start.
        framesDir = new File(getCacheDir(), "_frames");
        framesDir.deleteOnExit();

        // REGISTER FOR NATIVE CALLBACKS
        nativeReceiver = new NativeCallbackReceiver();
        // The channel is created only when native init returns zero or more. Otherwise no call
        // handler is ever set, and every "channel != null" check in the callbacks skips sending.
        int result = NativeWrapper.init(this, nativeReceiver);
        if (result >= 0)
            registerChannel();
    }

    /**
     * Teardown runs roughly in reverse: camera, muxer and texture are released first, then the
     * channel handler is cleared so no further Dart calls arrive, and only then is the native side
     * shut down. recorder.stop is given null because there is no Dart call waiting to be answered.
     */
    @Override
    protected void onDestroy()
    {
        if (preview != null)
        {
            preview.release();
        }
        if (recorder != null)
        {
            recorder.stop(null);
            recorder = null;
        }
        if (textureEntry != null)
        {
            textureEntry.release();
            textureEntry = null;
        }

        if (channel != null)
        {
            channel.setMethodCallHandler(null);
            channel = null;
        }

        NativeWrapper.Shutdown();

        if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (audioDeviceCallback != null)
            {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
                audioDeviceCallback = null;
            }
        }
        audioManager = null;
        if (headsetReceiver != null)
        {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }

        // Both variants are called because each acts only when its own request type is held, so
        // together they clear whichever focus remains.
        releaseAudioFocus(false, true);
        releaseAudioFocus(false, false);
        recorderFocusRequest = null;
        recorderFocus = null;
        recorderFocusListener = null;
        playerFocusRequest = null;
        playerFocus = null;
        playerFocusListener = null;
        super.onDestroy();
    }


    /**
     * Scans every output device. A wired headphone, wired headset, USB headset, Bluetooth SCO,
     * Bluetooth A2DP or USB device output counts as earphones. For example, connecting an A2DP
     * headset fires onAudioDevicesAdded, the scan finds it, earphonesPlugged becomes true, and
     * Dart gets "onEarPhonesPlugged".
     */
    private void refreshHeadphoneStatus()
    {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        boolean lastStatus = earphonesPlugged;

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        earphonesPlugged = false;
        for (AudioDeviceInfo d : devices)
        {
            if (d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || d.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || d.getType() == AudioDeviceInfo.TYPE_USB_DEVICE)
            {
                earphonesPlugged = true;
                break;
            }
        }

        // The native side is told the state on every scan, but Dart hears only about changes,
        // through the comparison with lastStatus.
        NativeWrapper.SetTrackMuxing(earphonesPlugged);
        Logger.log(TAG, earphonesPlugged ? "RefreshHeadphoneStatus:Earphones plugged in" : "RefreshHeadphoneStatus:Earphones NOT plugged in");
        if (channel != null && lastStatus != earphonesPlugged)
        {
            channel.invokeMethod(earphonesPlugged ? "onEarPhonesPlugged" : "onEarPhonesUnplugged", null);
        }
    }

    /**
     * Non-null only after a successful registration on API 23 or later. HeadsetReceiver uses it as
     * the sign that device scanning is active.
     */
    private AudioDeviceListener audioDeviceCallback;
    @TargetApi(Build.VERSION_CODES.M)
    private class AudioDeviceListener extends AudioDeviceCallback
    {
        public AudioDeviceListener()
        {
            super();
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
        {
            refreshHeadphoneStatus();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
        {
            refreshHeadphoneStatus();
        }
    }

    private class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The sticky plug broadcast delivered on registering knows only wired headsets; the
            // device scan has already set the state from every output.
            if (isInitialStickyBroadcast() && audioDeviceCallback != null)
                return;
            boolean lastStatus = earphonesPlugged;
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) 
            {
                // Only state 1 means plugged in. Any other value, including a missing extra
                // (default 0), counts as unplugged.
                int state = intent.getIntExtra("state", 0);
                earphonesPlugged = (state == 1);
                Logger.log(TAG, earphonesPlugged ? "AudioStateReceiver:Earphones plugged in" : "AudioStateReceiver:Earphones NOT plugged in");
            }
            else if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // The becoming-noisy broadcast carries no state and is treated as an unplug. Audio
                // routing is about to move to the speaker.
                earphonesPlugged = false;
                Logger.log(TAG, "AudioStateReceiver:Earphones removed");
            }

            NativeWrapper.SetTrackMuxing(earphonesPlugged);
            if (channel != null && lastStatus != earphonesPlugged)
            {
                channel.invokeMethod(earphonesPlugged ? "onEarPhonesPlugged" : "onEarPhonesUnplugged", null);
            }
        }
    }

    /**
     * Focus events for playback. A transient loss sets focusLost and pauses everything. Regaining
     * focus clears focusLost and calls resumeAll, which still waits if the activity is paused. A
     * permanent loss pauses Dart and clears the focus state without releasing, since the focus is
     * already gone. setVolume is ignored and isPlaying returns true.
     */
    class PlayerAudioFocusListener implements AudioPlayer
    {
        @Override
        public void setVolume(float volume)
        {
        }

        @Override
        public void play()
        {
            Logger.log(TAG, "Resumed audio focus for PLAYER", null);
            focusLost = false;
            resumeAll();
        }

        @Override
        public void pause()
        {
            Logger.log(TAG, "Paused audio focus for PLAYER", null);
            focusLost = true;
            pauseAll();
        }

        @Override
        public boolean isPlaying()
        {
            return(true);
        }

        @Override
        public void stop()
        {
            Logger.log(TAG, "Lost audio focus for PLAYER", null);
            if (channel != null)
                channel.invokeMethod("pauseAll", null);
            releaseAudioFocus(true, true);
        }
    }

    // LISTENER FOR RECORDING AUDIOFOCUS - STOPS THE RECORDER WHEN FOCUS IS PAUSED OR LOST
    class RecorderAudioFocusListener implements AudioPlayer
    {
        @Override
        public void setVolume(float volume)
        {
        }

        @Override
        public void play()
        {
            Logger.log(TAG, "Resumed audio focus for RECORDER", null);
        }

        @Override
        public void pause()
        {
            Logger.log(TAG, "Paused audio focus for RECORDER", null);
            stopRecording(false, true);
        }

        @Override
        public boolean isPlaying()
        {
            return(NativeWrapper.IsRecording());
        }

        @Override
        public void stop()
        {
            Logger.log(TAG, "Lost audio focus for RECORDER", null);
            stopRecording(false, true);
        }
    }

    @Override
    protected void onPause()
    {
        Logger.log(TAG, "Paused", null);
        // The flag is set before pauseAll, so a focus change arriving while paused cannot resume
        // playback.
        activityPaused = true;
        pauseAll();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Logger.log(TAG, "Resumed", null);
        // The flag is cleared before resumeAll, which still stays paused if focus was lost.
        activityPaused = false;
        resumeAll();
        super.onResume();
    }

    /**
     * Unpacks the archive found at getCacheFile(name) into the asset directory, after clearing
     * both the old asset directory and the old conversion directory. It then replaces the metadata
     * directory with a single "<version>.ver" marker and deletes the archive. Dart gets
     * "bundleLoaded" with name, success flag and token.
     */
    public class BundleLoadTask extends AsyncTask<String, Integer, Boolean>
    {
        String bundleName; 
        long token;

        BundleLoadTask(String name, int version, long token)
        {
            this.bundleName = name;
            this.bundleVersion = version;
            this.token = token;
        }

        int bundleVersion;

        protected Boolean doInBackground(String... params)
        {
            File bundleFile = getCacheFile(bundleName);
            File extractTo = getAssetDir(bundleName);
            File convertDir = getConvertDir(bundleName);

            boolean result = true;
            try
            {
                // Old extracted files and old conversions are removed first, so files left over
                // from a previous version cannot mix with the new contents.
                deleteRecursively(extractTo);
                deleteRecursively(convertDir);

                extractTo.mkdirs();

                FileInputStream fis = new FileInputStream(bundleFile);
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

                ZipEntry ze;
                int size;
                byte[] buffer = new byte[1024];
                while ((ze = zis.getNextEntry()) != null)
                {
                    String filename = ze.getName();

                    // reject entries that would be written outside the extraction directory
                    File entryFile = new File(extractTo, filename);
                    // Each entry must resolve strictly inside the extraction directory. "../x",
                    // for example, canonicalises outside it, throws, and fails the whole load. The
                    // trailing separator stops a sibling path such as "<dir>-other" from matching
                    // by prefix, and it also rejects an entry that resolves to the directory
                    // itself.
                    if (!entryFile.getCanonicalPath().startsWith(extractTo.getCanonicalPath() + File.separator))
                        throw new IOException("Bundle entry outside of target directory: " + filename);

                    // Need to create directories if not exists, or
                    // it will generate an Exception...
                    if (ze.isDirectory())
                    {
                        File fmd = new File(extractTo, filename);
                        fmd.mkdirs();
                        continue;
                    }
                    // No parent directory is created for a file entry. The archive must list a
                    // directory entry before the files inside it, or FileOutputStream throws and
                    // the load fails.
                    File file = new File(extractTo, filename);
                    FileOutputStream fos = new FileOutputStream(file);

                    while ((size = zis.read(buffer)) != -1)
                    {
                        fos.write(buffer, 0, size);
                    }

                    fos.close();
                    zis.closeEntry();
                    // Fires once per extracted file, never for directory entries. It runs on the
                    // background thread, but the receiver only posts a message to the main-thread
                    // handler.
                    if (nativeReceiver != null)
                        nativeReceiver.assetLoaded(bundleName);
                }
                zis.close();
            }
            catch (IOException e)
            {
                result = false;
                Logger.log(TAG, "LoadAssetBundles failed while unpacking bundle " + bundleName, e);
            }

            File bundleDir = getBundleDir(bundleName);
            try
            {
                // The metadata directory is deleted and recreated, so it ends up holding exactly
                // the one marker file and getBundleVersion cannot find a stale version.
                deleteRecursively(bundleDir);
            }
            catch (Exception e)
            {
                result = false;
                Logger.log(TAG, "LoadAssetBundles failed while deleting existing bundle " + bundleName, e);
            }

            try
            {
                bundleDir.mkdirs();

                // The marker is an empty file whose name carries the value. Version 7, for
                // example, produces "7.ver".
                File ver = new File(bundleDir, bundleVersion + ".ver");
                ver.createNewFile();
            }
            catch (Exception e)
            {
                result = false;
                Logger.log(TAG, "LoadAssetBundles failed creating metadata for extracted bundle " + bundleName, e);
            }

            try
            {
                bundleFile.delete();
            }
            catch (Exception e)
            {
                Logger.log(TAG, "Unable to delete downloaded bundle.Exception ", e);
            }

            return(result);
        }

        /**
         * Runs on the main thread. The token from the loadBundle call is echoed back so that Dart
         * can match the reply to its request.
         */
        protected void onPostExecute(Boolean result)
        {
            if (channel != null)
            {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("name", bundleName);
                data.put("success", result);
                data.put("token", token);
                Logger.log(TAG, "BundleLoad "+ (result ? "Succeeded" : "Failed") + " for " + bundleName, null);
                channel.invokeMethod("bundleLoaded", data);
            }
        }
    }

    /**
     * Zips the direct children of the asset directory into the archive at getCacheFile(name). Each
     * entry is named by the child's file name with no path prefix. Dart receives "bundleCreated",
     * with the archive path under "out" on success.
     */
    public class BundleCreateTask extends AsyncTask<String, Integer, Boolean>
    {
        String bundleName; 
        String outPath; 

        BundleCreateTask(String name)
        {
            this.bundleName = name;
        }

        protected Boolean doInBackground(String... params)
        {
            boolean result = false;
            byte[] buffer = new byte[1024];

            File bundleFile = getCacheFile(bundleName);
            try
            {
                File assetDir = getAssetDir(bundleName);

                try 
                {
                    // Removes any previous archive so that the new zip starts empty.
                    bundleFile.delete();
                }
                catch (Exception ex)
                {
                    Logger.log(TAG, "AssetBundleCreate Unable to previous delete bundle file.Exception ", ex);
                }

                FileOutputStream fos = new FileOutputStream(bundleFile);
                ZipOutputStream zipOut = new ZipOutputStream(fos);

                if (assetDir.isDirectory())
                {
                    File files[] = assetDir.listFiles();
                    for (int p = 0; p < files.length; p++)
                    {
                        Logger.log(TAG, "Adding " + files[p].getName(), null);

                        FileInputStream in = new FileInputStream(files[p]);
                        zipOut.putNextEntry(new ZipEntry(files[p].getName()));

                        int read;
                        while ((read = in.read(buffer)) > 0)
                        {
                            zipOut.write(buffer, 0, read);
                        }
                        zipOut.closeEntry();
                        in.close();

                        // Progress event sent after each file, carrying the total count, so the
                        // receiver can show, for example, 3 of 10.
                        if (nativeReceiver != null)
                            nativeReceiver.assetBundled(bundleName, files.length);
                    }
                    zipOut.close();
                    result = true;
                }
                else
                    Logger.log(TAG, "CreateAssetBundle failed - not a directory " + bundleName, null);
            }
            catch (IOException e)
            {

                Logger.log(TAG, "CreateAssetBundle failed while creating bundle " + bundleName, e);
            }
            // On failure the partial archive is removed, and outPath stays null so that no "out"
            // key is sent.
            if (!result)
            {
                try
                {
                    bundleFile.delete();
                }
                catch (Exception ex)
                {
                    Logger.log(TAG, "Unable to delete failed bundle file.Exception ", ex);
                }
            }
            if (result)
                outPath = bundleFile.getPath();
            return(result);
        }

        protected void onPostExecute(Boolean result)
        {
            if (channel != null)
            {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("name", bundleName);
                data.put("success", result);
                if (result)
                    data.put("out", outPath);

                Logger.log(TAG, "BundleCreate "+ (result ? "Succeeded" : "Failed") + " for " + bundleName, null);

                channel.invokeMethod("bundleCreated", data);
            }
        }
    }

    public class ConnectionCheckTask extends AsyncTask<Void, Void, Boolean>
    {
        String connectionId;
        ConnectionCheckTask(String id)
        {
            connectionId = id;
        }

        /**
         * Reachability is tested as a TCP connect (port 53 by default) with a 1 second timeout. Any
         * IOException, including a timeout, counts as not connected.
         */
        protected Boolean doInBackground(Void... voids)
        {
            boolean res = false;
            // try-with-resources closes the socket whether or not the connect succeeds.
            try (Socket socket = new Socket()) {
                int timeoutMs = 1000;
                // The address comes from settings whose defaults are the public DNS server.
                SocketAddress socketAddress = new InetSocketAddress(System.getProperty("carnatica.connection.host", "8.8.8.8"), Integer.getInteger("carnatica.connection.port", 53));
                socket.connect(socketAddress, timeoutMs);
                res = true;
            } 
            catch (IOException e) 
            {
            }
            return(res);
        }

        // Once execution is finished push result
        protected void onPostExecute(Boolean connected)
        {
            if (channel != null)
            {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("id", connectionId);
                data.put("connected", connected);
                channel.invokeMethod("connectionResult", data);
            }
        }
    }

    @Keep
    public class NativeCallbackReceiver implements NativeWrapper.Callback
    {
        public void tick(int ticks)
        {
            // If the channel is active, push the event to dart
            if (channel != null)
            {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("ticks", ticks);
                data.put("method", "tick");
                Message m = Message.obtain();
                m.obj = data;
                handler.sendMessage(m);
            }
        }
        public void play(int playPauseId, int op, int data)
        {
            // If the channel is active, push the event to dart
            if (channel != null)
            {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("playerId", playPauseId);
                map.put("event", op);
                map.put("data", data);
                map.put("method", "playbackEvent");
                Message m = Message.obtain();
                // A stop event first posts a what=1 message so that the keep-screen-on flag is
                // checked. The event itself follows in a newly obtained Message, because a Message
                // that has been sent cannot be sent again.
                if (op == 0) // stop event
                {
                   m.what = 1; // stop keep screen on
                   handler.sendMessage(m);
                }
                m = Message.obtain();
                m.obj = map;
                handler.sendMessage(m);
            }
        }
        public void assetBundled(String name, int filesCount)
        {
            if (channel != null)
            {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("method", "assetBundled");
                data.put("name", name);
                data.put("total", filesCount);
                Message m = Message.obtain();
                m.obj = data;
                handler.sendMessage(m);
            }
        }
        public void assetLoaded(String name)
        {
            if (channel != null)
            {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("method", "assetLoaded");
                data.put("name", name);
                Message m = Message.obtain();
                m.obj = data;
                handler.sendMessage(m);
            }
        }
        public void segment(int segment, float pitch, int noteOffset)
        {
            // If the channel is active, push the event to dart
            if (channel != null)
            {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("event", segment);
                data.put("eventData", pitch);
                data.put("eventData2", noteOffset);
                data.put("method", "pitchSegment");
                Message m = Message.obtain();
                m.obj = data;
                handler.sendMessage(m);
            }
        }
        public void pitch(float pitch, int ticks)
        {
            // If the channel is active, push the event to dart
            if (channel != null)
            {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("value", pitch);
                data.put("counter", ticks);
                data.put("method", "pitchSample");
                Message m = Message.obtain();
                m.obj = data;
                handler.sendMessage(m);
            }
        }

        /**
         * Not routed through the handler: the muxer gets the audio position directly on the
         * calling thread.
         */
        public void mux(int pos)
        {
            if (recorder != null)
                recorder.onAudioCallback(pos);
        }

        /**
         * what=1 only clears the keep-screen-on flag. Every other message, with the default what
         * of 0, carries a map whose "method" entry names the Dart method, and the whole map, that
         * key included, is sent as the arguments.
         */
        private  Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // keep screen on logic
                if (msg.what == 1)
                    clearKeepScreenOn();
                else
                // handle native event
                if (channel != null)
                {
                    Map<String, Object> data = (Map<String, Object>) msg.obj;
                    channel.invokeMethod((String)data.get("method"), data);
                }
            }
        };
    }

    /**
     * The flag is cleared only when nothing native is playing or recording. For example, stopping
     * one player while a recording runs leaves the screen on.
     */
    private void clearKeepScreenOn()
    {
        if (!NativeWrapper.IsPlaying() && !NativeWrapper.IsRecording())
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Success requires every requested permission to be granted. The request code picks the event
     * family: REQUEST_VIDEO gives video*, REQUEST_FILE gives file*, and any other code gives the
     * plain permissionGranted or permissionDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        boolean success = true;
        for (int result : grantResults)
            success = success && (result == PackageManager.PERMISSION_GRANTED);
        if (channel != null)
        {
            channel.invokeMethod((requestCode == REQUEST_VIDEO) ? (success ? "videoPermissionGranted" : "videoPermissionDenied") : (requestCode == REQUEST_FILE) ? (success ? "filePermissionGranted" : "filePermissionDenied") : (success ? "permissionGranted" : "permissionDenied"), null);
        }
    }

    private void registerChannel()
    {
        channel = new MethodChannel(getFlutterView(), CHANNEL);
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler()
        {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result)
            {
                switch (call.method)
                {
                    case "getVersion":
                    {
                        // Returns the OS release string, the app version name and the integer
                        // version code.
                        PackageManager manager = getPackageManager();
                        PackageInfo packageInfo;
                        try
                        {
                            packageInfo = manager.getPackageInfo(getPackageName(), 0);
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            result.error("-1", null, null);
                            return;
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("osversion", Build.VERSION.RELEASE);
                        map.put("version", packageInfo.versionName);
                        map.put("buildNumber", packageInfo.versionCode);
                        result.success(map);
                    }
                    break;

                    // Only starts the task. The reply is null at once, and the real answer comes
                    // later as "connectionResult".
                    case "connectionCheck":
                    {
                        new ConnectionCheckTask(call.argument("id")).execute();
                        result.success(null);
                    }
                    break;

                    case "getBundleVersion":
                    {
                        String name = call.argument("name");
                        if (name == null)
                            result.error("Invalid arguments", null, null);
                        else
                            result.success(getBundleVersion(name));
                    }
                    break;

                    // The path where the downloaded archive must sit before loadBundle, because
                    // BundleLoadTask reads from this same getCacheFile mapping.
                    case "getBundleArchivePath":
                    {
                        String name = call.argument("name");
                        String filepath = getCacheFile(name).getPath();
                        result.success(filepath);
                    }
                    break;

                    // A negative version is rejected. The token must be a number, since it is cast
                    // to Number. The reply true means only that the task was started; the outcome
                    // arrives as "bundleLoaded".
                    case "loadBundle":
                    {
                        String name = call.argument("name");
                        int version = call.argument("version");
                        long token = ((Number) call.argument("token")).longValue();
                        if (name == null || version < 0)
                        {
                            result.error("Invalid arguments", null, null);
                        }
                        else
                        {
                            BundleLoadTask task = new BundleLoadTask(name, version, token);
                            task.execute();
                            result.success(true);
                        }
                    }
                    break;

                    // Replies true once the task is started. The archive path comes later in
                    // "bundleCreated".
                    case "createBundle":
                    {
                        String name = call.argument("name");
                        BundleCreateTask task = new BundleCreateTask(name);
                        task.execute();
                        result.success(true);
                    }
                    break;

                    case "onEarPhones":
                    {
                        result.success(earphonesPlugged);
                    }
                    break;

                    case "shareLog":
                    {
                        result.success(shareLog());
                    }
                    break;
 
                    case "shareFile":
                    {
                        String filePath =call.argument("path");
                        // mime is optional; without it the file is shared as text/plain.
                        String mime = call.hasArgument("mime")?call.argument("mime"):null;
                        result.success(shareFile(new File(filePath), mime));
                    }
                    break;

                    case "clearLog":
                    {
                        result.success(clearLog());
                    }
                    break;

                    case "getLogs":
                    {
                        // logSys is present only when the logcat dump succeeded. logApp may be
                        // null, for example after clearLog.
                        Map<String, Object> map = new HashMap<>();
                        if (writeLog())
                            map.put("logSys", getLogFile().getPath());
                        map.put("logApp", Logger.appLog);
                        result.success(map);
                    }
                    break;

                    // Shares the first file in the asset directory whose name contains the given
                    // string. List order is unspecified, so when several names match, any one of
                    // them may be picked.
                    case "shareAsset":
                    {
                        String asset =call.argument("path");
                        File path = getAssetDir(asset);
                        String name= call.argument("file");
                        String files[] = path.list(
                                new FilenameFilter()
                                {
                                    @Override
                                    public boolean accept(File dir, String file)
                                    {
                                        return(file.contains(name));
                                    }
                                }
                        );
                        if (files == null || files.length == 0)
                        {
                            result.success(false);
                        }
                        else
                        {
                            // The mime type is guessed from a substring: ".mp4" gives video/mp4
                            // and ".mp3" gives audio/mpeg. Any other name stays null and is shared
                            // as text/plain.
                            String mime = null;
                            if (files[0].contains(".mp4"))
                                mime = "video/mp4";
                            else
                            if (files[0].contains(".mp3"))
                                mime = "audio/mpeg";
                            result.success(shareFile(new File(path, files[0]), mime));
                        }
                    }
                    break;

                    case "launchStore":
                    {
                        launchStore();
                        result.success(null);
                    }
                    break;

                    // "mailto:" with an email uses ACTION_SENDTO and puts the address in
                    // EXTRA_EMAIL, with an optional subject. "wa" is rewritten to a messaging
                    // app's send link built from phone and optional text. Any other url opens with
                    // ACTION_VIEW. The reply is false when no app can handle the intent.
                    case "launchURL":
                    {
                        String action = Intent.ACTION_VIEW;
                        String url = call.argument("url");
                        String email = call.argument("email");
                        String subject = null;
                        if (url.equals("mailto:"))
                        {
                            if (email != null)
                                action = Intent.ACTION_SENDTO;
                            if (call.hasArgument("subject"))
                                subject = call.argument("subject");
                        }
                        else if (url.equals("wa"))
                        {
                            url = "whatsapp://send?phone=" + call.argument("phone");
                            String text = call.argument("text");
                            if (text != null)
                                url += "&text=" + text;
                        }

                        Intent intent = new Intent(action);
                        intent.setData(Uri.parse(url));
                        if (email != null)
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        if (subject != null)
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        if(intent.resolveActivity(getPackageManager()) != null)
                        {
                            startActivity(intent);
                            result.success(true);
                        }
                        else
                            result.success(false);
                    }
                    break;

                    // Returns the root chosen by getFilesRoot, so Dart builds its asset paths
                    // under the same storage this activity uses.
                    case "getMediaRoot":
                    {
                        result.success(getFilesRoot().getAbsolutePath());
                    }
                    break;

                    case "getConversionRoot":
                    {
                        result.success(getCacheRoot().getAbsolutePath());
                    }
                    break;

                    // The type defaults to REQUEST_MIC. The reply is null at once, and the grant
                    // or denial arrives later from onRequestPermissionsResult.
                    case "requestPermission":
                    {
                        int request =  call.hasArgument("type")? (int)call.argument("type") : REQUEST_MIC;
                        requestPermission(request);
                        result.success(null);
                    }
                    break;
                    
                    case "checkPermission":
                    {
                        int request = call.hasArgument("type") ? (int)call.argument("type") : REQUEST_MIC;
                        result.success(hasPermissions(request));
                    }
                    break;

                    // Looks in the asset directory first and then in the conversion directory. The
                    // reply is null when the file exists in neither.
                    case "getAssetFilePath":
                    {
                        String stem = call.argument("path");
                        String name = call.argument("file");
                        File path = getAssetDir(stem);
                        File file = new File(path.getPath(), name);
                        if (!file.exists())
                        {
                            file = new File(getConvertDir(stem).getPath(), name);
                            if (!file.exists())
                            {
                                result.success(null);
                                break;
                            }
                        }
                        result.success(file.getPath());
                    }
                    break;

                    // Refuses with "-200" while native muxing or the video muxer is already
                    // running. For video it empties the frames directory and reports its path.
                    // "space" reports the usable bytes of the output directory.
                    case "startMuxing":
                    {
                        if (NativeWrapper.IsMuxing() || (recorder != null && recorder.isRecording()))
                        {
                            result.error("" + -200, null, null);
                            break;
                        }
                        String path = call.argument("path");
                        String assetName = call.argument("key");
                        boolean useCamera = call.hasArgument("useCamera") ? (boolean)call.argument("useCamera") : false;
                        boolean audioOnly = call.hasArgument("audioOnly") ? (boolean)call.argument("audioOnly") : false;
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        File dir = getAssetDir(path);
                        String outPath = null;
                        try
                        {
                            dir.mkdirs();
                            data.put("space", dir.getUsableSpace());

                            if (!audioOnly)
                            {
                                File[] files = framesDir.listFiles();
                                if (files != null)
                                {
                                    for (File f : files)
                                        f.delete();
                                }
                                framesDir.mkdirs();
                                data.put("frames", framesDir.getPath());
                            }
                        }
                        catch (Exception ex)
                        {
                            Logger.log(TAG, "Unable to create output path.Exception ", ex);
                            result.error(Integer.toString(-3), null, null);
                            break;
                        }

                        int bitRate=1;
                        int sampleRate= 2;

                        // Any result of zero or below is an error and is sent as its own code. A
                        // positive result is passed on to recorder.start.
                        int res  = NativeWrapper.StartMuxing(bitRate);
                        if (res <= 0)
                        {
                            result.error(""+res, null, null);
                            break;
                        }

                        NativeWrapper.SetTrackMuxing(earphonesPlugged);

                        boolean debug = call.hasArgument("debug") ? (boolean)call.argument("debug") : false;
                        if (debug)
                        {
                            String debugFileName = new File(getCacheDir(), "mux").getPath();
                            NativeWrapper.SetMuxDebugFile(debugFileName);
                            data.put("debug", debugFileName);
                        }

                        if (dir != null)
                            outPath = new File(dir, assetName).getPath();

                        // create new media muxer
                        if (recorder == null)
                            recorder = new VideoMuxer();
                        int resolution = call.hasArgument("resolution") ? (int)call.argument("resolution") : 720;
                        recorder.useCamera = useCamera;
                        // Video without the camera replies with data at once. For the camera case,
                        // when recorder.start succeeds, a Flutter texture is created for the
                        // preview. Audio-only, or a video start that fails without the camera,
                        // falls back to the native writer through SetMuxOutFile. Anything else,
                        // including a missing texture, ends in "-1000".
                        if (!audioOnly && recorder.start(NativeWrapper.muxContext, bitRate, sampleRate, res, resolution, framesDir, BitmapFactory.decodeResource(getResources(), useCamera ? R.drawable.watermark_sing : R.drawable.watermark), outPath))
                        {
                            if (!useCamera)
                            {
                                result.success(data);
                                break;
                            }
                            if (textureEntry == null)
                                textureEntry = getFlutterView().createSurfaceTexture();
                            if (textureEntry != null)
                            {
                                data.put("textureId", textureEntry.id());
                                if (preview == null)
                                    preview = new CameraRecorder(MainActivity.this);
                                // No reply is sent here: result and data are handed to
                                // preview.configure. texScale is stored on the muxer and also
                                // reported to Dart as "textureRatio".
                                recorder.texScale = preview.configure(textureEntry.surfaceTexture(), recorder.cameraTexture, result, data);
                                data.put("textureRatio", recorder.texScale);
                                break;
                            }
                        }
                        else if ((audioOnly || !useCamera) && NativeWrapper.SetMuxOutFile(outPath) >= 0)
                        {
                            result.success(data);
                            break;
                        }
                        result.error(Integer.toString(-1000), null, null);
                    }
                    break;

                    // When the video muxer is recording, the reply is left to recorder.stop, which
                    // receives result. Otherwise the native stop's boolean is the reply. The
                    // camera recorder is released either way.
                    case "stopMuxing":
                    {
                        boolean stopped = NativeWrapper.StopMuxing();

                        if (preview != null)
                            preview.release();

                        if (recorder != null && recorder.isRecording())
                        {
                            recorder.stop(result);
                        }
                        else
                            result.success(stopped);
                    }
                    break;

                    case "recordFrame":
                    {
                        // A static frame is possible only while the video muxer is recording;
                        // otherwise the reply is "-100".
                        if (recorder == null || !recorder.isRecording())
                            result.error(Integer.toString(-100), null, null);
                        else
                        {
                            recorder.onStaticFrame();
                            result.success(0);
                        }
                    }
                    break;

                    case "setVolume":
                    {
                        NativeWrapper.SetPlaybackVolume((Integer)call.argument("playerId"), (Double)call.argument("volumeLevel"));
                        result.success(null);
                    }
                    break;

                    case "startClock":
                    {
                        int tickIntervalMs = call.argument("tickIntervalMs");
                        // A negative native result becomes the error code string. Otherwise the
                        // value is returned to Dart.
                        int res = NativeWrapper.StartClock(tickIntervalMs);
                        if (res < 0)
                            result.error(Integer.toString(res), null, null);
                        else
                            result.success(res);
                    }
                    break;

                    case "stopClock":
                    {
                        NativeWrapper.StopClock();
                        result.success(null);
                    }
                    break;

                    case "startTicks":
                    {
                        NativeWrapper.StartTicks();
                        result.success(null);
                    }
                    break;

                    case "stopTicks":
                    {
                        NativeWrapper.StopTicks();
                        result.success(null);
                    }
                    break;

                    case "resetClock":
                    {
                        int initialTicks =  call.hasArgument("startTicks") ? (int)call.argument("startTicks") : 0;
                        NativeWrapper.ResetClock(initialTicks);
                        result.success(null);
                    }
                    break;

                    case "startRecording":
                    {
                        // processAfterTicks defaults to -1 and gain to 0. The screen is kept on
                        // only after a successful start. Error codes come from startRecording.
                        int ticks =  call.hasArgument("processAfterTicks") ? (int)call.argument("processAfterTicks") : -1;
                        int offset = call.hasArgument("gain") ? (int)call.argument("gain") : 0;
                        int res = startRecording(ticks, offset);
                        if (res < 0)
                            result.error(Integer.toString(res), null, null);
                        else
                        {
                            result.success(res);
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                    break;

                    case "setMicGain":
                    {
                        NativeWrapper.SetMicGain((int)call.argument("gain"));
                        result.success(null);
                    }
                    break;

                    case "stopRecording":
                    {
                        boolean abort =  call.hasArgument("abort") ? (boolean)call.argument("abort") : false;
                        // Called with expired=false, so Dart gets no "recordingStopped" event for
                        // a stop it asked for. The screen flag is cleared only if nothing else is
                        // active.
                        stopRecording(abort, false);
                        result.success(null);
                        clearKeepScreenOn();
                    }
                    break;

                    case "play":
                    {
                        // Player focus is taken first; a refusal gives "-200" before any argument
                        // is read. An empty or missing "keys" list gives "-1".
                        if (!requestAudioFocus(true))
                        {
                            result.error(Integer.toString(-200), null, null);
                            break;
                        }

                        ArrayList<String> keys = call.argument("keys");
                        if (keys == null || keys.size() == 0)
                        {
                            result.error(Integer.toString(-1), null, null);
                            break;
                        }

                        ArrayList<Integer> durations = call.hasArgument("itemDurations") ? (ArrayList<Integer>)call.argument("itemDurations") : null;

                        String resFile =  call.argument("path");

                        boolean resetRequested = call.hasArgument("resetTicks") ? (boolean)call.argument("resetTicks") : false;
                        int resetTicks =    call.hasArgument("resetToTicks")   ? (Integer)call.argument("resetToTicks")   : -1;
                        int startTicks =    call.hasArgument("startAfterTicks") ? (Integer)call.argument("startAfterTicks")   : -1;
                        int stopTicks =    call.hasArgument("playForTicks") ? (Integer)call.argument("playForTicks")   : 0;
                        int loopCount =    call.hasArgument("loop") ? (Integer)call.argument("loop")   : 0;
                        double volume =    call.hasArgument("volumeLevel") ? (Double)call.argument("volumeLevel")   : 1.0;
                        int playerId =    call.hasArgument("playerId") ? (Integer)call.argument("playerId")   : 0;
                        int frameDuration =    call.hasArgument("frameDuration") ? (Integer)call.argument("frameDuration")   : 0;
                        ArrayList<Integer> markerTimes = call.hasArgument("markerDurations") ? (ArrayList<Integer>)call.argument("markerDurations") : null;
                        int offsetTime1 =    call.hasArgument("from") ? (Integer)call.argument("from")   : -1;
                        int offsetTime2 =    call.hasArgument("to") ? (Integer)call.argument("to")   : -1;
                        // "record" turns on pause-on-end and passes the internal cache path to the
                        // native player; "trim" sets pause-on-first-song. Without these arguments,
                        // null and false are passed.
                        boolean pauseOnEnd =    call.hasArgument("record") ? (boolean)call.argument("record")   : false;
                        boolean pauseOnFirstSong =    call.hasArgument("trim") ? (boolean)call.argument("trim")   : false;

                        ArrayList<String> output = new ArrayList<String>();
                        // The native player is given both search directories, conversion output
                        // first and extracted assets second, plus the Flutter asset lookup key for
                        // the same path.
                        output.add(getConvertDir(resFile).getPath()); 
                        output.add(getAssetDir(resFile).getPath()); 
                        String assetPath = FlutterMain.getLookupKeyForAsset(resFile);
                        String res = NativeWrapper.Play(keys.toArray(new String[0]), resFile, output.toArray(new String[0]), assetPath, resetRequested, resetTicks, startTicks, stopTicks, NativeWrapper.toArray(durations), volume, loopCount, playerId, pauseOnEnd ? getCacheDir().getPath() : null, frameDuration, NativeWrapper.toArray(markerTimes), offsetTime1, offsetTime2, pauseOnFirstSong);
                        // A null string from NativeWrapper.Play means success. Any other string is
                        // sent as the error code.
                        if (res == null)
                        {
                            result.success(0);
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        else
                        {
                            result.error(res, null, null);
                        }
                    }
                    break;

                    case "stopPlaying":
                    {
                        int playerId = call.argument("playerId");
                        // After the stop the screen flag is cleared only if no other player or
                        // recording is active.
                        NativeWrapper.StopPlaying(playerId);
                        clearKeepScreenOn();
                        result.success(null);
                    }
                    break;

                    case "pausePlaying":
                    {
                        int playerId = call.argument("playerId");
                        NativeWrapper.PausePlaying(playerId);
                        clearKeepScreenOn();
                        result.success(null);
                    }
                    break;

                    case "resumePlaying":
                    {
                        // Resuming asks for focus again, because it may have been released while
                        // playback was paused.
                        if (!requestAudioFocus(true))
                        {
                            result.error(Integer.toString(-200), null, null);
                            break;
                        }

                        int playerId = call.argument("playerId");
                        NativeWrapper.ResumePlaying(playerId);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        result.success(null);
                    }
                    break;

                    case "startPitchTracking":
                    {
                        double minPitch = call.hasArgument("minPitch") ? (Double)call.argument("minPitch"): 0.0;
                        double maxPitch = call.hasArgument("maxPitch") ? (Double)call.argument("maxPitch"): 0.0;
                        double pitchToleranceMin = call.hasArgument("pitchToleranceMin") ? (Double)call.argument("pitchToleranceMin"): 0.0;
                        double pitchToleranceMax = call.hasArgument("pitchToleranceMax") ? (Double)call.argument("pitchToleranceMax"): 0.0;
                        int inertiaMs = call.hasArgument("inertiaMs") ? (int)call.argument("inertiaMs"): 0;
                        int toleranceMs = call.hasArgument("timeToleranceMs") ? (int)call.argument("timeToleranceMs"): 0;

                        float res = NativeWrapper.StartPitchTracking(minPitch, maxPitch, pitchToleranceMin, pitchToleranceMax, inertiaMs, toleranceMs);
                        // Only a strictly positive result counts as success. A NaN also fails this
                        // test: Math.round(NaN) is 0, so the code sent is "0", and -2.4 rounds to
                        // "-2".
                        if (!(res > 0.0f))
                            result.error(Integer.toString(Math.round(res)), null, null);
                        else
                            result.success(res);
                    }
                    break;

                    case "stopPitchTracking":
                    {
                        NativeWrapper.StopPitchTracking();
                        result.success(null);
                    }
                    break;

                    case "convertAsset":
                    {
                        String resName =  call.argument("path");
                        String assetName =  call.argument("key");
                        int resType = call.argument("type");
                        // param1 defaults to 0.0 and the two string parameters default to null.
                        // The source is the extracted asset directory, and output goes to the
                        // conversion directory for the same name.
                        double offset = call.hasArgument("param1") ? (double)call.argument("param1") : 0.0;
                        String totempo = call.hasArgument("param2") ? (String)call.argument("param2") : null;
                        String extra = call.hasArgument("param3") ? (String)call.argument("param3") : null;
                        String resFile = getAssetDir(resName).getPath();
                        File out = getConvertDir(resName);
                        try 
                        {
                            out.mkdirs();
                        }
                        catch (Exception ex)
                        {
                            Logger.log(TAG, "Unable to create output path.Exception ", ex);
                            result.error(Integer.toString(-100), null, null);
                            break;
                        }
                        int err = NativeWrapper.ConvertAsset(assetName, resFile, out.getPath(), resType, offset, totempo, extra);
                        // A negative native result becomes the error code. Zero or more is
                        // returned to Dart.
                        if (err < 0)
                        {
                            result.error(Integer.toString(err), null, null);
                        }
                        else
                            result.success(err);
                    }
                    break;

                    case "cancelConversion":
                    {
                        NativeWrapper.CancelConversion();
                        result.success(null);
                    }
                    break;

                    default:
                        // Any method name not listed above is answered as not implemented.
                        result.notImplemented();
                }
            }
        });
    }
}
