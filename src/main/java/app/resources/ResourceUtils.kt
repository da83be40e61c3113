package app.resources

import android.content.Context

/**
 * Resource lookups in the app's own package.
 */
object ResourceUtils {
    /** The id of the named resource, or 0 when the app has none. */
    fun getIdentifier(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}
