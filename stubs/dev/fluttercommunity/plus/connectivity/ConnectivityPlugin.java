// Stand-in for the Flutter plugin ConnectivityPlugin (its package is not served here): a plain plugin that attaches.
package dev.fluttercommunity.plus.connectivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class ConnectivityPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
