package app.util2

import java.lang.reflect.InvocationHandler
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

/** Wraps an InvocationHandler from the WebView APK as a boundary interface. */
object BoundaryCaster {
    /**
     * Returns a proxy implementing [iface] over [handler], or null when [handler] is null.
     * A [handler] that is not an InvocationHandler throws ClassCastException.
     */
    fun <T> castToInterface(iface: Class<T>, handler: Any?): Any? =
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(iface, handler as InvocationHandler?)
}
