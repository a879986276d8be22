package app.util2

import android.content.Context

/** The app's [Loader], holding the typed parameters it was built with. */
class ArabChatLoader(
    val context: Context,
    val name: String,
    val config: LoaderConfig,
    val paramA: Boolean,
    val paramB: Boolean,
) : Loader
