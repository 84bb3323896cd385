/*
 * Builds the document a page is loaded in. It holds the theme's CSS, a small script that lets the
 * page step through a timeline on its parent's messages, and the page's source inserted whole into
 * the body. The page posts its step count and any drawing errors to its parent through
 * postMessage. A step message from the parent makes it draw that step.
 */
package app.explainer

/**
 * In the protocol, an error's line is the first number found between colons in front of a column
 * number in its stack. With no stack or no match, the line is 0.
 */
object PageHtml {
    /**
     * The page's side of the card's protocol. A page calls explainer.timeline(count, show) once:
     * it posts its number of steps to its parent, draws step 0, and draws step i when the parent
     * posts {explainer: 1, type: 'step', index: i}. An error thrown while a step is drawn is posted
     * back as {explainer: 1, type: 'error', message, line}.
     */
    private const val PROTOCOL =
        "window.explainer = { timeline: function (steps, show) {" +
            " function post(m) { m.explainer = 1; parent.postMessage(m, '*') }" +
            " function draw(i) { try { show(i) } catch (e) { var at = /:(\\d+):\\d+/.exec(e && e.stack || '');" +
            " post({ type: 'error', message: String(e && e.message || e), line: at ? +at[1] : 0 }) } }" +
            " addEventListener('message', function (e) { var d = e.data;" +
            " if (d && d.explainer === 1 && d.type === 'step') draw(d.index) });" +
            " post({ type: 'timeline', steps: steps }); draw(0) } };"

    /**
     * The document that is loaded: the theme's css, directly followed by the protocol's script,
     * then the page in the body. A whole document in the body is fine: the parser folds its html,
     * head and body tags into the outer ones and keeps its styles and scripts where they stand.
     */
    fun wrap(source: String, css: String): String =
        "<!doctype html><html><head><meta charset=\"utf-8\"><style>$css</style><script>$PROTOCOL</script>" +
            "</head><body>$source</body></html>"
}
