/*
 * Carries the coded exception for AI being off, and cuts an error down to one short line.
 */
package app.explainer

class AiOffException(val code: String, message: String) : Exception(message)

object ErrorReporter {
    /** The first line of the error's message, or the fallback where it has none. */
    fun describe(e: Throwable, fallback: String): String =
        e.message?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() } ?: fallback
}
