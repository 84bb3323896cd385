/*
 * Checks and shows one whole HTML page, with no id and no widget, and records every outcome in a
 * PageLog. A refusal stores the check's problems in the log and returns them as the answer. An
 * accepted page is inspected in a browser when one exists, added to the log together with that
 * verdict, and reported with any warnings.
 */
package app.explainer

import com.altatix.html.HtmlCheck
import com.altatix.html.HtmlResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Tool that writes the whole page. The check's and the browser's verdicts are the answer. */
class WritePageTool(
    private val log: PageLog,
    private val check: HtmlCheck,
    private val viewer: PageInspector,
) : AgentTool {
  override val name = "write_page"
  override val title = "Writing the page"
  override val description =
      "Write the whole page: one HTML document. It is checked, then loaded in a " +
          "browser at the card's width with every step of its timeline played; the " +
          "answer says what was refused or what the browser saw. Fix every problem " +
          "and write the whole page again."
  override val schema =
      JsonObjectSchema.builder()
          .addStringProperty("title", "What it explains, in a few words.")
          .addStringProperty("html", "The whole page: one HTML document, every style and script inline.")
          .addStringProperty("summary", "What the reader should take away, in one sentence.")
          .required("title", "html")
          .build()

  override suspend fun run(input: JsonNode, context: ToolContext): ToolOutput {
    // Unlike the title and html, the summary is passed on as given, without trimming.
    val (page, warnings) =
        when (
            val result =
                check.check(
                    title = input.path("title").asString(""),
                    html = input.path("html").asString(""),
                    summary = input.path("summary").asString(""),
                )
        ) {
          is HtmlResult.Refused -> {
            // The problems are stored before the early return, so the log keeps this refusal even
            // though no page is added.
            log.problems = result.problems
            return ToolOutput(
                text =
                    "Refused, not shown. Fix every problem and write the whole page again:\n" +
                        result.problems.joinToString("\n") { "- $it" },
                title = "Refused",
            )
          }
          is HtmlResult.Accepted -> result
        }
    val seen = viewer.inspect(page.html)
    // The page is logged even when the browser found problems or no browser ran, with seen
    // recorded as given.
    log.addPage(page, seen)
    val text = buildString {
      append("Passed the check.")
      for (warning in warnings) append("\n- Warning: $warning")
      append("\n")
      append(seen?.describe() ?: "This machine has no browser to look with: the check is all that ran.")
      if (seen != null && !seen.clean) append("\nFix these and write the whole page again.")
    }
    return ToolOutput(
        text = text,
        title =
            if (seen == null || seen.clean) "Wrote ${page.title}" else "Looked, found problems",
    )
  }
}
