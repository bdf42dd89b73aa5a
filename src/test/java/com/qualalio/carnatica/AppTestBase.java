/*
 * Base for Robolectric tests that drive MainActivity through an AppHost. Each test starts with a
 * fresh host and an empty event list and ends with the activity destroyed. call turns key/value
 * pairs into a method-call argument map. takeEventNames and takeEvents read, and then remove, the
 * events the activity sent to Dart. The two assert helpers check a Reply's kind and value.
 */
package com.qualalio.carnatica;

import static org.junit.Assert.assertEquals;

import host.AppHost;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** MainActivity launched through its real lifecycle, with Dart calls delivered on its channel. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppHost host;
    protected MainActivity activity;

    @Before
    public void launch() {
        // Events sent while the activity launched are cleared, so each test sees only what its own
        // calls cause.
        host = new AppHost();
        activity = host.activity;
        host.events.clear();
    }

    /**
     * Skips destroying when the test has already done so, as destroyReleasesFocus does.
     */
    @After
    public void destroy() {
        if (!activity.isDestroyed())
            host.destroy();
    }

    /**
     * Arguments alternate key, value: call("play", "path", "songs") sends {path: songs}. An odd
     * count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException.
     */
    protected AppHost.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return host.call(method, arguments);
    }

    /** The events sent to Dart since the last call of this, by name. */
    protected List<String> takeEventNames() {
        List<String> names = new ArrayList<>();
        for (MethodCall event : host.events)
            names.add(event.method);
        host.events.clear();
        return names;
    }

    /**
     * Removes only the events with this name, leaving the rest for a later takeEventNames.
     */
    protected List<Map<String, Object>> takeEvents(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Iterator<MethodCall> events = host.events.iterator(); events.hasNext(); ) {
            MethodCall event = events.next();
            if (event.method.equals(name)) {
                found.add((Map<String, Object>) event.arguments);
                events.remove();
            }
        }
        return found;
    }

    protected static void assertSuccess(Object expected, AppHost.Reply reply) {
        assertEquals("success", reply.kind);
        assertEquals(expected, reply.value);
    }

    /**
     * Compares the Reply's text form, so assertError(-200, r) expects "error -200".
     */
    protected static void assertError(Object code, AppHost.Reply reply) {
        assertEquals("error " + code, reply.toString());
    }
}
