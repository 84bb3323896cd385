/*
 * Turns a chat tool call into an explainer page shown inline. run reads `goal` and `about` from
 * the JSON input and stops early when the goal is blank or AI is off. It then builds a request
 * whose context text comes from context, and asks ExplainerPages for the page. A missing page
 * becomes a ToolError that carries the first reported problem. Otherwise run returns a reading for
 * the model, a widget for the space, and a note that steers the next reply.
 */
package app.explainer

import com.altatix.client.response.WidgetResponse
import com.altatix.explainer.ExplainRequest
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * The chat's page-maker tool: "show that on screen", for an idea that wants to be played with rather
 * than read, a guessing game before binary search, syntax sugar opening up, a pattern's problem and
 * its fix. An algorithm's data stepping through goes to show_trace instead.
 */
class ExplainerTool(
    /** writes and checks the page; also tells whether AI is on. */
    private val explainer: ExplainerPages,
    /** the chat's cards, handed to the explainer only when the page is about something. */
    private val cards: () -> List<AgentTool>,
) : AgentTool {

    override val name = "show_explainer"
    override val title = "Writing an explainer page"
    override val description =
        "Put an explainer page in the chat: an animated, interactive page the explainer agent writes " +
            "for one idea and checks in a browser, shown inline. Use it when the idea is best understood " +
            "by playing with it and watching it move, and no other card fits: a guessing game before " +
            "binary search, a physics or geometry toy, syntax sugar unfolding into what it means, a " +
            "pattern's problem and its fix. Prefer show_trace for an algorithm's data stepped through. " +
            "Give `goal` (what to explain, with the example to use) and `about` (files or symbol ids it " +
            "is about, when it is this codebase). It takes a minute."

    /**
     * Only `goal` is required, so `about` may be absent or empty.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("goal",
            "What the page explains, in the user's words and with their example: " +
                "\"binary search as a guessing game from 1 to 100\".")
        .addProperty("about", JsonArraySchema.builder()
            .description("Files or symbol ids it is about, as the tools showed them; empty for a general idea.")
            .items(JsonStringSchema.builder().build())
            .build())
        .required("goal")
        .build()

    override suspend fun run(input: JsonNode, context: ToolContext): ToolOutput {
        // A missing goal reads as empty text, so it fails the check below.
        val goal = input.path("goal").asString("").trim()
        if (goal.isEmpty()) throw ToolError("goal is required.", "say what the page should explain, in a sentence.")
        // This runs before `about` is parsed, so no work is done when AI is off.
        if (!explainer.isAiAvailable()) throw ToolError("Explainer pages need AI, which is off.", "answer in words.")
        // An `about` that is not an array is ignored. Blank entries are dropped, and duplicates
        // are removed after trimming, keeping first order: ["a.kt", " ", "a.kt "] becomes
        // ["a.kt"].
        val about = (input.get("about")
            ?.takeIf { it.isArray }
            ?.mapNotNull { node -> node.asString("").trim().ifEmpty { null } }
            ?: emptyList())
            .distinct()
        val request = ExplainRequest(
            goal = goal,
            context = context(about),
        )
        // cards() is only called when the page is about something, so a general idea gets no
        // cards.
        val outcome = explainer.explain(request, if (about.isEmpty()) emptyList() else cards())
        // With problems ["no canvas", ...] the message reads "could not make a page that works: no
        // canvas."; with no problems it ends at "works.".
        val page = outcome.page ?: throw ToolError(
            "The explainer could not make a page that works${outcome.problems.firstOrNull()?.let { ": $it" } ?: ""}.",
            "answer in words, or show another card.",
        )

        val reading = buildString {
            append("The user now sees the explainer page \"${page.title}\" inline")
            append(if (page.timeline) ", stepped with the card's back, play and next." else ", and plays with it.")
            outcome.summary.takeIf { it.isNotBlank() }?.let { append(" What it shows: $it") }
            // Nothing is added when `seen` is null or clean; otherwise errors come before layout
            // issues, joined by "; ".
            outcome.seen?.takeIf { !it.clean }?.let {
                append(" It may still have problems: ${(it.errors + it.layout).joinToString("; ")}")
            }
        }
        return ToolOutput(
            text = reading,
            title = page.title,
            widget = WidgetResponse(
                context.spaceKey,
                "explainer",
                page.title,
                mapOf("page" to page, "summary" to outcome.summary),
            ),
            note = "the page is on screen. Do not describe it again; say in a sentence what to try first.",
        )
    }

    /**
     * For ["A.kt", "B"] this appends " It is about: A.kt, B. Read these first." after the fixed
     * sentence.
     */
    fun context(about: List<String>): String = buildString {
        append("Asked from the main chat: the page is shown inline, beside the assistant's answer.")
        if (about.isNotEmpty()) append(" It is about: ${about.joinToString()}. Read these first.")
    }
}
