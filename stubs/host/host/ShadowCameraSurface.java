// Stand-in for the phone's graphics buffers behind a Surface, named in robolectric.properties:
// Robolectric's Surface (native graphics), which also keeps the SurfaceTexture it was made from, so
// that the camera stand-in (ShadowCaptureSession) can make frames available on it.
package host;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowCameraSurface extends ShadowNativeSurface {
    @RealObject
    private Surface surface;
    SurfaceTexture texture;

    @Implementation
    protected void __constructor__(SurfaceTexture texture) {
        this.texture = texture;
        Shadow.invokeConstructor(Surface.class, surface, ClassParameter.from(SurfaceTexture.class, texture));
    }
}
