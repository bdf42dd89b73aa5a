// Stand-in for Flutter's embedding (io.flutter.app.FlutterActivity), which no registry here serves:
// an Activity that owns one FlutterView, the engine's side of the Dart channels.
package io.flutter.app;

import android.app.Activity;

import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity {
    private FlutterView flutterView;

    public FlutterView getFlutterView() {
        if (flutterView == null)
            flutterView = new FlutterView(this);
        return flutterView;
    }
}
