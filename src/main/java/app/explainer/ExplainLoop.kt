/*
 * Runs tool-calling conversations against AiClient. Each round sends the whole message list with
 * every tool's specification. It then runs the requested tools in turn and appends their results,
 * until the model answers in plain text. Reading tools stop running once the round count over the
 * loop's whole life reaches maxRounds, while page tools keep running. Each tool call is reported
 * to onTool as a ToolRead.
 */
package app.explainer

import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.maker.MakerWording
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.output.FinishReason

/** A maker's loop: the model calls tools round by round until it answers. */
class ExplainLoop(
    private val aiClient: AiClient,
    private val plan: ToolPlan,
    private val pageTools: Set<String>,
    private val wording: MakerWording,
    private val maxRounds: Int,
    private val onTool: (ToolRead) -> Unit,
) {
    // Counted over the loop's whole life, so the reading budget spans every run on it.
    private var rounds = 0

    /** One conversation: at most answerFloor rounds with tools, then one answer without them. */
    suspend fun run(system: String, prompt: String, answerFloor: Int): String {
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(prompt))
        for (round in 0 until answerFloor) {
            // This note goes in before the request of the last tool round; with answerFloor 2, it
            // is added at round 1.
            if (round == answerFloor - 1) messages.add(UserMessage.from(wording.lastRound))
            // Taken before this request. With maxRounds 2, only the first two requests on this
            // loop let reading tools run; every later one, even in a later run, gets the
            // unavailable text.
            val spent = rounds >= maxRounds
            // Tools are offered even when the budget is spent, so the model can still call a page
            // tool.
            val reply = aiClient.chat(messages, plan.specifications)
            rounds++
            // A reply cut off at the output limit is dropped; the round is spent all the same.
            if (reply.finishReason() == FinishReason.LENGTH) {
                messages.add(UserMessage.from(wording.truncated))
                continue
            }
            val ai = reply.aiMessage()
            // A reply without tool calls is the answer; null text gives an empty string.
            if (!ai.hasToolExecutionRequests()) return ai.text().orEmpty()
            // The AI message goes in before its results, so each result follows the request it
            // answers.
            messages.add(ai)
            for (call in ai.toolExecutionRequests()) {
                // Calls run one at a time in the order given, and their results keep that order.
                messages.add(ToolExecutionResultMessage.from(call, runTool(call, spent)))
            }
        }
        // When answerFloor is 0 or less, the loop is skipped and only this request is sent.
        messages.add(UserMessage.from(wording.answerOnly))
        return aiClient.chat(messages, emptyList()).aiMessage().text().orEmpty()
    }

    private suspend fun runTool(call: ToolExecutionRequest, spent: Boolean): String {
        val tool = plan.find(call.name())
        val (text, title) = when {
            tool == null -> "No tool is named ${call.name()}." to "Unknown tool"
            // Page tools always run, so a page can still be written once reading is over.
            spent && tool.name !in pageTools -> wording.unavailable to "Not run: budget spent"
            else -> try {
                // Only a ToolError becomes text here; any other exception, including one from
                // parsing the arguments, leaves run. The space key is the wording's name, and the
                // directory comes from the coroutine context.
                val output = tool.run(Json.mapper.readTree(call.arguments()), ToolContext(wording.name, ToolRunner.workDir()))
                (output.text + (output.note?.let { "\nNote: $it" } ?: "")) to output.title
            } catch (e: ToolError) {
                "Failed: ${e.message}\nNext: ${e.hint}" to "Failed: ${e.message}"
            }
        }
        // An unknown tool is reported under the name the model called it by.
        onTool(ToolRead(call.name(), tool?.title ?: call.name(), title))
        return text
    }
}
