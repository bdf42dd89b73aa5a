/*
 * Tests video and audio muxing through the activity's method channel. startMuxing answers a map
 * whose keys depend on the mode, and recordFrame encodes PNG frames placed in the frames folder.
 * In camera mode the preview's frames reach the output file only while recording runs. Output goes
 * to out/<key> under the external files directory. The checks read the encoded NV12 bytes, the
 * camera fields on the activity and ShadowNativeWrapper's static state.
 */
package com.qualalio.carnatica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import app.recording.VideoMuxer;

import host.AppHost;
import host.ShadowNativeWrapper;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

public class VideoRecordingTest extends AppTestBase {

    /** BT.601 luma, as the encoder's NV12 frames hold it. */
    private static byte luma(int colour) {
        // Worked for pure red: 66*255 + 128 = 16958, which shifted right by 8 gives 66; adding the
        // 16 offset gives 82.
        return (byte) (((66 * Color.red(colour) + 129 * Color.green(colour) + 25 * Color.blue(colour) + 128) >> 8) + 16);
    }

    private File outFile(String key) {
        return new File(activity.getExternalFilesDir(null), "out/" + key);
    }

    @Test
    public void audioOnlyMuxingIsTheEnginesAndRefusesASecondStart() {
        // Audio-only mode answers with a space entry but no frames folder; a second startMuxing
        // while one runs is refused with -200.
        Map<String, Object> data = (Map<String, Object>) call("startMuxing", "path", "out", "key", "a.m4a", "audioOnly", true).value;
        assertTrue(data.containsKey("space"));
        assertFalse(data.containsKey("frames"));
        assertError(-200, call("startMuxing", "path", "out", "key", "b.m4a"));
        assertSuccess(true, call("stopMuxing"));
        assertTrue(outFile("a.m4a").exists());
    }

    @Test
    public void staticFramesAreEncodedIntoTheVideo() throws Exception {
        // recordFrame before any muxing is refused with -100.
        assertError(-100, call("recordFrame"));
        Map<String, Object> data = (Map<String, Object>) call("startMuxing", "path", "out", "key", "v.mp4", "resolution", 144).value;
        File frames = new File((String) data.get("frames"));
        // A 64x36 frame has the same 16:9 shape as the 256x144 output, so once scaled it fills the
        // whole frame.
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(frames, "1.png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File video = outFile("v.mp4");
        assertSuccess(0, call("recordFrame"));
        // The stand-in encoder keeps the NV12 frame: 256x144, the red image filling it, the watermark
        // in the lower right corner.
        byte[] nv12 = Files.readAllBytes(video.toPath());
        // NV12 holds one luma byte per pixel plus half as many chroma bytes: 256*144*3/2 = 55296.
        assertEquals(256 * 144 * 3 / 2, nv12.length);
        Bitmap watermark = BitmapFactory.decodeResource(activity.getResources(), R.drawable.watermark);
        // The watermark's centre pixel sits 16 pixels in from the right and bottom edges, at row
        // 144-16-h/2 and column 256-16-w/2; the row is multiplied by the 256-byte row stride.
        int corner = (144 - 16 - watermark.getHeight() / 2) * 256 + 256 - 16 - watermark.getWidth() / 2;
        // Byte 72*256+128 is the luma at the frame's centre, which must match the red image.
        assertEquals(luma(Color.RED), nv12[72 * 256 + 128]);
        assertEquals(luma(watermark.getPixel(watermark.getWidth() / 2, watermark.getHeight() / 2)), nv12[corner]);
        // A second call with the same frame appends another full frame, doubling the file length.
        assertSuccess(0, call("recordFrame"));
        assertEquals(2 * nv12.length, video.length());
        assertSuccess(true, call("stopMuxing"));
        assertFalse(ShadowNativeWrapper.muxing);
        assertError(-100, call("recordFrame"));
    }

    @Test
    public void cameraPreviewAndRecording() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.Reply started = call("startMuxing", "path", "out", "key", "c.mp4", "useCamera", true, "resolution", 144);
        Map<String, Object> data = (Map<String, Object>) started.value;
        // The first texture a FlutterView creates gets id 0; the expected ratio is 1280/720, about
        // 1.778.
        assertEquals(0L, data.get("textureId"));
        assertEquals(1280 / 720.0, (double) data.get("textureRatio"), 1e-9);
        assertTrue(activity.preview.isSessionActive());
        // The preview request does not target the record surface: no frames are recorded.
        host.waitFor(100);
        assertEquals(0, outFile("c.mp4").length());
        assertSuccess(0, call("startRecording"));
        // Polls up to 100 times, 10 ms each, until the camera has written data to the output.
        for (int wait = 0; wait < 100 && outFile("c.mp4").length() == 0; wait++)
            host.waitFor(10);
        assertTrue(outFile("c.mp4").length() > 0);
        call("stopRecording");

        // A camera that fails its record request undoes the recording.
        activity.preview.cameraDevice.close();
        // With the camera device closed, startRecording answers -300 and recording is switched off
        // again.
        assertError(-300, call("startRecording"));
        assertFalse(ShadowNativeWrapper.recording);
        // A camera error after the preview started releases the camera; startMuxing stays answered once.
        activity.preview.stateCallback.onError(activity.preview.cameraDevice, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        // The reply keeps its first answer, so a later camera error does not turn it into an
        // error.
        assertEquals("success", started.kind);

        assertSuccess(true, call("stopMuxing"));
        // After stopMuxing, the preview holds no camera device.
        assertNull(activity.preview.cameraDevice);
    }

    @Test
    public void cameraMuxingNeedsAFrontCamera() {
        // Once the camera with AppHost.CAMERA_ID is removed, camera muxing answers -1000.
        shadowOf(activity.getSystemService(CameraManager.class)).removeCamera(AppHost.CAMERA_ID);
        assertError(-1000, call("startMuxing", "path", "out", "key", "c.mp4", "useCamera", true));
    }

    @Test
    public void destroyReleasesCameraAndMuxer() {
        call("startMuxing", "path", "out", "key", "c.mp4", "useCamera", true, "resolution", 144);
        // The muxer is read before destroy because destroy sets the field to null; destroy must
        // also close the camera and end the muxer's recording.
        VideoMuxer recorder = activity.recorder;
        host.destroy();
        assertNull(activity.preview.cameraDevice);
        assertNull(activity.recorder);
        assertFalse(recorder.isRecording());
    }
}
