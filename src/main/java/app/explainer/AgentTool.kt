/*
 * Defines a tool that a model can call. For the model, a tool gives a name, a description and a
 * JSON schema. For its caller, it gives flags that say whether it may run beside other tools and
 * whether it needs approval. A suspend run takes the parsed arguments and a ToolContext and
 * returns a ToolOutput. It can instead throw a ToolError, whose message and hint the caller hands
 * back to the model.
 */
package app.explainer

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** A tool that the chat or a maker's loop offers the model. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema
    // A tool that only reads may run beside others and needs nobody's yes.
    val kind: String get() = "read"
    val concurrent: Boolean get() = true
    val needsApproval: Boolean get() = false

    suspend fun run(input: JsonNode, context: ToolContext): ToolOutput
}

/** Where a tool runs: the chat space it answers in, and the directory its paths resolve against. */
data class ToolContext(val spaceKey: String, val workDir: Path)

/** `text` goes back to the model, `title` to the person watching; `note` is added for the model only. */
data class ToolOutput(
    val text: String,
    val title: String,
    val widget: WidgetResponse? = null,
    val note: String? = null,
)

/** Thrown by a tool: what went wrong, and in `hint` what to do next. */
class ToolError(message: String, val hint: String) : Exception(message)
