/*
 * Drives ExplainLoop with a ScriptedModel that gives its replies in order and keeps every request,
 * and with FakeTool instances that count their runs. The tests read the recorded requests back to
 * see which user notes were added, which tools were offered and which tool results were sent.
 */
package app.explainer

import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.maker.MakerWording
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.output.FinishReason
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ExplainLoopTest {
    private val wording = MakerWording("test", "UNAVAILABLE", "LAST ROUND", "ANSWER ONLY", "TRUNCATED")
    private val read = FakeTool("read")
    private val page = FakeTool("page")
    private val reads = mutableListOf<ToolRead>()

    /**
     * Only "page" is a page tool, so "read" and any extra tool stop running once the budget is
     * spent.
     */
    private fun loop(model: ScriptedModel, maxRounds: Int = 100, vararg tools: AgentTool) =
        ExplainLoop(AiClient(AiClient.Settings(), model), ToolPlan(listOf(read, page, *tools)), setOf("page"), wording, maxRounds) { reads.add(it) }

    /**
     * The tool-result texts in one recorded request.
     */
    private fun results(model: ScriptedModel, request: Int) =
        model.requests[request].messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }

    @Test
    fun `asks for the answer alone once answerFloor rounds are spent`() = runBlocking {
        // With answerFloor 2, request 0 has the prompt alone and request 1 adds LAST ROUND.
        // Request 2 adds ANSWER ONLY and offers no tools.
        val model = ScriptedModel(calls("read" to mapOf()), calls("read" to mapOf()), answer("the answer"))
        assertEquals("the answer", loop(model).run("system", "prompt", 2))
        assertEquals(listOf("prompt"), userTexts(model.requests[0].messages()))
        assertEquals(listOf("prompt", "LAST ROUND"), userTexts(model.requests[1].messages()))
        assertEquals("ANSWER ONLY", userTexts(model.requests[2].messages()).last())
        // The tool rounds offer two specifications, one each for read and page.
        assertTrue(model.requests[2].toolSpecifications().isEmpty() && model.requests[1].toolSpecifications().size == 2)
        assertEquals(2, read.runs)
    }

    @Test
    fun `once the budget is spent only page tools run, across runs`() = runBlocking {
        val failing = FakeTool("failing", ToolError("it broke", "try another"))
        val model = ScriptedModel(calls("read" to mapOf(), "failing" to mapOf()), answer("first"),
            calls("read" to mapOf(), "page" to mapOf(), "missing" to mapOf()), answer("second"))
        // With maxRounds 2, the first run spends rounds 1 and 2, so the second run starts spent.
        // Its read gets UNAVAILABLE, page still runs and missing is unknown.
        val loop = loop(model, 2, failing)
        assertEquals("first", loop.run("system", "prompt", 5))
        assertEquals("second", loop.run("system", "prompt", 5))
        // Request 1 holds the first run's results, and the ToolError comes back as failure text
        // with its hint.
        assertEquals(listOf("read ran", "Failed: it broke\nNext: try another"), results(model, 1))
        // Request 3 holds only the second run's results, because each run starts a new message
        // list.
        assertEquals(listOf("UNAVAILABLE", "page ran", "No tool is named missing."), results(model, 3))
        assertEquals(listOf(1, 1), listOf(read.runs, page.runs))
        // The third report is the second run's read, under its tool's title.
        assertEquals(ToolRead("read", "Fake read", "Not run: budget spent"), reads[2])
    }

    @Test
    fun `a reply cut off at the output limit is dropped and counts as a round`() = runBlocking {
        // The cut-off reply uses round 0. Round 1 then carries TRUNCATED and LAST ROUND and gets
        // the whole answer.
        val model = ScriptedModel(answer("half a pa", FinishReason.LENGTH), answer("whole"))
        assertEquals("whole", loop(model).run("system", "prompt", 2))
        val sent = model.requests[1].messages()
        assertEquals(listOf("prompt", "TRUNCATED", "LAST ROUND"), userTexts(sent))
        // The cut-off AI message was never appended.
        assertTrue(sent.none { it is AiMessage })
    }
}
