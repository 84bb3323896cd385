/*
 * Builds the explainer from environment variables and runs one command. Input is JSON on standard
 * input, and the JSON result goes to standard output. Progress, usage and errors go to standard
 * error. explain reads an ExplainRequest and prints what ExplainerPages returns; tool NAME feeds
 * the input to one tool and prints its ToolOutput. The exit code is 0 on success, 2 for bad usage
 * and 1 for the failures that are caught.
 */
package app.explainer

import com.altatix.client.Json
import com.altatix.explainer.ExplainRequest
import com.altatix.html.HtmlCheck
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import tools.jackson.module.kotlin.readValue

// The start: `explain` writes a page for a request; `tool NAME` runs one of the chat's tools.
fun main(args: Array<String>) {
    val env = System.getenv()
    // The settings are positional: URL, key, model, thinking. Without a URL or a model, the client
    // is off.
    val ai = AiClient(AiClient.Settings(env["EXPLAINER_AI_URL"], env["EXPLAINER_AI_KEY"], env["EXPLAINER_AI_MODEL"], env["EXPLAINER_AI_THINKING"]))
    val look = PageLook()
    val check = HtmlCheck()
    // Ended tasks are printed to standard error, so standard output holds only the JSON result.
    val tasks = TaskTracker { System.err.println("task ${it.work.title}: ${it.state}" + (it.message?.let { m -> ": $m" } ?: "")) }
    val workDir = Path.of("").toAbsolutePath()
    val pages = ExplainerPages(ai, check, look, tasks) { workDir }
    // The chat's reading cards are no part of this program.
    val tools = listOf(ExplainerTool(pages) { emptyList() }, ShowPageTool(check, look)).associateBy { it.name }
    val code = try {
        runBlocking {
            when (args.firstOrNull()) {
                "explain" -> {
                    val request = Json.mapper.readValue<ExplainRequest>(System.`in`)
                    val result = pages.explain(request) { System.err.println("${it.name} (${it.title}): ${it.result}") }
                    println(Json.mapper.writeValueAsString(result))
                    0
                }
                "tool" -> {
                    // A missing second argument looks up null and gets the usage text.
                    val tool = tools[args.getOrNull(1)]
                    if (tool == null) {
                        System.err.println("usage: tool ${tools.keys.joinToString("|")} < input.json")
                        2
                    } else {
                        // The space key is always chat here.
                        val output = tool.run(Json.mapper.readTree(System.`in`), ToolContext("chat", workDir))
                        println(Json.mapper.writeValueAsString(output))
                        0
                    }
                }
                else -> {
                    System.err.println("usage: explain < request.json | tool NAME < input.json")
                    2
                }
            }
        }
    } catch (e: AiOffException) {
        System.err.println("${e.code}: ${e.message}")
        1
    } catch (e: ToolError) {
        System.err.println("${e.message} Next: ${e.hint}")
        1
    } catch (e: IllegalArgumentException) {
        System.err.println(e.message)
        1
    } finally {
        // The look is closed on every path, including an exception that is not caught.
        look.close()
    }
    // exitProcess ends the JVM with the code even while other threads still run.
    exitProcess(code)
}
