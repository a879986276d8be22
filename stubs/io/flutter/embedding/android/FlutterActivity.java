// Stand-in for the Flutter embedding's FlutterActivity: makes an engine on create, lets the subclass configure
// it and clean it up, and routes back presses to popSystemNavigator. No FlutterView is shown.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private boolean frameworkHandlesBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
            flutterEngine.destroy();
            flutterEngine = null;
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void setFrameworkHandlesBack(boolean frameworkHandlesBack) {
        this.frameworkHandlesBack = frameworkHandlesBack;
    }

    /** Whether back presses go to the Dart side first, as last set. */
    public boolean getFrameworkHandlesBack() {
        return frameworkHandlesBack;
    }

    public boolean popSystemNavigator() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!popSystemNavigator()) super.onBackPressed();
    }
}
