package plugins;

import app.media.BackgroundPluginRegistrant;

import io.flutter.embedding.engine.FlutterEngine;

import kotlin.jvm.functions.Function0;

public final class PluginRegistrant {
    /** Run when the push token changes; MainActivity sets it while its engine is up. */
    public static volatile Function0 callback;

    private PluginRegistrant() {
    }

    public static void registerWith(FlutterEngine engine) {
        BackgroundPluginRegistrant.registerPlugins(engine);
    }
}
