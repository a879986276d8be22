// Stand-in for the Flutter plugin PackageInfoPlugin (its package is not served here): a plain plugin that attaches.
package dev.fluttercommunity.plus.packageinfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class PackageInfoPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
