// Stand-in for a shrunk library internal reached only from applyWebSettingsFlag, which no job reaches.
package X1;

/** Holder of the WebView APK's converter. */
public final class l_2 {
    public static final l_2 a = new l_2();

    /** The WebkitToCompatConverterBoundaryInterface: null, as no WebView APK is present here. */
    public final Object o = null;
}
