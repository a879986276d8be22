// Stand-in for the Flutter embedding's FlutterLoader: finds the app bundle path (no native library to load).
package io.flutter.embedding.engine.loader;

import android.content.Context;
import java.io.File;

public class FlutterLoader {
    private String appBundlePath;

    public boolean initialized() {
        return appBundlePath != null;
    }

    public void startInitialization(Context applicationContext) {
        if (appBundlePath == null) {
            appBundlePath = new File(applicationContext.getApplicationInfo().dataDir, "app_flutter/flutter_assets").getPath();
        }
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (appBundlePath == null) throw new IllegalStateException("startInitialization was not called");
    }

    public String findAppBundlePath() {
        return appBundlePath;
    }
}
