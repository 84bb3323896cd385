/*
 * Runs the program's main in a separate JVM against a local model server, and checks its exit
 * codes and its JSON output.
 */
package app.explainer

import com.altatix.client.Json
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MainTest {
    /**
     * A free port is found by binding port 0 and closing the socket; the server process then binds
     * it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    // The start in a JVM of its own, against the stand-in model server.
    private fun start(input: String, vararg args: String): Pair<Int, String> {
        // Uses the same java executable and classpath as the test to run MainKt.
        val java = ProcessHandle.current().info().command().get()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.explainer.MainKt", *args)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .apply { environment() += mapOf("EXPLAINER_AI_URL" to "http://127.0.0.1:$port/v1", "EXPLAINER_AI_MODEL" to "stub") }
            .start()
        // Closing stdin ends the input, so the program can read it whole.
        process.outputStream.use { it.write(input.toByteArray()) }
        // Standard output is read to its end before waiting for the exit code.
        val out = process.inputStream.bufferedReader().readText()
        return process.waitFor() to out
    }

    @Test
    fun `explain and the chat's tools run from the start`() {
        val server = ProcessBuilder("python3", "stubs/model_server.py", "$port").inheritIO().start()
        try {
            // Waits up to 50 tries, 100 ms apart, for the server to accept a connection.
            for (i in 1..50) if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break else Thread.sleep(100)
            val (code, out) = start("{\"goal\": \"binary search by halving\"}", "explain")
            assertEquals(0, code)
            val result = Json.mapper.readTree(out)
            assertEquals("binary search by halving", result["page"]["title"].asString())
            assertEquals(4, result["seen"]["steps"].asInt())
            assertTrue(result["summary"].asString().startsWith("Each word of"), out)
            // Exit 1, not 2: the tool named page was found and its run failed, since an id with a
            // space is refused.
            assertEquals(1, start("{\"id\": \"two words\"}", "tool", "page").first)
        } finally {
            server.destroy()
        }
    }
}
