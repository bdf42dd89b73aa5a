// Stand-in for Flutter's FlutterMain: Dart assets are packed under flutter_assets/ in the APK.
package io.flutter.view;

public class FlutterMain {
    public static String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
