// The start: stand-in for the phone and Flutter's engine. Launches MainActivity under Robolectric
// with AppHost, reads Dart calls (`METHOD {json}`) and the phone's part (`!...`) from standard
// input, one a line, and prints each reply, every event sent to Dart and every activity started.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs as a JUnit test under Robolectric so that the Android classes are shadowed: main starts
 * JUnit on this class and exits with 0 on success or 1 on failure, while run reads lines until
 * standard input ends, prints what is queued after launch and after each line, then destroys the
 * activity and prints what that produced.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        listenLocally();
        AppHost host = new AppHost();
        print(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("!"))
                phone(host, line.substring(1).split("\\s+"));
            else {
                int space = line.indexOf(' ');
                String method = space < 0 ? line : line.substring(0, space);
                Object arguments = space < 0 ? null : toJava(new JSONTokener(line.substring(space + 1)).nextValue());
                AppHost.Reply reply = host.call(method, (Map<String, Object>) arguments);
                // A reply the app has not given by the time the host settles is never printed,
                // even if it comes later, whereas on Flutter's Dart side the call's future would
                // complete whenever the app answers.
                if (reply.kind != null)
                    System.out.println(method + " -> " + reply);
            }
            print(host);
        }
        host.destroy();
        print(host);
        System.out.flush();
    }

    /** The connection check's address is a listener on this machine unless settings name one. */
    static void listenLocally() throws Exception {
        if (System.getProperty("carnatica.connection.host") != null)
            return;
        ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    // Only the connection itself is checked.
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        System.setProperty("carnatica.connection.host", "127.0.0.1");
        System.setProperty("carnatica.connection.port", Integer.toString(server.getLocalPort()));
    }

    static void phone(AppHost host, String[] words) throws Exception {
        switch (words[0]) {
            case "grant":
            case "deny":
                host.answerPermissions(words[0].equals("grant"));
                break;
            case "headset":
                host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", Integer.parseInt(words[1])));
                break;
            case "noisy":
                host.broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                break;
            case "focus":
                host.changeFocus(Integer.parseInt(words[1]));
                break;
            case "pause":
                host.controller.pause();
                host.settle();
                break;
            case "resume":
                host.controller.resume();
                host.settle();
                break;
            case "save":
                // As the Dart side's download or frame writer would: into the app's internal cache.
                File target = new File(host.activity.getCacheDir(), words[2]);
                target.getParentFile().mkdirs();
                Files.copy(Paths.get(words[1]), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                break;
            case "voice":
                ShadowNativeWrapper.voiceHz = Double.parseDouble(words[1]);
                break;
            case "wait":
                host.waitFor(Long.parseLong(words[1]));
                break;
            default:
                System.out.println("unknown phone action " + words[0]);
        }
    }

    static void print(AppHost host) {
        for (MethodCall event : host.events)
            System.out.println("event " + event.method + " " + AppHost.json(event.arguments));
        host.events.clear();
        Intent intent;
        while ((intent = shadowOf(host.activity).getNextStartedActivity()) != null) {
            String line = "intent " + intent.getAction() + " " + intent.getData();
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null)
                line += " -> " + inner.getAction() + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM) + " " + inner.getType();
            System.out.println(line);
        }
    }

    /** As Flutter's standard codec delivers them: objects as HashMap, arrays as ArrayList. */
    static Object toJava(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++)
                list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
