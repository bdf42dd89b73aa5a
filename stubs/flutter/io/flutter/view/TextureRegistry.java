// Stand-in for Flutter's TextureRegistry: a texture that Dart shows, fed through a SurfaceTexture.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    interface SurfaceTextureEntry {
        long id();

        SurfaceTexture surfaceTexture();

        void release();
    }
}
