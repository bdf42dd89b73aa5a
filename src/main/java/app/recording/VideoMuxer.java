/*
 * Turns still images or camera frames into the H.264 track of an MP4 file. start sets up the
 * encoder and muxer, and with useCamera also a GL thread. Both frame paths go through encodeFrame,
 * then toNV12, then queueFrame. queueFrame stamps each frame with the position last given to
 * onAudioCallback and drains finished output into the muxer. The muxer gets its track only once
 * the encoder reports its output format. lock serializes queueFrame with stop, and recording, set
 * at the end of start and cleared in stop, gates both, so frames count only between the two calls.
 */
package app.recording;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Records video into an MP4 file with an H.264 MediaCodec encoder and a MediaMuxer. Frames come
 * either from the images that Dart writes into the frames folder (onStaticFrame) or, with
 * useCamera, from the camera's record surface (cameraTexture), drawn through GL. Each frame gets
 * the watermark and is timed by the native engine's audio position, so the video follows the
 * recorded audio.
 */
public class VideoMuxer {
    /**
     * Used both as the log tag and as the name of the GL thread.
     */
    static final String TAG = "VideoMuxer";
    static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Only told to the encoder as a rate hint; each frame's actual time comes from the audio
     * position in queueFrame.
     */
    static final int FRAME_RATE = 30;
    /**
     * How long, in microseconds (10 ms), each wait for an encoder input or output buffer may last.
     */
    static final long TIMEOUT_US = 10000;
    /**
     * Gap in pixels between the watermark and the right and bottom edges of the video.
     */
    static final int MARGIN = 16;

    /**
     * Read only inside start, so it must be set before start for the GL thread and cameraTexture
     * to exist.
     */
    public boolean useCamera;
    /** With useCamera, the texture that the camera's record surface is made from. */
    public SurfaceTexture cameraTexture;
    /** Width divided by height of the camera frames. */
    public double texScale = 1.0;

    /**
     * Held by queueFrame and stop, which can run on different threads (the GL thread for camera
     * frames), so the encoder is not released while a frame is being queued.
     */
    private final Object lock = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * -1 until drain sees the output format and adds the track; muxerStarted gates every write and
     * the final muxer.stop.
     */
    private int track;
    private boolean muxerStarted;
    /**
     * Volatile because the GL thread reads it in onFrameAvailable without holding lock.
     */
    private volatile boolean recording;
    private int width, height;
    private File framesDir;
    private Bitmap watermark;
    /**
     * Written by onAudioCallback from whichever thread calls it and read under lock in queueFrame,
     * hence volatile.
     */
    private volatile long audioPositionMs;
    /**
     * -1 means no frame has been queued yet; stop then sends its end-of-stream at time 0.
     */
    private long lastPtsUs;
    private HandlerThread glThread;
    private CameraRenderer renderer;

