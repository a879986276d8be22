package app.media;

import android.util.Log;

import java.util.List;

import plugins.PluginFactory;

public abstract class BackgroundPluginRegistrant {

    /**
     * The class name is used only in error logs. Plugins register in list order.
     */
    public static final List PLUGINS = U5.k.B0(new T5.d_2[]{
            new T5.d_2("com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin", new PluginFactory(3)),
            new T5.d_2("io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin", new PluginFactory(4)),
            new T5.d_2("com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin", new PluginFactory(5)),
            new T5.d_2("io.flutter.plugins.pathprovider.PathProviderPlugin", new PluginFactory(6)),
            new T5.d_2("dev.fluttercommunity.plus.connectivity.ConnectivityPlugin", new PluginFactory(7)),
            new T5.d_2("dev.fluttercommunity.plus.packageinfo.PackageInfoPlugin", new PluginFactory(8)),
            new T5.d_2("dev.fluttercommunity.plus.device_info.DeviceInfoPlusPlugin", new PluginFactory(9)),
            new T5.d_2("com.example.webcrypto.WebcryptoPlugin", new PluginFactory(10)),
            new T5.d_2("com.tekartik.sqflite.SqflitePlugin", new PluginFactory(11)),
            new T5.d_2("io.flutter.plugins.googlesignin.GoogleSignInPlugin", new PluginFactory(12))
    });

    /**
     * A plugin that throws is logged and skipped, so the rest still register.
     */
    public static void registerPlugins(u5.b_2 engine) {
        for (T5.d_2 pair : (List<T5.d_2>) PLUGINS) {
            String className = (String) pair.n;
            e6.a_2 instanceCreator = (e6.a_2) pair.o;
            try {
                z5.b_2 plugin = (z5.b_2) instanceCreator.a();
                engine.d.a(plugin);
            } catch (Exception e) {
                Log.e("ExampleAppBgPlugins", "Error registering plugin " + className, e);
            }
        }
    }
}
