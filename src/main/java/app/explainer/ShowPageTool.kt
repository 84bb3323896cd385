/*
 * Turns one tool call into an interactive page for the reader. The id is checked against
 * ID_PATTERN before anything else. The HTML then goes through HtmlCheck: a refusal returns only
 * the list of problems, with no widget. An accepted page is loaded by PageInspector, and the tool
 * returns a report plus a WidgetResponse whose key is built from the space and the id.
 */
package app.explainer

import com.altatix.html.HtmlCheck
import com.altatix.html.HtmlResult
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Tool that writes an interactive page for the reader to try, placed in the answer
 * with a line ::visual{id}; writing the same id again changes it.
 */
class ShowPageTool(
    private val check: HtmlCheck = HtmlCheck(),
    private val viewer: PageInspector = PageInspector.create(),
) : AgentTool {
  override val name = "page"
  override val title = "Writing a page"
  override val kind = "show"
  override val concurrent = false
  override val needsApproval = false
  override val description = buildString {
    append(
        "Write something for the reader to try: one interactive HTML page (a toy, a " +
            "simulation, a guess before the reveal). Place it in your answer with a " +
            "line ::visual{id}. Write the same id again to change it. It is checked, " +
            "then looked at in a browser; the answer says what to fix.",
    )
    append("\n")
    append(PromptText.visual())
  }

  override val schema =
      JsonObjectSchema.builder()
          .addStringProperty("id", "The page's id, as ::visual{id} places it: \"try-it\".")
          .addStringProperty("title", "What it shows, in a few words.")
          .addStringProperty("html", "The whole page: one HTML document, every style and script inline.")
          .addStringProperty("summary", "What the reader should take away, in one sentence.")
          .required("id", "title", "html")
          .build()

  override suspend fun run(input: JsonNode, context: ToolContext): ToolOutput {
    // A missing id becomes the empty string, which fails the pattern because it needs at least one
    // character; "try it" also fails because of the space.
    val id = input.path("id").asString("").trim()
    if (!ID_PATTERN.matches(id)) {
      throw ToolError(
          "id must be a short word: letters, digits, - or _.",
          "give an id such as \"try-it\".",
      )
    }
    // The summary is trimmed once here and then passed both to the check and to the widget
    // payload.
    val summary = input.path("summary").asString("").trim()
    // A refusal leaves run early through the return inside the when, so no widget is built; only
    // an accepted result is split into page and warnings.
    val (page, warnings) =
        when (
            val result =
                check.check(
                    title = input.path("title").asString(""),
                    html = input.path("html").asString(""),
                    summary = summary,
                )
        ) {
          is HtmlResult.Refused ->
              return ToolOutput(
                  text =
                      "Refused, not shown. Fix every problem and write $id again:\n" +
                          result.problems.joinToString("\n") { "- $it" },
                  title = "Refused",
              )
          is HtmlResult.Accepted -> result
        }
    // A null result means there is no browser; the text then says that only the check ran.
    val seen = viewer.inspect(page.html)
    val text = buildString {
      append("Shown. Place it with ::visual{$id}.")
      for (warning in warnings) append("\n- Warning: $warning")
      append("\n")
      append(seen?.describe() ?: "This machine has no browser to look with: the check is all that ran.")
      // This request to rewrite appears only when a browser looked and did not find the page
      // clean; the title below is flagged the same way.
      if (seen != null && !seen.clean) append("\nFix these and write $id again.")
    }
    return ToolOutput(
        text = text,
        title = if (seen != null && !seen.clean) "${page.title} · problems seen" else page.title,
        widget =
            WidgetResponse(
                key = "${context.spaceKey}:visual:$id",
                route = "explainer",
                title = page.title,
                payload = mapOf("visual" to id, "page" to page, "summary" to summary),
            ),
    )
  }

  companion object {
    /**
     * Regex.matches needs the whole id to fit: 1 to 40 letters, digits, underscores or hyphens, so
     * a 41-character id is refused.
     */
    private val ID_PATTERN = Regex("[A-Za-z0-9_-]{1,40}")
  }
}
