// Stand-in for the registrant that Flutter's tool generates from the Dart project's plugins; the
// Dart project is not here, so there are no plugins to register.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterActivity registry) {
    }
}
