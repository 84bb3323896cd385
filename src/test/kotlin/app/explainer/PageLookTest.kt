/*
 * Checks the browser look on the shared pages: step errors are tagged with their step, width
 * problems are named, and a clean timeline is played to its end.
 */
package app.explainer

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PageLookTest {
    @Test
    fun `tags an error with its step and names a page too wide`() = runBlocking {
        // inspect gives null when no browser could look.
        val seen = assertNotNull(look.inspect(BAD_PAGE), "no browser: install chromium as the README says")
        assertEquals(3, seen.steps)
        val error = seen.errors.single()
        assertTrue(error.startsWith("at step 3: ") && "boom" in error, error)
        assertTrue(seen.layout.single().startsWith("it is 9"), seen.layout.toString())
        // The step tag carries into describe, and any error makes the page unclean.
        assertTrue("- Error at step 3" in seen.describe() && !seen.clean)
    }

    @Test
    fun `a clean page with a timeline plays every step`() = runBlocking {
        val seen = assertNotNull(look.inspect(GOOD_PAGE))
        assertEquals(emptyList(), seen.errors + seen.layout)
        assertEquals(3, seen.steps)
        assertTrue(seen.clean && seen.height > 0)
    }
}
