/*
 * Adds a fixed set of Flutter plugins to an engine, one at a time in list order. Each entry pairs
 * a plugin class name, used only in the error log, with a PluginFactory that is invoked as a
 * Function0 to create the plugin instance. If creating, casting or adding a plugin throws, that
 * plugin is logged and skipped, and the remaining plugins are still registered.
 */
package app.media;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

import plugins.PluginFactory;

public abstract class BackgroundPluginRegistrant {

    /**
     * Registration follows this order. The class name strings are only labels and are never loaded
     * by reflection.
     */
    public static final List PLUGINS = ArraysKt.asList(new Pair[]{
            new Pair("com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin", new PluginFactory(3)),
            new Pair("io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin", new PluginFactory(4)),
            new Pair("com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin", new PluginFactory(5)),
            new Pair("io.flutter.plugins.pathprovider.PathProviderPlugin", new PluginFactory(6)),
            new Pair("dev.fluttercommunity.plus.connectivity.ConnectivityPlugin", new PluginFactory(7)),
            new Pair("dev.fluttercommunity.plus.packageinfo.PackageInfoPlugin", new PluginFactory(8)),
            new Pair("dev.fluttercommunity.plus.device_info.DeviceInfoPlusPlugin", new PluginFactory(9)),
            new Pair("com.example.webcrypto.WebcryptoPlugin", new PluginFactory(10)),
            new Pair("com.tekartik.sqflite.SqflitePlugin", new PluginFactory(11)),
            new Pair("io.flutter.plugins.googlesignin.GoogleSignInPlugin", new PluginFactory(12))
    });

    public static void registerPlugins(FlutterEngine engine) {
        for (Pair pair : (List<Pair>) PLUGINS) {
            String className = (String) pair.getFirst();
            Function0 instanceCreator = (Function0) pair.getSecond();
            try {
                // The factory's result is cast to FlutterPlugin, so a wrong type ends in the catch
                // below like any other failure.
                FlutterPlugin plugin = (FlutterPlugin) instanceCreator.invoke();
                engine.getPlugins().add(plugin);
            } catch (Exception e) {
                Log.e("ExampleAppBgPlugins", "Error registering plugin " + className, e);
            }
        }
    }
}
