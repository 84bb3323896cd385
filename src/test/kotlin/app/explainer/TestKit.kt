/*
 * Shared test fixtures for the explainer agent: a chat model that replays canned responses,
 * builders for text and tool-call responses, sample pages, and a fake tool. A test queues
 * responses in a ScriptedModel in the exact order the loop will ask for them, then inspects the
 * recorded requests or their user texts.
 */
package app.explainer

import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Path
import tools.jackson.databind.JsonNode

// One browser for every test: PageLook keeps it open between pages.
val look = PageLook()

/**
 * Draws three timeline steps, writing "step i" into the element with id s.
 */
const val GOOD_PAGE = "<h1>Halving</h1><p id=s></p><script>explainer.timeline(3, function (i) " +
    "{ document.getElementById('s').textContent = 'step ' + i })</script>"

// Throws while step index 2 is drawn, and is wider than the card.
const val BAD_PAGE = "<div style=\"width:900px\">wide</div><script>explainer.timeline(3, function (i) " +
    "{ if (i === 2) throw new Error('boom') })</script>"

/**
 * Path.of("") resolves to the current working directory.
 */
val space = ToolContext("s1", Path.of("").toAbsolutePath())

fun input(vararg fields: Pair<String, Any?>): JsonNode = Json.mapper.valueToTree(mapOf(*fields))

/** A model that answers the loop's requests from a script, in order, and keeps what it was sent. */
class ScriptedModel(vararg replies: ChatResponse) : ChatModel {
    private val script = ArrayDeque(replies.toList())
    val requests = mutableListOf<ChatRequest>()

    // removeFirst throws once the script runs out, so an unexpected extra request fails the test,
    // and that request is not recorded.
    override fun doChat(request: ChatRequest): ChatResponse = script.removeFirst().also { requests.add(request) }
}

fun answer(text: String, finish: FinishReason = FinishReason.STOP): ChatResponse =
    ChatResponse.builder().aiMessage(AiMessage.from(text)).finishReason(finish).build()

/**
 * Each call gets an id from its position (c0, c1, …) and its arguments serialized as JSON;
 * TOOL_EXECUTION marks the turn as a tool-call turn.
 */
fun calls(vararg calls: Pair<String, Map<String, Any?>>): ChatResponse = ChatResponse.builder()
    .aiMessage(AiMessage.from(calls.mapIndexed { i, (name, args) ->
        ToolExecutionRequest.builder().id("c$i").name(name).arguments(Json.mapper.writeValueAsString(args)).build()
    }))
    .finishReason(FinishReason.TOOL_EXECUTION)
    .build()

fun writePage(title: String, html: String) = calls("write_page" to mapOf("title" to title, "html" to html, "summary" to "s"))

fun userTexts(messages: List<ChatMessage>): List<String> = messages.filterIsInstance<UserMessage>().map { it.singleText() }

/** A tool that answers with its name, or throws the error it is given. */
class FakeTool(override val name: String, private val error: ToolError? = null) : AgentTool {
    override val title = "Fake $name"
    override val description = name
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()
    var runs = 0

    override suspend fun run(input: JsonNode, context: ToolContext): ToolOutput {
        // Runs are counted before any error is thrown, so failing calls count too.
        runs++
        error?.let { throw it }
        return ToolOutput("$name ran", "Ran $name")
    }
}
