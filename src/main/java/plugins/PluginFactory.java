/*
 * Builds one Flutter plugin per invoke, chosen by kind, as a Kotlin Function0 so callers can
 * create plugins lazily. Kinds 3 to 12 map to ten plugins. Any other kind throws
 * IllegalArgumentException from invoke, not from the constructor.
 */
package plugins;

import com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin;
import com.example.webcrypto.WebcryptoPlugin;
import com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin;
import com.tekartik.sqflite.SqflitePlugin;

import dev.fluttercommunity.plus.connectivity.ConnectivityPlugin;
import dev.fluttercommunity.plus.device_info.DeviceInfoPlusPlugin;
import dev.fluttercommunity.plus.packageinfo.PackageInfoPlugin;

import io.flutter.plugins.googlesignin.GoogleSignInPlugin;
import io.flutter.plugins.pathprovider.PathProviderPlugin;
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin;

import kotlin.jvm.functions.Function0;

/** Creates the plugin of its kind (3 to 12, in BackgroundPluginRegistrant's order). */
public final class PluginFactory implements Function0 {
    public final int kind;

    public PluginFactory(int kind) {
        // The kind is not checked here, only when invoke runs.
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Nothing is cached, so each invoke returns a new plugin object, and calling one factory
        // twice gives two instances.
        switch (kind) {
            case 3: return new FlutterLocalNotificationsPlugin();
            case 4: return new SharedPreferencesPlugin();
            case 5: return new FlutterSecureStoragePlugin();
            case 6: return new PathProviderPlugin();
            case 7: return new ConnectivityPlugin();
            case 8: return new PackageInfoPlugin();
            case 9: return new DeviceInfoPlusPlugin();
            case 10: return new WebcryptoPlugin();
            case 11: return new SqflitePlugin();
            case 12: return new GoogleSignInPlugin();
            default: throw new IllegalArgumentException("PluginFactory kind " + kind);
        }
    }
}
