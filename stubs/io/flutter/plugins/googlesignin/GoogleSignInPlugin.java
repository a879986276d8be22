// Stand-in for the Flutter plugin GoogleSignInPlugin (its package is not served here): a plain plugin that attaches.
package io.flutter.plugins.googlesignin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class GoogleSignInPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
