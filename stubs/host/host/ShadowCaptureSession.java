// Stand-in for the phone's camera delivering frames, named in robolectric.properties: Robolectric's
// capture session, where a repeating request makes a new frame available on the SurfaceTexture of
// each of its target surfaces about 30 times a second, from the camera's own thread, as the camera's
// native side does, until the request is replaced, stopped or aborted, the session closes or its
// device closes.
package host;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Each frame here is only the SurfaceTexture's frame-available event, posted at a fixed 33 ms
 * period whatever frame rate the request asks for, unlike a real camera, whose frame rate follows
 * the request's settings and the sensor.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    static final long FRAME_INTERVAL_MS = 33;
    static final ScheduledExecutorService CAMERA = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject
    private CameraCaptureSessionImpl session;
    private ScheduledFuture<?> frames;

    @Override
    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
                                                   Handler handler) throws CameraAccessException {
        stopFrames();
        ShadowCameraDevice device = Shadow.extract(session.getDevice());
        List<WeakReference<SurfaceTexture>> textures = new ArrayList<>();
        for (Surface target : request.getTargets())
            textures.add(new WeakReference<>(((ShadowCameraSurface) Shadow.extract(target)).texture));
        frames = CAMERA.scheduleAtFixedRate(() -> {
            if (device.closed)
                return;
            for (WeakReference<SurfaceTexture> texture : textures)
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, texture));
        }, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return super.setRepeatingRequest(request, listener, handler);
    }

    @Implementation
    protected synchronized void stopRepeating() {
        stopFrames();
    }

    @Implementation
    protected synchronized void abortCaptures() {
        stopFrames();
    }

    @Override
    @Implementation
    protected void close() {
        synchronized (this) {
            stopFrames();
        }
        super.close();
    }

    private void stopFrames() {
        if (frames != null)
            frames.cancel(false);
        frames = null;
    }
}
