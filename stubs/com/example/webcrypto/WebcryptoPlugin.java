// Stand-in for the Flutter plugin WebcryptoPlugin (its package is not served here): a plain plugin that attaches.
package com.example.webcrypto;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class WebcryptoPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
