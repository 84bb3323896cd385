/*
 * Keeps what the browser saw of a page and turns it into the text the model reads.
 */
package com.altatix.html

/** What the browser saw of a page: errors tagged with their step, and layout problems. */
data class PageSeen(
    val errors: List<String>,
    val layout: List<String> = emptyList(),
    val steps: Int = 0,
    val height: Int = 0,
) {
    val clean: Boolean get() = errors.isEmpty() && layout.isEmpty()

    /** The text that the tools hand the model. */
    fun describe(): String = buildString {
        append("The browser looked at it")
        if (steps > 0) append(", played its $steps steps")
        if (height > 0) append(", ${height}px tall")
        // For example, steps 3, height 420 and no problems give "The browser looked at it, played
        // its 3 steps, 420px tall: no errors, and it fits the card." Any problem ends the sentence
        // with a colon, followed by one line per problem.
        append(if (clean) ": no errors, and it fits the card." else ":")
        for (error in errors) append("\n- Error $error")
        for (problem in layout) append("\n- Layout: $problem")
    }
}
