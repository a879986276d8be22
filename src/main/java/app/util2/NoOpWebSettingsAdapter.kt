package app.util2

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface

/** Used when the WebSettings could not be converted: setting the flag has no effect. */
class NoOpWebSettingsAdapter(
    kind: Int,
    boundary: WebSettingsBoundaryInterface?,
) : WebSettingsAdapter(kind, boundary) {
    override fun setFlag(value: Boolean) {
    }
}
