/*
 * Drives the activity's method-channel handlers through call(), checks each answer with
 * assertSuccess or assertError, and then reads the events the activity sends back with takeEvents
 * and takeEventNames. Before the calls that read them, files are laid out in three places: assets
 * and bundle version markers under the external files directory, bundle archives in the cache
 * directory, and converted assets in the external cache directory. Android side effects are read
 * through Robolectric shadows: started intents, requested permissions, window flags and audio
 * output devices. Native engine state is read from ShadowNativeWrapper's static fields. Several
 * checks depend on call order, such as loading a bundle before reading its version.
 */
package com.qualalio.carnatica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import host.AppHost;
import host.ShadowNativeWrapper;

import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class MainActivityTest extends AppTestBase {

    /**
     * Asset folders sit directly under the external files directory, the same root that
     * getMediaRoot answers with.
     */
    private File assetDir(String name) {
        return new File(activity.getExternalFilesDir(null), name);
    }

    /**
     * Creates any missing parent folders first, so a nested path like songs/a.mp3 is written in
     * one call; the file is returned so callers can pass it straight into an assertion.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Tests the window's FLAG_KEEP_SCREEN_ON bit, which recording and playback set and which
     * stopping them clears, as the tests below check.
     */
    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void answersGetVersionWithTheManifestVersion() {
        // The answer is a map, so its value is cast before its version and build number are
        // compared with fixed values.
        Map<String, Object> version = (Map<String, Object>) call("getVersion").value;
        assertEquals("1.0.0", version.get("version"));
        assertEquals(1, version.get("buildNumber"));
    }

    @Test
    public void connectionCheckReportsWhetherTheAddressAnswers() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the check on this
        // machine.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // These system properties point connectionCheck at the local server; the finally block
        // clears them so no later test sees the override.
        System.setProperty("carnatica.connection.host", "127.0.0.1");
        System.setProperty("carnatica.connection.port", Integer.toString(server.getLocalPort()));
        try {
            assertSuccess(null, call("connectionCheck", "id", "up"));
            // Closing the server before the second check makes the same address refuse the
            // connection, so the second result must report false.
            server.close();
            call("connectionCheck", "id", "down");
            // Each check answers at once with null and reports later through a connectionResult
            // event, which carries the id of its call; the results come in call order.
            List<Map<String, Object>> results = takeEvents("connectionResult");
            assertEquals(Arrays.asList("up", true, "down", false), Arrays.asList(results.get(0).get("id"),
                    results.get(0).get("connected"), results.get(1).get("id"), results.get(1).get("connected")));
        } finally {
            System.clearProperty("carnatica.connection.host");
            System.clearProperty("carnatica.connection.port");
        }
    }

    @Test
    public void bundleVersionsAndPaths() throws Exception {
        // A bundle's version is the name of a .ver file in _bundles/<name>/, so 7.ver means
        // version 7.
        File marker = new File(activity.getExternalFilesDir(null), "_bundles/songs/7.ver");
        assertSuccess(-1, call("getBundleVersion", "name", "songs"));
        write(marker, "");
        assertSuccess(7, call("getBundleVersion", "name", "songs"));
        // Once the marker's name is not a number it is ignored, and the version falls back to -1,
        // the same answer as when there is no marker.
        marker.renameTo(new File(marker.getParentFile(), "seven.ver"));
        assertSuccess(-1, call("getBundleVersion", "name", "songs"));
        assertError("Invalid arguments", call("getBundleVersion"));

        // The slash in a bundle name becomes an underscore, so a/b maps to a single archive file
        // named a_b in the cache directory.
        assertSuccess(new File(activity.getCacheDir(), "a_b").getPath(), call("getBundleArchivePath", "name", "a/b"));
        assertSuccess(activity.getExternalFilesDir(null).getAbsolutePath(), call("getMediaRoot"));
        assertSuccess(activity.getExternalCacheDir().getAbsolutePath(), call("getConversionRoot"));

        // Lookup order: the converted copy in the external cache is answered only while no asset
        // exists, a file in the asset folder wins once it is written, and null is answered when
        // neither exists.
        File converted = write(new File(activity.getExternalCacheDir(), "songs/a.mp3"), "c");
        assertSuccess(converted.getPath(), call("getAssetFilePath", "path", "songs", "file", "a.mp3"));
        File asset = write(new File(assetDir("songs"), "a.mp3"), "a");
        assertSuccess(asset.getPath(), call("getAssetFilePath", "path", "songs", "file", "a.mp3"));
        assertSuccess(null, call("getAssetFilePath", "path", "songs", "file", "b.mp3"));
    }

    /**
     * Writes the archive at the path getBundleArchivePath answers for songs; each entry's own name
     * is its content, so unpacked files can be checked byte for byte.
     */
    private File zip(String... entries) throws Exception {
        File archive = new File((String) call("getBundleArchivePath", "name", "songs").value);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
                out.closeEntry();
            }
        }
        return archive;
    }

    @Test
    public void loadBundleUnpacksTheArchive() throws Exception {
        File archive = zip("a.mp3", "b.mp3");
        // Two entries give two assetLoaded events and one bundleLoaded event; after unpacking, the
        // archive is deleted and the version passed in becomes the new marker.
        assertSuccess(true, call("loadBundle", "name", "songs", "version", 3, "token", 1700000000000L));
        assertEquals(2, takeEvents("assetLoaded").size());
        assertEquals(true, takeEvents("bundleLoaded").get(0).get("success"));
        assertEquals("a.mp3", new String(Files.readAllBytes(new File(assetDir("songs"), "a.mp3").toPath())));
        assertFalse(archive.exists());
        assertSuccess(3, call("getBundleVersion", "name", "songs"));

        // An entry named ../escaped.mp3 would land outside the asset folder, so the load must
        // report success false and leave no file in the parent folder.
        zip("../escaped.mp3");
        call("loadBundle", "name", "songs", "version", 4, "token", 1700000000001L);
        Map<String, Object> loaded = takeEvents("bundleLoaded").get(0);
        // bundleLoaded carries back the name and token of its call, so each event can be matched
        // to the load that raised it.
        assertEquals(Arrays.asList("songs", 1700000000001L, false), Arrays.asList(loaded.get("name"), loaded.get("token"), loaded.get("success")));
        assertFalse(new File(activity.getExternalFilesDir(null), "escaped.mp3").exists());

        assertError("Invalid arguments", call("loadBundle", "name", "songs", "version", -1, "token", 1L));
        // A small token arrives as an Integer; a missing version still throws, answered as an error.
        assertSuccess(true, call("loadBundle", "name", "songs", "version", 4, "token", 42));
        // The Integer token is widened, so the event carries 42 as a Long.
        assertEquals(42L, takeEvents("bundleLoaded").get(0).get("token"));
        // The expected code "error" is the one MethodChannel gives any RuntimeException thrown by
        // a handler.
        assertError("error", call("loadBundle", "name", "songs", "token", 42));
    }

    @Test
    public void createBundleZipsTheAssetFolder() throws Exception {
        write(new File(assetDir("songs"), "a.mp3"), "a");
        write(new File(assetDir("songs"), "b.mp3"), "b");
        // createBundle answers true at once, and each file then raises an assetBundled event whose
        // total is the file count, here 2.
        assertSuccess(true, call("createBundle", "name", "songs"));
        List<Map<String, Object>> bundled = takeEvents("assetBundled");
        assertEquals(2, bundled.size());
        assertEquals(2, bundled.get(0).get("total"));
        call("createBundle", "name", "songs");
        // The bundleCreated event reports success and gives the archive path in out; that archive
        // holds one entry per asset file.
        Map<String, Object> created = takeEvents("bundleCreated").get(0);
        assertEquals(true, created.get("success"));
        try (ZipFile zip = new ZipFile((String) created.get("out"))) {
            assertEquals(2, zip.size());
        }

        // A missing asset folder reports success false and leaves no archive at the bundle's
        // archive path.
        call("createBundle", "name", "missing");
        assertEquals(false, takeEvents("bundleCreated").get(0).get("success"));
        assertFalse(new File((String) call("getBundleArchivePath", "name", "missing").value).exists());
    }

    /**
     * Sharing goes through a chooser, so this checks that the next started activity is a chooser
     * and unwraps the intent held in EXTRA_INTENT; each call consumes one started activity.
     */
    private Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesFilesAndLaunchesLinks() throws Exception {
        File song = write(new File(assetDir("songs"), "tune.mp3"), "a");
        write(new File(assetDir("songs"), "clip.mp4"), "v");
        // The stream is a FileProvider content URI whose external_files root maps the external
        // files directory, so songs/tune.mp3 appears under it.
        assertSuccess(true, call("shareFile", "path", song.getPath(), "mime", "audio/ogg"));
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/ogg", send.getType());
        assertEquals("content://com.qualalio.carnatica.fileprovider/external_files/songs/tune.mp3",
                String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // Without a mime argument, the type defaults to text/plain.
        assertSuccess(true, call("shareFile", "path", song.getPath()));
        assertEquals("text/plain", shared().getType());
        // A file outside the provider's roots, here in the data directory, is answered with false
        // rather than an error.
        assertSuccess(false, call("shareFile", "path", new File(activity.getDataDir(), "other").getPath()));

        // shareAsset takes a key without an extension and finds the file by name. The type follows
        // the extension it finds: .mp4 gives video/mp4 and .mp3 gives audio/mpeg. A key with no
        // match answers false.
        assertSuccess(true, call("shareAsset", "path", "songs", "file", "clip"));
        assertEquals("video/mp4", shared().getType());
        assertSuccess(true, call("shareAsset", "path", "songs", "file", "tune"));
        assertEquals("audio/mpeg", shared().getType());
        assertSuccess(false, call("shareAsset", "path", "songs", "file", "none"));

        // launchURL opens an https link as it is. mailto builds an ACTION_SENDTO carrying email
        // and subject extras. wa builds a whatsapp send link from phone and text. Any other
        // scheme, such as ftp, answers false.
        assertSuccess(true, call("launchURL", "url", "https://example.org"));
        assertEquals(Uri.parse("https://example.org"), shadowOf(activity).getNextStartedActivity().getData());
        assertSuccess(true, call("launchURL", "url", "mailto:", "email", "a@b.c", "subject", "Hi"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertSuccess(true, call("launchURL", "url", "wa", "phone", "123", "text", "yo"));
        assertEquals("whatsapp://send?phone=123&text=yo", shadowOf(activity).getNextStartedActivity().getDataString());
        assertSuccess(false, call("launchURL", "url", "ftp://example.org"));

        // launchStore opens the Play Store details page for this package and pins the intent to
        // the store app's package.
        call("launchStore");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.qualalio.carnatica", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void logsAreDumpedSharedAndCleared() throws Exception {
        // This system log line is written before any clear, so it must appear in the first dump
        // and be gone from the dump taken after clearLog.
        Log.i("system", "before clear");
        // getLogs gives logApp as text from the activity's own log, which includes its resume
        // line, and logSys as the path of a dumped logcat file.
        Map<String, Object> logs = (Map<String, Object>) call("getLogs").value;
        assertTrue(((String) logs.get("logApp")).contains("MainActivity: Resumed\n"));
        File dumped = new File((String) logs.get("logSys"));
        assertTrue(new String(Files.readAllBytes(dumped.toPath())).contains("before clear"));

        assertSuccess(true, call("shareLog"));
        assertEquals("content://com.qualalio.carnatica.fileprovider/log/logcat.txt",
                String.valueOf(shared().getParcelableExtra(Intent.EXTRA_STREAM)));

        // The wait polls up to 200 times at 10 ms each, about 2 seconds, until the .cleared file
        // beside the LOGCAT_BUFFER path has content. Deleting the file first stops a leftover from
        // ending the wait early.
        File mark = new File(System.getenv("LOGCAT_BUFFER") + ".cleared");
        mark.delete();
        assertSuccess(true, call("clearLog"));
        assertFalse(dumped.exists());
        for (int wait = 0; wait < 200 && mark.length() == 0; wait++)
            Thread.sleep(10);
        Log.i("system", "after clear");
        logs = (Map<String, Object>) call("getLogs").value;
        // After the clear, logApp is null, and the new dump must hold only lines logged after the
        // clear, with no NUL bytes.
        assertNull(logs.get("logApp"));
        String dump = new String(Files.readAllBytes(dumped.toPath()));
        assertTrue(dump.contains("after clear"));
        assertFalse(dump.contains("before clear") || dump.contains("\0"));
    }

    @Test
    public void permissionsAreCheckedRequestedAndReported() {
        // Without a type argument, checkPermission answers false here.
        assertSuccess(false, call("checkPermission"));
        // Type 200 asks for microphone and camera together under request code 200. A grant sends
        // videoPermissionGranted, and types 200 and 100 then check true.
        call("requestPermission", "type", 200);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        host.answerPermissions(true);
        assertEquals(Collections.singletonList("videoPermissionGranted"), takeEventNames());
        assertSuccess(true, call("checkPermission", "type", 200));
        assertSuccess(true, call("checkPermission", "type", 100));

        // Type 300 asks for READ_EXTERNAL_STORAGE, and a denial sends filePermissionDenied; a
        // denied request made with no type sends permissionDenied.
        assertSuccess(false, call("checkPermission", "type", 300));
        call("requestPermission", "type", 300);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(false);
        call("requestPermission");
        host.answerPermissions(false);
        assertEquals(Arrays.asList("filePermissionDenied", "permissionDenied"), takeEventNames());
    }

    @Test
    public void earphoneChangesAreSentOncePerChange() {
        // Earphones start out unplugged. Two plug broadcasts with state 1 give a single
        // onEarPhonesPlugged event, and plugging also sets trackMuxing on the native wrapper.
        assertSuccess(false, call("onEarPhones"));
        host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertSuccess(true, call("onEarPhones"));
        assertTrue(ShadowNativeWrapper.trackMuxing);
        // The becoming-noisy broadcast reports an unplug. Adding and then removing a wired headset
        // output through AudioManager reports a plug and an unplug again; settle runs the
        // callbacks before the events are read.
        host.broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        shadowOf(audioManager).addOutputDevice(headset, true);
        host.settle();
        shadowOf(audioManager).removeOutputDevice(headset, true);
        host.settle();
        assertEquals(Arrays.asList("onEarPhonesPlugged", "onEarPhonesUnplugged", "onEarPhonesPlugged", "onEarPhonesUnplugged"), takeEventNames());
    }

    @Test
    public void clockTicksOnlyWhileTicksAreOn() {
        // startClock answers with the interval it accepted; with ticks off, no tick events arrive
        // during the 100 ms wait.
        assertSuccess(20, call("startClock", "tickIntervalMs", 20));
        host.waitFor(100);
        assertTrue(takeEventNames().isEmpty());
        // resetClock sets the counter to startTicks, so the first tick after startTicks carries
        // 101 and the next one 102; a 20 ms interval over a 100 ms wait yields at least two.
        call("resetClock", "startTicks", 100);
        call("startTicks");
        host.waitFor(100);
        List<Map<String, Object>> ticks = takeEvents("tick");
        assertTrue(ticks.size() >= 2);
        assertEquals(101, ticks.get(0).get("ticks"));
        assertEquals(102, ticks.get(1).get("ticks"));
        call("stopTicks");
        // Events raised around the stop are drained, so only ticks arriving after it would show up
        // in the next wait.
        takeEventNames();
        host.waitFor(100);
        assertTrue(takeEventNames().isEmpty());
        // stopClock also silences ticks that are switched on.
        call("startTicks");
        call("stopClock");
        takeEventNames();
        host.waitFor(100);
        assertTrue(takeEventNames().isEmpty());
        // An interval of 0 is refused with -1.
        assertError(-1, call("startClock", "tickIntervalMs", 0));

        // Pausing and then resuming the activity sends pauseAll followed by resumeAll.
        host.controller.pause();
        host.controller.resume();
        host.settle();
        assertEquals(Arrays.asList("pauseAll", "resumeAll"), takeEventNames());
    }

    @Test
    public void recordingNeedsTheMicrophoneAndKeepsTheScreenOn() {
        // Without the RECORD_AUDIO grant, startRecording is refused with -100.
        assertError(-100, call("startRecording"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertSuccess(0, call("startRecording"));
        assertTrue(ShadowNativeWrapper.recording);
        assertTrue(keepsScreenOn());
        // setMicGain hands the gain to the native side unchanged.
        call("setMicGain", "gain", 5);
        assertEquals(5, ShadowNativeWrapper.micGain);
        assertSuccess(null, call("stopRecording"));
        assertFalse(ShadowNativeWrapper.recording);
        // Stopping the only running activity clears the keep-screen-on flag.
        assertFalse(keepsScreenOn());
    }

    @Test
    public void playbackPlaysKeysFromTheAssetFolders() throws Exception {
        // An empty key list is refused with -1, and a key whose file is absent is answered with
        // the wrapper's MISSING_FILE code.
        assertError(-1, call("play", "path", "songs", "keys", new ArrayList<>()));
        ArrayList<String> keys = new ArrayList<>(Collections.singletonList("a.mp3"));
        assertError(ShadowNativeWrapper.MISSING_FILE, call("play", "path", "songs", "keys", keys));
        write(new File(assetDir("songs"), "a.mp3"), "a");
        // Starting playback sends a playbackEvent with the player id and event 1, and sets the
        // keep-screen-on flag.
        assertSuccess(0, call("play", "path", "songs", "keys", keys, "playerId", 2));
        Map<String, Object> started = takeEvents("playbackEvent").get(0);
        assertEquals(Arrays.asList(2, 1), Arrays.asList(started.get("playerId"), started.get("event")));
        assertTrue(keepsScreenOn());
        call("setVolume", "playerId", 2, "volumeLevel", 0.5);
        assertEquals(0.5, ShadowNativeWrapper.volumes.get(2), 0);

        // Pausing playback clears the flag, and resuming sets it again.
        call("pausePlaying", "playerId", 2);
        assertFalse(keepsScreenOn());
        call("resumePlaying", "playerId", 2);
        assertTrue(keepsScreenOn());
        // The flag stays set while any activity runs: stopping playback (event 0) during a
        // recording leaves it on, and only stopping the recording clears it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("startRecording");
        assertSuccess(null, call("stopPlaying", "playerId", 2));
        assertEquals(0, takeEvents("playbackEvent").get(0).get("event"));
        assertTrue(keepsScreenOn());
        call("stopRecording");
        assertFalse(keepsScreenOn());
    }

    @Test
    public void pitchTrackingAndItsCallbacks() {
        // For a range of 100 to 400, startPitchTracking answers 10.0; a minimum above the maximum
        // is refused with -1.
        assertSuccess(10.0f, call("startPitchTracking", "minPitch", 100.0, "maxPitch", 400.0));
        assertError(-1, call("startPitchTracking", "minPitch", 400.0, "maxPitch", 100.0));
        // Calls on the native callback object become pitchSample and pitchSegment events, with
        // their arguments passed through in order.
        ShadowNativeWrapper.callback.pitch(220.5f, 7);
        ShadowNativeWrapper.callback.segment(2, 440f, 3);
        assertSuccess(null, call("stopPitchTracking"));
        assertFalse(ShadowNativeWrapper.pitchTracking);
        Map<String, Object> sample = takeEvents("pitchSample").get(0);
        assertEquals(Arrays.asList(220.5f, 7), Arrays.asList(sample.get("value"), sample.get("counter")));
        Map<String, Object> segment = takeEvents("pitchSegment").get(0);
        assertEquals(Arrays.asList(2, 440f, 3), Arrays.asList(segment.get("event"), segment.get("eventData"), segment.get("eventData2")));
    }

    @Test
    public void convertAssetWritesIntoTheConversionFolder() throws Exception {
        write(new File(assetDir("songs"), "a.mp3"), "a");
        // Conversion writes to the same relative path under the external cache, which is where
        // getAssetFilePath looks for converted copies; a missing source key is refused with -1.
        assertSuccess(0, call("convertAsset", "path", "songs", "key", "a.mp3", "type", 1));
        assertTrue(new File(activity.getExternalCacheDir(), "songs/a.mp3").isFile());
        assertError(-1, call("convertAsset", "path", "songs", "key", "b.mp3", "type", 1));
        assertSuccess(null, call("cancelConversion"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method name no handler knows reaches notImplemented rather than an error.
        assertEquals("notImplemented", call("noSuchMethod").kind);
    }
}
