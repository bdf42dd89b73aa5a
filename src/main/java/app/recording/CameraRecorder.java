/*
 * Opens the first front camera that lists SurfaceTexture output sizes and streams it into a
 * preview texture and an optional record texture, answering a Flutter method call once the stream
 * is running. configure stores the textures, result and params and calls openCameraDevice, which
 * selects the camera synchronously and opens it; stateCallback.onOpened then builds the capture
 * session, whose onConfigured starts the preview and answers result with params. Every failure
 * goes through fail, which releases the camera, session and surfaces and answers result with an
 * error. result is answered at most once and then set to null.
 */
package app.recording;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Surface;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraRecorder {

    public CameraManager cameraManager;
    public CameraDevice cameraDevice;
    public String cameraId;
    public CameraCaptureSession captureSession;
    /**
     * Starts at 1x1, so configure returns 1.0 rather than dividing by zero when no camera has been
     * selected yet.
     */
    public Size videoSize = new Size(1, 1);
    public SurfaceTexture recordTexture;
    public SurfaceTexture previewTexture;

    public CameraRecorder(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        surfaces = new ArrayList<>();
    }



    /**
     * openCamera is given a null handler, so these callbacks run on the looper of the thread that
     * called openCameraDevice.
     */
    public final CameraDevice.StateCallback stateCallback =
            new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    Logger.log("_CameraRecorder", "onOpened");
                    cameraDevice = camera;
                    createCaptureSession();
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    Logger.log("_CameraRecorder", "onDisconnected!");
                    // Only the device this recorder currently holds is released; a callback for a
                    // device already replaced by a newer configure is ignored.
                    if (CameraRecorder.this.cameraDevice == cameraDevice) {
                        releaseCamera();
                    }
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    Logger.log("_CameraRecorder", "onError!");
                    if (CameraRecorder.this.cameraDevice == cameraDevice) {
                        fail();
                    }
                }
            };

    public ArrayList<Surface> surfaces;
    public MethodChannel.Result result;
    public HashMap<String, Object> params;

    /**
     * Returns width divided by height of the chosen output size; selectCamera has already run by
     * then, so a 1920x1080 size gives 1.777…
     */
    public double configure(
            SurfaceTexture previewTexture,
            SurfaceTexture recordTexture,
            MethodChannel.Result result,
            HashMap<String, Object> params) {


        // Releases an earlier device first, so the surface list and session start empty for the
        // new textures.
        if (cameraDevice != null) {
            releaseCamera();
        }

        this.previewTexture = previewTexture;
        this.recordTexture = recordTexture;
        this.result = result;
        this.params = params;

        openCameraDevice();
        return (double) videoSize.getWidth() / videoSize.getHeight();

    }

    /**
     * Drops the session before closing the device, then releases and clears surfaces so the next
     * createCaptureSession builds indices 0 and 1 from fresh surfaces instead of appending to
     * stale ones.
     */
    public final void releaseCamera() {
        if (captureSession != null) {
            try {
                // Failures here are ignored because the session is discarded anyway.
                captureSession.abortCaptures();
            } catch (Exception e) {
                // Ignore exception.
            }
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        for (Surface surface : this.surfaces) {
            surface.release();
        }

        this.surfaces.clear();
    }

    /**
     * Picks the first front camera whose SurfaceTexture size list is non-empty and takes the first
     * listed size as videoSize; cameraId is only assigned on such a match.
     */
    public final void selectCamera() {
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                // We only use the front camera.
                int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != CameraMetadata.LENS_FACING_FRONT) {
                    Logger.log("_CameraRecorder", "Ignoring Camera with orientation " + lensFacing);
                    continue;
                }

                StreamConfigurationMap map =
                        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // Check whether this camera supports the output size.
                Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
                if (outputSizes == null) {
                    continue;
                }

                if (outputSizes.length > 0) {
                    this.cameraId = cameraId;
                    videoSize = outputSizes[0];

                    Logger.log("_CameraRecorder", "Output size is " + videoSize.getWidth() + "," + videoSize.getHeight());
                    return;
                }
            }
        } catch (CameraAccessException e) {
            Logger.log("_CameraRecorder", "Failed to access camera list " + e);
        }
    }

    public boolean isSessionActive() {
        return captureSession != null;
    }

    /**
     * The error code is the string "-1000" with no message or details; result is cleared so a
     * later error or callback does not answer the same call twice.
     */
    public final void fail() {
        releaseCamera();

        if (result != null) {
            result.error(Integer.toString(-1000), null, null);
            result = null;
        }
    }

    /**
     * Any exception from selecting or opening, including SecurityException when camera access is
     * denied, is logged and routed to fail.
     */
    public final void openCameraDevice() {

        try {
            selectCamera();
            if (cameraId != null) {
                cameraManager.openCamera(cameraId, stateCallback, null);
            } else {

                Logger.log("_CameraRecorder", "Failed to find suitable camera");
                fail();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Logger.log("_CameraRecorder", "openCamera failed");
            fail();
        } catch (SecurityException e) {
            e.printStackTrace();
            Logger.log("_CameraRecorder", "openCamera failed");
            fail();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("_CameraRecorder", "openCamera failed");
            fail();
        }
    }


    /**
     * Needs an open device, a configured session and both surfaces, since the preview is read at
     * index 1; on any exception it returns false and the caller decides whether to fail.
     */
    public final boolean startPreviewRequest() {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The camera streams to one preview surface and one record surface; index 1 is the preview.
            builder.addTarget(surfaces.get(1));
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

            captureSession.setRepeatingRequest(builder.build(), null, null);

            return true;
        } catch (Exception e) {
            Logger.log("_CameraRecorder", "setRepeatingRequest failed");
            e.printStackTrace();
        }
        return false;
    }


    /**
     * A new repeating request replaces the running one, so this switches a recording stream back
     * to preview only.
     */
    public void resumePreview() {
        this.startPreviewRequest();
    }


    /**
     * Replaces the preview repeating request with one that also feeds the record surface; returns
     * false on any exception without releasing anything.
     */
    public boolean startRecordingRequest() {

        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            // The camera streams to one preview surface and one record surface; index 0 is the record
            // surface and index 1 the preview, and recording feeds both.
            builder.addTarget(surfaces.get(0));
            builder.addTarget(surfaces.get(1));
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

            captureSession.setRepeatingRequest(builder.build(), null, null);

            return true;

        } catch (Exception e) {
            Logger.log("_CameraRecorder", "setRepeatingRequest failed");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Each texture's buffer size is set to videoSize before it is wrapped in a Surface, so the
     * camera outputs a size it listed; the record surface is added before the preview surface,
     * which fixes the index order the request methods read.
     */
    public final void createCaptureSession() {
        try {

            if (recordTexture != null) {
                recordTexture.setDefaultBufferSize(videoSize.getWidth(), videoSize.getHeight());
                surfaces.add(new Surface(recordTexture));
            }
            if (previewTexture != null) {
                previewTexture.setDefaultBufferSize(videoSize.getWidth(), videoSize.getHeight());
                surfaces.add(new Surface(previewTexture));
            }

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device was released while the session was being configured, so
                            // the session is left unused and result is not answered here.
                            if (cameraDevice == null) {
                                return;
                            }

                            Logger.log("_CameraRecorder", "onConfigure success");

                            captureSession = session;
                            if (startPreviewRequest()) {
                                if (result != null) {
                                    result.success(params);
                                    // Answered once: a later camera error must not answer again.
                                    result = null;
                                }
                            } else {
                                fail();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Logger.log("_CameraRecorder", "onConfigureFailed");
                            fail();
                        }
                    },
                    null);
        } catch (Exception e) {
            Logger.log("_CameraRecorder", "createCaptureSession failed");
            e.printStackTrace();
            fail();
        }
    }


    /**
     * Public teardown; result is kept, so a pending call is not answered.
     */
    public void release() {
        releaseCamera();
    }
}
