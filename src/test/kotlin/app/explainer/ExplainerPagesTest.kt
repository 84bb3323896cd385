/*
 * Checks ExplainerPages through a ScriptedModel, the real HtmlCheck and the shared browser look.
 * The tests look at the prompts it sends, the results it returns and the tasks it records. In
 * these scripts each pass takes two replies, one that writes the page and one that answers, so a
 * second pass starts at request 2.
 */
package app.explainer

import com.altatix.ai.agent.ToolRead
import com.altatix.explainer.ExplainRequest
import com.altatix.html.HtmlCheck
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ExplainerPagesTest {
    private val tasks = TaskTracker()

    /**
     * With a null model, the client is off.
     */
    private fun pages(model: ChatModel?) =
        ExplainerPages(AiClient(AiClient.Settings(), model), HtmlCheck(), look, tasks) { Path.of("").toAbsolutePath() }

    /**
     * The first user text of each request, which holds the pass's prompt.
     */
    private fun prompts(model: ScriptedModel) = model.requests.map { userTexts(it.messages()).first() }

    @Test
    fun `explain returns the page, what the browser saw and the summary`() = runBlocking {
        // The summary sits in JSON inside a fenced block after prose, and the braces in its string
        // value are kept.
        val model = ScriptedModel(writePage("Halving", GOOD_PAGE), answer("Done.\n```json\n{\"summary\": \"halve {each} time\"}\n```"))
        val reads = mutableListOf<ToolRead>()
        val result = pages(model).explain(ExplainRequest("binary search"), onTool = { reads.add(it) })
        assertEquals("Halving", result.page?.title)
        // GOOD_PAGE plays its three steps with no problems.
        assertTrue(result.seen!!.clean && result.seen?.steps == 3)
        assertEquals("halve {each} time", result.summary)
        // Only the page writing was reported, under write_page.
        assertEquals(listOf(ToolRead("write_page", "Writing the page", "Wrote Halving")), reads)
        // Exactly one task began, and it ended DONE.
        assertEquals(TaskTracker.State.DONE, tasks.tasks.single().state)
    }

    @Test
    fun `AI off and an empty goal are refused before a task begins`() = runBlocking {
        // The blank goal still gives AI_OFF, so AI being off is checked before the goal.
        assertEquals("AI_OFF", assertFailsWith<AiOffException> { pages(null).explain(ExplainRequest(" ")) }.code)
        assertFailsWith<IllegalArgumentException> { pages(ScriptedModel()).explain(ExplainRequest(" ")) }
        // Neither refused call began a task.
        assertEquals(emptyList(), tasks.tasks)
    }

    @Test
    fun `a first page with problems makes a second pass that lists them`() = runBlocking {
        // BAD_PAGE fails the browser look, so a second pass runs, and its prompt is in request 2.
        val model = ScriptedModel(writePage("Wide", BAD_PAGE), answer("{}"), writePage("Halving", GOOD_PAGE), answer("{}"))
        val result = pages(model).explain(ExplainRequest("binary search"))
        assertEquals("Halving", result.page?.title)
        val retry = prompts(model)[2]
        // The retry repeats the goal and lists the browser's step error and layout problem, as
        // PageLookTest shows them for BAD_PAGE.
        assertTrue(retry.startsWith("Explain with a page: binary search") && "The page is not working yet:\n- at step 3: " in retry, retry)
        assertTrue("- it is 9" in retry, retry)
    }

    @Test
    fun `no page after both passes gives the problems and a failed task`() = runBlocking {
        // An empty title and empty html are refused by HtmlCheck on both passes, with its two
        // problems.
        val model = ScriptedModel(writePage("", ""), answer("{}"), writePage("", ""), answer("{}"))
        val result = pages(model).explain(ExplainRequest("binary search"))
        assertNull(result.page)
        assertEquals(2, result.problems.size)
        val task = tasks.tasks.single()
        assertEquals(TaskTracker.State.FAILED, task.state)
        // The failed task's message names the first problem.
        assertEquals("The page did not pass: " + result.problems.first(), task.message)
    }

    @Test
    fun `a change request sends the current page whole`() = runBlocking {
        val model = ScriptedModel(writePage("Halving", GOOD_PAGE), answer("{}"))
        pages(model).explain(ExplainRequest("make it blue", current = "<p>old</p>\n<p>page</p>"))
        val prompt = prompts(model).first()
        // The current page goes in whole, newline included, inside an html fence.
        assertTrue(prompt.startsWith("Change the page: make it blue") && "```html\n<p>old</p>\n<p>page</p>\n```" in prompt, prompt)
    }

    @Test
    fun `show_explainer puts the page in a widget keyed by the space`() = runBlocking {
        val tool = ExplainerTool(pages(ScriptedModel(writePage("Halving", GOOD_PAGE), answer("{\"summary\": \"halve\"}")))) { emptyList() }
        val output = tool.run(input("goal" to "binary search"), space)
        // The widget key is the context's own space key.
        assertEquals("s1", output.widget?.key)
        assertTrue(output.text.endsWith("stepped with the card's back, play and next. What it shows: halve"), output.text)
        // A blank goal is a ToolError. With AI off, the tool also throws a ToolError, whose hint
        // says to answer in words.
        assertFailsWith<ToolError> { tool.run(input("goal" to " "), space) }
        val off = assertFailsWith<ToolError> { ExplainerTool(pages(null)) { emptyList() }.run(input("goal" to "x"), space) }
        assertEquals("answer in words.", off.hint)
    }
}
