// Stand-in for the Flutter plugin FlutterLocalNotificationsPlugin (its package is not served here): a plain plugin that attaches.
package com.dexterous.flutterlocalnotifications;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterLocalNotificationsPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
