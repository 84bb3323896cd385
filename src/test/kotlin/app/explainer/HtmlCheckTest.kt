/*
 * Checks what HtmlCheck refuses and what it accepts: every problem at once, outside loads in any
 * case and spacing, a summary that only warns, and the timeline flag.
 */
package app.explainer

import com.altatix.html.HtmlCheck
import com.altatix.html.HtmlResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class HtmlCheckTest {
    private val check = HtmlCheck()

    @Test
    fun `refuses with every problem at once`() {
        // Three outside loads: a script src, a protocol-relative href, and an uppercase url( with
        // a space before it.
        val outside = "<script src=\"https://x.io/a.js\"></script><link href='//cdn.io/b.css'>" +
            "<div style=\"background:url( HTTP://x.io/c.png)\"></div>"
        val refused = assertIs<HtmlResult.Refused>(check.check(" ", outside, "s"))
        // One title problem plus one per URL, in the order they appear.
        assertEquals(4, refused.problems.size, refused.problems.toString())
        assertTrue(refused.problems[0].startsWith("title is empty"))
        listOf("https://x.io/a.js", "//cdn.io/b.css", "HTTP://x.io/c.png").forEachIndexed { i, url ->
            assertTrue(url in refused.problems[i + 1], refused.problems[i + 1])
        }
        // With a title and a summary, the empty html is the only problem.
        assertIs<HtmlResult.Refused>(check.check("t", "", "s")).problems.single().let { assertTrue(it.startsWith("html is empty")) }
    }

    @Test
    fun `accepts inline pages, warns of a missing summary and finds the timeline`() {
        // A fragment link and a data: URL are not outside loads.
        val html = "<a href=\"#next\">next</a><img src=\"data:image/png;base64,AA\">$GOOD_PAGE"
        val (page, warnings) = assertIs<HtmlResult.Accepted>(check.check(" Halving ", html, ""))
        assertEquals("Halving", page.title)
        assertTrue(page.timeline)
        // An empty summary only warns, and the page is still accepted.
        assertTrue(warnings.single().startsWith("no summary"))
        val (plain, none) = assertIs<HtmlResult.Accepted>(check.check("t", "<p>hi</p>", "what to take away"))
        // No explainer.timeline( call, so no timeline.
        assertEquals(false, plain.timeline)
        assertEquals(emptyList(), none)
    }
}
