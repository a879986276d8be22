package app.util2

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface

/** Sets a WebView setting through the WebView APK's [boundary] interface. */
open class WebSettingsAdapter(
    val kind: Int,
    private val boundary: WebSettingsBoundaryInterface?,
) {
    /** Allows or forbids algorithmic darkening; a null boundary has nothing to set. */
    open fun setFlag(value: Boolean) {
        boundary?.setAlgorithmicDarkeningAllowed(value)
    }
}
