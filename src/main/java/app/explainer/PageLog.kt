package app.explainer

import com.altatix.html.HtmlPage
import com.altatix.html.PageSeen

// Keeps every page written and the problems of the latest one.
class PageLog {
    private val pages = mutableListOf<Pair<HtmlPage, PageSeen?>>()
    var problems: List<String> = emptyList()

    fun addPage(page: HtmlPage, seen: PageSeen?) {
        pages.add(page to seen)
        // Problems are replaced on each add, so they belong to the latest page only. A page with
        // no check result clears them.
        problems = seen?.let { it.errors + it.layout }.orEmpty()
    }

    // Last clean page; failing that, the last one written.
    fun latestPage(): Pair<HtmlPage, PageSeen?>? =
        pages.asReversed().firstOrNull { (_, seen) -> seen == null || seen.clean }
            ?: pages.lastOrNull()
}