    /**
     * Sets up the encoder for frames resolution lines high in 16:9, and the muxer writing to
     * outPath. The muxer context, sample rate and the engine's muxing answer belong to the native
     * engine's audio muxing, which runs beside this. Answers false, with nothing left open, when the
     * encoder or the muxer cannot be set up.
     */
    public boolean start(long muxContext, int bitRate, int sampleRate, int res, int resolution, File framesDir,
                         Bitmap watermark, String outPath) {
        this.framesDir = framesDir;
        this.watermark = watermark;
        // Both sizes are forced even because 4:2:0 keeps one chroma sample per 2x2 block. Example:
        // resolution 481 gives height 480, and round(480*16/9 = 853.33) = 853 drops to a width of
        // 852; 720 gives exactly 1280x720.
        height = resolution & ~1;
        width = (int) Math.round(height * 16 / 9.0) & ~1;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            // Semi-planar YUV 4:2:0 is the layout toNV12 produces, so the input buffers can be
            // filled byte for byte.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // The bit rate is given in megabits per second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate * 1000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame each second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // Any exception from here to the muxer lands in the catch, which may find the encoder
            // created but not yet configured or started.
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Logger.log(TAG, "Unable to set up the video encoder or muxer", e);
            // Closes whatever was created before the failure, so a failed start leaves encoder and
            // muxer null.
            release();
            return false;
        }
        // Per-recording state is reset here, so the same object can record again after a stop.
        track = -1;
        muxerStarted = false;
        lastPtsUs = -1;
        audioPositionMs = 0;
        // Blocks until the GL thread has made cameraTexture, so the caller can read it as soon as
        // start returns.
        if (useCamera)
            startCamera();
        // Set last, so camera frames arriving during setup are dropped by onFrameAvailable's
        // check.
        recording = true;
        return true;
    }

    /**
     * Read without the lock; it turns false as soon as stop begins finishing the file.
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * Taken as milliseconds; queueFrame multiplies it by 1000 to get microseconds.
     */
    public void onAudioCallback(int pos) {
        audioPositionMs = pos;
    }

    /** Encodes the newest image in the frames folder; nothing when it holds none. */
    public void onStaticFrame() {
        // Picks the file with the latest modification time, breaking ties by the larger name:
        // a.png and b.png written in the same millisecond give b.png. Directories are skipped.
        File newest = null;
        // listFiles answers null when the folder is missing or unreadable, which ends in the same
        // no-frame log.
        File[] files = framesDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified()
                        || (f.lastModified() == newest.lastModified() && f.getName().compareTo(newest.getName()) > 0)))
                    newest = f;
            }
        }
        // decodeFile answers null for a file that is not a readable image, which also ends in the
        // log below.
        Bitmap frame = newest == null ? null : BitmapFactory.decodeFile(newest.getPath());
        if (frame == null) {
            Logger.log(TAG, "No frame to record in " + framesDir);
            return;
        }
        // Decoded bitmaps are already top-down, so no flip.
        encodeFrame(frame, false);
    }

    /**
     * Finishes the encoder and the muxer so that the file is complete, then answers result (when
     * there is one) with whether it is.
     */
    public void stop(MethodChannel.Result result) {
        // True only when the muxer was started and then stopped without an exception.
        boolean complete = false;
        // Runs before the lock is taken, so a camera frame the GL thread is still queueing can
        // take the lock and finish while that thread winds down.
        stopCamera();
        synchronized (lock) {
            // A second stop, or a stop after a failed start, finds recording false and only
            // answers false.
            if (recording) {
                recording = false;
                try {
                    // End of stream is sent as an empty input buffer stamped with the last frame's
                    // time. If no buffer frees up within the timeout it is not sent, and
                    // drain(true) then returns once its wait limit runs out.
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0)
                        encoder.queueInputBuffer(index, 0, 0, Math.max(lastPtsUs, 0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drain(true);
                    // The muxer starts only when the encoder has reported its format, which needs
                    // at least one encoded frame. Without one, stopping the muxer is skipped and
                    // the file is reported incomplete.
                    if (muxerStarted) {
                        muxer.stop();
                        complete = true;
                    }
                } catch (RuntimeException e) {
                    Logger.log(TAG, "Unable to finish the video", e);
                }
                // Runs whether or not finishing succeeded, so the codec and muxer are freed in
                // both cases.
                release();
            }
        }
        // A null result, for example from an internal stop, gets no answer.
        if (result != null)
            result.success(complete);
    }

    /**
     * Fits the frame into the video (upside down for frames read back from GL), draws the
     * watermark in the lower right corner and queues it to the encoder.
     */
    void encodeFrame(Bitmap frame, boolean flip) {
        // Scales the frame to fit, centred and letterboxed. Example: 640x480 into 1280x720 takes
        // scale min(2, 1.5) = 1.5 and draws 960x720 at x = (1280-960)/2 = 160, y = 0. With flip
        // the y scale is -1.5 and the y offset (720+720)/2 = 720, so the frame's first row lands
        // at the bottom.
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Black fills the bars left by the letterboxing.
        canvas.drawColor(Color.BLACK);
        float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
        float drawnHeight = frame.getHeight() * scale;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, flip ? -scale : scale);
        matrix.postTranslate((width - frame.getWidth() * scale) / 2, flip ? (height + drawnHeight) / 2 : (height - drawnHeight) / 2);
        canvas.drawBitmap(frame, matrix, paint);
        // The watermark is drawn at its own size, not scaled with the frame.
        if (watermark != null)
            canvas.drawBitmap(watermark, width - watermark.getWidth() - MARGIN, height - watermark.getHeight() - MARGIN, paint);
        // One int per pixel, row after row with a stride of width, as toNV12 expects.
        int[] argb = new int[width * height];
        out.getPixels(argb, 0, width, 0, 0, width, height);
        queueFrame(toNV12(argb, width, height));
    }

    /** BT.601 YUV 4:2:0 with interleaved U and V, the encoder's colour format. */
    static byte[] toNV12(int[] argb, int width, int height) {
        // A full-size Y plane plus interleaved U and V at half width and half height: 1280x720
        // gives 921600 + 460800 = 1382400 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 luma in studio range: black gives 16, and white gives
                // ((66+129+25)*255+128)>>8 = 219, plus 16 = 235.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U,V pair per 2x2 block, taken from the block's top-left pixel without
                // averaging; this relies on the even width and height that start sets.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // U comes before V in each pair, which is what makes this NV12 rather than
                    // NV21.
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    private void queueFrame(byte[] data) {
        synchronized (lock) {
            // Frames arriving after stop has begun are dropped here.
            if (!recording)
                return;
            // If no input buffer frees up within the timeout, the frame is dropped rather than
            // blocking the thread that produced it.
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                Logger.log(TAG, "Encoder busy, frame dropped");
                return;
            }
            // Frames are timed by the recorded audio; a frame never goes before the last one.
            long ptsUs = Math.max(audioPositionMs * 1000, lastPtsUs + 1);
            lastPtsUs = ptsUs;
            ByteBuffer buffer = encoder.getInputBuffer(index);
            // Clearing resets the position, so the frame is written from the start of the buffer.
            buffer.clear();
            buffer.put(data);
            encoder.queueInputBuffer(index, 0, data.length, ptsUs, 0);
            // A non-blocking drain after every frame keeps encoded output from piling up inside
            // the encoder.
            drain(false);
        }
    }

    /** Moves the encoded output into the muxer; at the end of the stream, until the encoder is done. */
    private void drain(boolean endOfStream) {
        // With endOfStream false, the first empty answer returns at once. With it true, up to 100
        // empty waits of TIMEOUT_US (about a second) are allowed before giving up, unless the
        // end-of-stream buffer comes first.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int waits = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > 100)
                    return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format change comes before any encoded data, so this is where the track is
                // added and the muxer started.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config buffers are skipped because the track format added above already
                // carries them. Empty buffers and output from before the muxer started are skipped
                // too.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track, data, info);
                }
                // Every dequeued buffer is handed back, written or not, so the encoder can reuse
                // it.
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            }
        }
    }

    private void release() {
        if (encoder != null) {
            // stop throws when the encoder was never started, as after a failed configure; that is
            // ignored so the release below still happens.
            try {
                encoder.stop();
            } catch (RuntimeException e) {
                // Not started.
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            // A failing release is logged, and the field is cleared either way so a later release
            // does not touch it again.
            try {
                muxer.release();
            } catch (RuntimeException e) {
                Logger.log(TAG, "Unable to release the muxer", e);
            }
            muxer = null;
        }
    }

    /** Sets up GL on a thread of its own and makes cameraTexture there, before start answers. */
    private void startCamera() {
        // The renderer is built on the GL thread itself, because the EGL context made current
        // there can only be used from that thread. The latch holds the caller until cameraTexture
        // is set. If the wait is interrupted, the interrupt flag is restored and start goes on
        // with cameraTexture possibly still null.
        glThread = new HandlerThread(TAG);
        glThread.start();
        final Handler handler = new Handler(glThread.getLooper());
        final CountDownLatch ready = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Passing this handler makes the frame callbacks arrive on the same GL thread.
                renderer = new CameraRenderer(handler);
                cameraTexture = renderer.texture;
                ready.countDown();
            }
        });
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Does nothing when no GL thread was started.
     */
    private void stopCamera() {
        if (glThread == null)
            return;
        // release is posted before quitSafely, which still runs messages already queued, so the
        // renderer is torn down on its own thread before the looper ends.
        new Handler(glThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                renderer.release();
            }
        });
        glThread.quitSafely();
        try {
            // Waits at most one second for the GL thread to finish.
            glThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Cleared so a later start makes a new thread and a later stop finds nothing to tear down.
        glThread = null;
        cameraTexture = null;
    }

    /**
     * uScale shrinks the full-screen quad so the camera image keeps its aspect, and uTransform
     * applies the SurfaceTexture's matrix to the texture coordinates.
     */
    static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "uniform mat4 uTransform;\n"
                    + "uniform vec2 uScale;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = vec4(aPosition.xy * uScale, 0.0, 1.0);\n"
                    + "  vTexCoord = (uTransform * aTexCoord).xy;\n"
                    + "}\n";

    /**
     * Camera images arrive in an external OES texture, which needs this extension and the
     * samplerExternalOES type.
     */
    static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES uTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                    + "}\n";

    /**
     * Draws each camera frame into an offscreen surface of the video's size, keeping the camera's
     * aspect (texScale), reads it back and hands it to encodeFrame. Runs on the GL thread only.
     */
    private final class CameraRenderer implements SurfaceTexture.OnFrameAvailableListener {
        /**
         * Every field is created on the GL thread and used only there.
         */
        final SurfaceTexture texture;
        final EGLDisplay display;
        final EGLContext context;
        final EGLSurface surface;
        final int program, scaleLocation, transformLocation, positionLocation, texCoordLocation;
        final float[] transform = new float[16];
        final ByteBuffer pixels;
        /**
         * Corners in TRIANGLE_STRIP order (bottom-left, bottom-right, top-left, top-right),
         * covering the whole viewport; texCoords gives the same corners in 0..1.
         */
        final FloatBuffer quad = floats(-1, -1, 1, -1, -1, 1, 1, 1);
        final FloatBuffer texCoords = floats(0, 0, 1, 0, 0, 1, 1, 1);

        CameraRenderer(Handler handler) {
            // Sets up an RGBA 8888 ES 2 context drawing into an offscreen pbuffer of the video's
            // size, taking the first matching config, and makes it current on this thread.
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);

            // Compiles and links the two shaders, then looks up where each uniform and attribute
            // lives for the draws in onFrameAvailable.
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            scaleLocation = GLES20.glGetUniformLocation(program, "uScale");
            transformLocation = GLES20.glGetUniformLocation(program, "uTransform");
            positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");

            // Creates the external texture the camera writes into and wraps it in the
            // SurfaceTexture handed out as cameraTexture.
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            texture = new SurfaceTexture(textures[0]);
            texture.setOnFrameAvailableListener(this, handler);
            // Four bytes per pixel, matching the RGBA reads below; allocated once and reused for
            // every frame.
            pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // The frame is latched before the recording check, so frames are consumed even while
            // nothing is recorded.
            surfaceTexture.updateTexImage();
            if (!recording)
                return;
            surfaceTexture.getTransformMatrix(transform);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            // The camera frame keeps its aspect inside the video's.
            double frameRatio = (double) width / height;
            GLES20.glUniform2f(scaleLocation,
                    texScale > frameRatio ? 1f : (float) (texScale / frameRatio),
                    texScale > frameRatio ? (float) (frameRatio / texScale) : 1f);
            GLES20.glUniformMatrix4fv(transformLocation, 1, false, transform, 0);
            attribute(positionLocation, quad);
            attribute(texCoordLocation, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            pixels.rewind();
            // glReadPixels returns rows from the bottom up, which is why encodeFrame is asked to
            // flip. Its RGBA byte order is the in-memory layout copyPixelsFromBuffer expects for
            // ARGB_8888.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            pixels.rewind();
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(pixels);
            // Runs on the GL thread and takes lock inside queueFrame.
            encodeFrame(frame, true);
        }

        /**
         * Two floats per vertex, read straight from the client-side buffer at draw time.
         */
        private void attribute(int location, FloatBuffer values) {
            GLES20.glEnableVertexAttribArray(location);
            GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, values);
        }

        /**
         * The program is deleted while the context is still current, before EGL is unbound and
         * torn down.
         */
        void release() {
            texture.release();
            GLES20.glDeleteProgram(program);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }

    static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * glVertexAttribPointer needs a direct, native-order buffer; the position goes back to 0 so GL
     * reads from the first value.
     */
    static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
