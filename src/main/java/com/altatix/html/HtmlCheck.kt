/*
 * Checks a page before any browser sees it. Problems refuse the page, and all of them are listed
 * at once; a missing summary only warns. An accepted page comes back with its title and summary
 * trimmed.
 */
package com.altatix.html

sealed interface HtmlResult {
    data class Refused(val problems: List<String>) : HtmlResult
    data class Accepted(val page: HtmlPage, val warnings: List<String>) : HtmlResult
}

/** Checks a page before a browser looks at it; every problem is listed at once. */
class HtmlCheck {
    fun check(title: String, html: String, summary: String): HtmlResult {
        val problems = buildList {
            if (title.isBlank()) add("title is empty: say in a few words what it shows.")
            if (html.isBlank()) add("html is empty: write the whole page.")
            // The browser aborts every request the page makes, so what comes from outside never loads.
            OUTSIDE.findAll(html).map { it.groupValues[1] }.distinct().forEach {
                add("it loads $it from outside, which is never answered: put every style and script inline.")
            }
        }
        if (problems.isNotEmpty()) return HtmlResult.Refused(problems)
        val warnings = if (summary.isBlank()) listOf("no summary: say what the reader should take away.") else emptyList()
        // The html is kept as given. timeline is true whenever the text contains the call
        // anywhere.
        return HtmlResult.Accepted(HtmlPage(title.trim(), html, summary.trim(), TIMELINE in html), warnings)
    }

    private companion object {
        /**
         * This matches src= or href=, or url(, with optional spaces and quote, and captures a
         * value starting http:, https: or //, in any case. "#next" and "data:" are not matched.
         */
        val OUTSIDE = Regex("""(?:\b(?:src|href)\s*=\s*|url\(\s*)["']?\s*((?:https?:|//)[^"'\s)>]*)""", RegexOption.IGNORE_CASE)
        const val TIMELINE = "explainer.timeline("
    }
}
