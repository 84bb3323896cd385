/*
 * Wraps an ExplainLoop, built once per instance with the explainer wording below and a default cap
 * of 60000 rounds. Each runTurn hands its system prompt, user prompt and answer floor straight to
 * that loop.
 */
package app.explainer

import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.maker.MakerWording

class PageExplainer(
    aiClient: AiClient,
    tools: ToolPlan,
    pageTools: Set<String>,
    onTool: (ToolRead) -> Unit,
    maxRounds: Int = 60000,
) {
    private val loop = ExplainLoop(aiClient, tools, pageTools, WORDING, maxRounds, onTool)

    suspend fun runTurn(system: String, prompt: String, answerFloor: Int): String =
        loop.run(system, prompt, answerFloor)

    companion object {
        // These are the texts the loop uses when the reading budget is spent, on the last tool
        // round, when only the JSON answer is wanted and when output was cut off.
        private val WORDING = MakerWording(
            "explainer",
            unavailable = "Not run: the reading budget for this page is spent.\n" +
                "Next: write the page from what you have read, with write_page.",
            lastRound = "This is your last round with tools. If the page is not written and " +
                "working, write it with write_page now.",
            answerOnly = "Answer now with the JSON: summary.",
            truncated = "Your answer was cut off at the output limit, so the page was not " +
                "written. Write a shorter page with write_page: less markup, the same idea.",
        )
    }
}
