// Stand-in for the phone and for Flutter's Dart side, used by the start and the tests: launches
// MainActivity under Robolectric through its real lifecycle with the device stand-ins (a front
// camera, an H.264 encoder, mounted external storage, apps that take shares and links), delivers
// Dart calls on the app's channel, and keeps every event the app sends to Dart.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;

import androidx.core.content.FileProvider;

import app.recording.Logger;

import com.qualalio.carnatica.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AppHost {
    public static final String CHANNEL = "com.qualalio.carnatica";
    public static final String CAMERA_ID = "1";
    /** The stand-in encoder takes frames up to 720p (NV12). */
    static final int FRAME_BUFFER = 1280 * 720 * 3 / 2;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every call the app made to Dart, in order. */
    public final List<MethodCall> events = new ArrayList<>();

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final AtomicInteger pendingTasks = new AtomicInteger();

    /** A Dart call's answer; kind stays null while the app has not answered. */
    public static class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept as the value; the message and the details are dropped.
            kind = "error";
            value = errorCode;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return kind == null ? null : kind.equals("success") ? kind + " " + json(value) : kind.equals("error") ? kind + " " + value : kind;
        }
    }

    public AppHost() {
        installDevices(RuntimeEnvironment.getApplication());
        // Background tasks run on the host's executor, so settle() can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            pendingTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // Each launch is a new process: no paths cached from an earlier one, no app log.
        Logger.appLog = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        activity.getFlutterView().dartHandler = (channel, call) -> events.add(call);
        controller.setup();
        settle();
    }

    static void installDevices(Application app) {
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(app.getExternalCacheDir(), Environment.MEDIA_MOUNTED);

        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(FRAME_BUFFER, FRAME_BUFFER, (in, out) -> out.put(in)));

        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowFront = Shadow.extract(front);
        shadowFront.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadowFront.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(CameraManager.class)).addCamera(CAMERA_ID, front);

        addApp(app, "Share", Intent.ACTION_SEND, null, "*/*");
        addApp(app, "Browser", Intent.ACTION_VIEW, new String[]{"http", "https", "whatsapp"}, null);
        addApp(app, "Mail", Intent.ACTION_SENDTO, new String[]{"mailto"}, null);
    }

    private static void addApp(Application app, String name, String action, String[] schemes, String type) {
        ComponentName component = new ComponentName("host.apps", "host.apps." + name);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null)
                filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        if (schemes != null)
            for (String scheme : schemes)
                filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Delivers a Dart call, then lets the app run until it is idle. */
    public Reply call(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        activity.getFlutterView().send(CHANNEL, new MethodCall(method, arguments), reply);
        settle();
        return reply;
    }

    /** Runs the main looper and waits for the engine and the background tasks, until none has work. */
    public void settle() {
        do {
            ShadowNativeWrapper.awaitEngine();
            shadowOf(Looper.getMainLooper()).idle();
            while (pendingTasks.get() > 0)
                sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        } while (pendingTasks.get() > 0);
    }

    /** Lets time pass for the engine's and the camera's threads, then settles. */
    public void waitFor(long ms) {
        sleep(ms);
        settle();
    }

    /** Answers the last permission request as the system dialog would, through the activity's result. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "permission dialog"));
        settle();
    }

    /** Hands the last audio focus listener a change, as another app taking focus would. */
    public void changeFocus(int focusChange) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(AudioManager.class);
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
        settle();
    }

    public void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        settle();
    }

    public void destroy() {
        controller.pause().stop().destroy();
        settle();
        background.shutdownNow();
    }

    public static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return (wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped)).replace("\\/", "/");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
