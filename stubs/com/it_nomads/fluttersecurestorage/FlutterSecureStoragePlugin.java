// Stand-in for the Flutter plugin FlutterSecureStoragePlugin (its package is not served here): a plain plugin that attaches.
package com.it_nomads.fluttersecurestorage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterSecureStoragePlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
