// Stand-in for a shrunk library internal reached only from applyWebSettingsFlag, which no job reaches.
package X1;

/** A WebView feature and its support check. */
public final class k {
    /** The feature applyWebSettingsFlag checks. */
    public static final k d = new k();

    /** Whether the WebView APK supports the feature: false, as no WebView APK is present here. */
    public boolean b() {
        return false;
    }
}
