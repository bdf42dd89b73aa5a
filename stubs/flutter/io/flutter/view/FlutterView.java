// Stand-in for Flutter's FlutterView: the messenger that MethodChannels are built on, and the
// texture registry. Whoever plays the Dart side (the start, the tests) delivers Dart calls with
// send() and sees every call sent to Dart through its dartHandler.
package io.flutter.view;

import android.content.Context;
import android.graphics.SurfaceTexture;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private long nextTextureId;
    public final Context context;
    /** The Dart side: receives each invokeMethod with the name of its channel. */
    public DartHandler dartHandler;

    public interface DartHandler {
        void onDartCall(String channel, MethodCall call);
    }

    public FlutterView(Context context) {
        this.context = context;
    }

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null)
            handlers.remove(channel);
        else
            handlers.put(channel, handler);
    }

    /** Delivers a Dart call; false when no handler is registered on the channel. */
    public boolean send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
            return false;
        handler.onMethodCall(call, result);
        return true;
    }

    public void sendToDart(String channel, MethodCall call) {
        if (dartHandler != null)
            dartHandler.onDartCall(channel, call);
    }

    public TextureRegistry.SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextTextureId++;
        final SurfaceTexture texture = new SurfaceTexture((int) id);
        return new TextureRegistry.SurfaceTextureEntry() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }
}
