/*
 * Checks ShowPageTool's output. An accepted page comes back in a keyed widget; a bad id throws; a
 * refused page is returned as text.
 */
package app.explainer

import com.altatix.html.HtmlCheck
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ShowPageToolTest {
    private val tool = ShowPageTool(HtmlCheck(), look)

    @Test
    fun `an accepted page comes back in a widget keyed by space and id`() = runBlocking {
        val output = tool.run(input("id" to " try-it ", "title" to "Halving", "html" to GOOD_PAGE, "summary" to "s"), space)
        // The id is trimmed and joined to the space key with visual.
        assertEquals("s1:visual:try-it", output.widget?.key)
        assertEquals("Halving", output.title)
        // The reply gives the placement marker first, then the browser's description.
        assertTrue(output.text.startsWith("Shown. Place it with ::visual{try-it}.\nThe browser looked at it"), output.text)
    }

    @Test
    fun `a bad id is an error and a refused page is not shown`() = runBlocking {
        assertFailsWith<ToolError> { tool.run(input("id" to "two words", "title" to "t", "html" to GOOD_PAGE), space) }
        // A missing title is not thrown: the refusal comes back as output with no widget.
        val refused = tool.run(input("id" to "x", "html" to GOOD_PAGE), space)
        assertEquals("Refused", refused.title)
        assertNull(refused.widget)
        assertTrue("- title is empty" in refused.text, refused.text)
    }
}
