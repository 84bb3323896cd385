/*
 * Holds one fixed text of page rules for a prompt. It matches the outside loads that HtmlCheck
 * refuses and the explainer.timeline call that PageHtml's protocol provides.
 */
package app.explainer

/** The rules a page follows to pass the check and the browser's look. */
object PromptText {
    /**
     * trimIndent strips the shared indent, so every line starts at its text.
     */
    private val RULES = """
        How a page is made:
        - One whole HTML document with every style and script inline. Nothing loads from outside: no src, href or url() to http:, https: or //, and no request the page makes is answered.
        - It is shown in a card 640px wide: nothing may be wider; let it wrap or scale to the width. No text under 10px.
        - Use the theme's CSS variables: --bg, --surface, --surface-2, --raised, --line, --line-2, --line-3 for grounds and rules; --text, --text-2, --muted, --dim for text; --accent, --accent-soft, --green, --blue, --red, --orange, --purple, --yellow, --pink for colour; --sans and --mono for type; --r and --r-lg for corners; --dur, --dur-slow and --ease-out for motion.
        - When the idea unfolds in steps, call explainer.timeline(count, show) once: show(i) draws step i, from 0 to count - 1, whole from any step; step 0 is drawn at once, and the card's back, play and next step through the rest.
    """.trimIndent()

    fun build(): String = RULES

    /**
     * Gives the same rules as build.
     */
    fun visual(): String = RULES
}
