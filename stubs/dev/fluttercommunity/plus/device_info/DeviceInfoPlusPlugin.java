// Stand-in for the Flutter plugin DeviceInfoPlusPlugin (its package is not served here): a plain plugin that attaches.
package dev.fluttercommunity.plus.device_info;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class DeviceInfoPlusPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
