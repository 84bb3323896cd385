/*
 * A seam for the browser look: inspect gives a PageSeen or null, and create returns a PageLook.
 */
package app.explainer

import com.altatix.html.PageSeen

/** Looks at a page in a browser; null when no browser could look. */
interface PageInspector {
    suspend fun inspect(source: String): PageSeen?

    companion object {
        fun create(): PageInspector = PageLook()
    }
}
