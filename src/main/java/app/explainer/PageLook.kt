/*
 * Renders a source string as a page in headless Chrome through Playwright and reports script
 * errors, timeline steps and layout problems as a PageSeen. A Mutex lets only one inspect run at a
 * time. All browser work goes through a dispatcher backed by one daemon thread, and the browser is
 * only started and closed on that thread. inspect cancels any pending idle close, renders under a
 * timeout, and shuts the browser down on timeout or failure. On success it schedules a shutdown
 * for after idleCloseMillis without use. Once a launch fails, missing stays true and every later
 * inspect returns null.
 */
package app.explainer

import com.altatix.html.PageSeen
import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright
import com.microsoft.playwright.PlaywrightException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The defaults give a 640px-wide viewport, a 250 ms wait after each step, a 20 s limit per inspect
 * and a 5 min idle close.
 */
class PageLook(
    private val viewportWidth: Int = 640,
    private val stepDelayMillis: Long = 250,
    private val timeoutMillis: Long = 20000,
    private val idleCloseMillis: Long = 300_000,
) : AutoCloseable, PageInspector {

    /**
     * Playwright objects are created and closed on this single thread, and being a daemon it does
     * not keep the JVM alive.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "page-look").apply { isDaemon = true }
    }
    private val dispatcher = executor.asCoroutineDispatcher()
    private val mutex = Mutex()
    private var playwright: Playwright? = null
    private var browser: Browser? = null
    private var idleCloseTask: ScheduledFuture<*>? = null
    /**
     * Set only when launching throws, and never cleared.
     */
    private var missing = false

    init {
        runCatching {
            // Closes the browser process on JVM exit, and any failure to register the hook is
            // ignored.
            Runtime.getRuntime().addShutdownHook(Thread(Runnable { close() }, "page-look-shutdown"))
        }
    }

    override suspend fun inspect(source: String): PageSeen? = mutex.withLock {
        // The browser could not be started earlier: give no page at all.
        if (missing) return null
        cancelIdleClose()
        // Null means the time ran out, otherwise a Result holding the rendered page or the
        // failure.
        val result = withTimeoutOrNull(timeoutMillis) {
            // Playwright has blocking calls that ignore coroutine cancellation.
            // runInterruptible interrupts the worker instead of leaving it wedged
            // inside toolkit code after this card has stopped waiting.
            runInterruptible(dispatcher) {
                // Catch every Throwable so a failure comes back as a Result.
                runCatching { render(source) }
            }
        } ?: run {
            // A timed-out browser may be stuck, so it is discarded and the next call launches a
            // fresh one.
            runInterruptible(dispatcher) { shutdownBrowser() }
            // With timeoutMillis 20000 the message reads "20 s", because integer division drops
            // any remainder.
            return PageSeen(
                listOf("it did not finish within ${timeoutMillis / 1000} s: a loop that never ends, or far too much work"),
            )
        }
        // A failure also discards the browser, so the next inspect starts clean.
        val page = result.getOrElse { error ->
            runInterruptible(dispatcher) { shutdownBrowser() }
            // Keep only the first line of the message.
            val detail = error.message?.lineSequence()?.firstOrNull()
            return PageSeen(listOf("the browser could not load it: $detail"))
        }
        // Close the browser after it has been idle for a while.
        scheduleIdleClose()
        // Can be null when the browser could not start, and render's null is passed through.
        page
    }

    override fun close() {
        cancelIdleClose()
        runCatching {
            // Waits at most 3 s for the shutdown on the worker thread, and a timeout or a rejected
            // submit is swallowed.
            executor.submit(Runnable { shutdownBrowser() }).get(3, TimeUnit.SECONDS)
        }
        // Stops the thread and drops any scheduled idle close that has not yet run.
        executor.shutdownNow()
    }

    private fun cancelIdleClose() {
        // cancel(false) lets an idle close that has already started run to its end.
        idleCloseTask?.cancel(false)
        idleCloseTask = null
    }

    private fun scheduleIdleClose() {
        // There is nothing to close if no browser is running, or if idle closing is turned off by
        // a zero or negative delay.
        if (idleCloseMillis <= 0 || browser == null) return
        cancelIdleClose()
        idleCloseTask = executor.schedule(
            Runnable {
                // tryLock keeps an idle close from running during an inspect, and a busy lock just
                // skips it, because that inspect schedules a new one.
                if (mutex.tryLock()) {
                    try {
                        shutdownBrowser()
                    } finally {
                        mutex.unlock()
                    }
                }
            },
            idleCloseMillis,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun render(source: String): PageSeen? {
        // Null here becomes the null that inspect returns.
        val activeBrowser = ensureBrowser() ?: return null
        // Scripts run in the page, but every request it makes is aborted:
        // resources must be embedded in the source.
        val context = activeBrowser.newContext(
            Browser.NewContextOptions()
                .setViewportSize(viewportWidth, 900)
                .setJavaScriptEnabled(true),
        )
        return try {
            context.route("**/*") { route -> route.abort() }
            val page = context.newPage().apply { setDefaultTimeout(10_000.0) }
            // Both listeners read phase when an error arrives, so each error names the stage it
            // happened in.
            var phase = "while loading"
            val errors = mutableListOf<String>()
            page.onPageError { error -> errors.add("$phase: $error") }
            page.onConsoleMessage { message ->
                if (message.type() == "error") errors.add("$phase: ${message.text()}")
            }
            // Wrap the source in the themed page and install a listener that
            // records the errors and timeline steps the page posts.
            page.setContent(
                PageHtml.wrap(
                    source,
                    ":root{--bg:#151110;--surface:#1a1615;--surface-2:#1f1b1a;--raised:#24201f;--line:#282423;--line-2:#332f2e;--line-3:#3e3a39;--text:#eae8e6;--text-2:#d4d1cf;--muted:#b3b0ae;--dim:#9d9b99;--accent:#9fcf8f;--accent-soft:#9fcf8f14;--green:#8cc79a;--blue:#8bb8e8;--red:#ef8f86;--orange:#e8b27a;--purple:#bea6ee;--yellow:#e5c07b;--pink:#e8a0c4;--sans:ui-sans-serif,system-ui,sans-serif;--mono:ui-monospace,Menlo,monospace;--r:6px;--r-lg:10px;--dur:.2s;--dur-slow:.35s;--ease-out:cubic-bezier(.2,.8,.2,1)}",
                ).replaceFirst(
                    "</style><script>",
                    "</style><script>window.__explainErrors = []; addEventListener('message', function (e) { var d = e.data; if (!d || d.explainer !== 1) return; if (d.type === 'timeline') window.__explainSteps = d.steps; if (d.type === 'error') window.__explainErrors.push(d.message + (d.line ? ' (line ' + d.line + ')' : '')); });</script><script>",
                ),
                Page.SetContentOptions().setTimeout(10_000.0),
            )
            // Gives the page's scripts time to run and post their timeline before anything is
            // read.
            page.waitForTimeout(stepDelayMillis.toDouble())

            fun collectErrors() {
                val reported =
                    page.evaluate("() => window.__explainErrors.splice(0)") as List<*>
                errors.addAll(reported.map { "$phase: $it" })
            }
            collectErrors()

            // Falls back to 0 steps when the page posted no timeline.
            val steps = (page.evaluate("() => window.__explainSteps || 0") as Number).toInt()
            // Step one shows on load, so the loop posts indices from 1. With steps = 5 it sends 1
            // to 4, labelled "at step 2" to "at step 5", and with steps = 100 it stops at index
            // 59.
            for (index in 1 until minOf(steps, 60)) {
                phase = "at step ${index + 1}"
                page.evaluate("i => window.postMessage({ explainer: 1, type: 'step', index: i }, '*')", index)
                page.waitForTimeout(stepDelayMillis.toDouble())
                collectErrors()
            }

            // Measure the page's size, visible elements and tiny text.
            val metrics = page.evaluate(
                """() => {
      const root = document.documentElement
      const all = [...document.body.querySelectorAll('*')].filter(e => !['SCRIPT', 'STYLE'].includes(e.tagName))
      const visible = all.filter(e => { const r = e.getBoundingClientRect(); const s = getComputedStyle(e); return r.width > 0 && r.height > 0 && s.visibility !== 'hidden' && s.display !== 'none' }).length
      const small = all.filter(e => [...e.childNodes].some(n => n.nodeType === 3 && n.textContent.trim()) && parseFloat(getComputedStyle(e).fontSize) < 10).length
      return { width: Math.max(root.scrollWidth, document.body.scrollWidth), height: Math.ceil(root.getBoundingClientRect().height), visible, small }
    }""",
            ) as Map<*, *>

            // The width is the larger of the root's and the body's scroll width, so content that
            // overflows either one counts.
            val width = (metrics["width"] as Number).toInt()
            val height = (metrics["height"] as Number).toInt()
            val layout = buildList {
                if ((metrics["visible"] as Number).toInt() == 0) add("nothing shows: the page is blank")
                // One pixel of slack is allowed: at 640, a width of 641 passes and 642 is
                // reported.
                if (width > viewportWidth + 1) add("it is ${width}px wide, wider than the card's ${viewportWidth}px: let it wrap or scale to the width")
                val small = (metrics["small"] as Number).toInt()
                if (small > 0) add("$small pieces of text are smaller than 10px: too small to read")
            }
            // distinct drops repeats, such as the same message reported at several steps.
            PageSeen(errors.distinct(), layout, steps, height)
        } finally {
            // Each render gets a fresh context, discarding cookies, storage and
            // navigation state while the browser itself stays running.
            context.close()
        }
    }

    private fun ensureBrowser(): Browser? {
        // A browser is reused only while it is still connected.
        browser?.takeIf(Browser::isConnected)?.let { return it }
        return try {
            // Reuses an existing Playwright instance, and the environment setting stops Playwright
            // from downloading browsers, so the launch needs an installed Chrome channel.
            val active = playwright ?: Playwright.create(
                Playwright.CreateOptions().setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1")),
            ).also { playwright = it }
            active.chromium().launch(
                BrowserType.LaunchOptions()
                    .setHeadless(true)
                    .setChannel("chrome"),
            ).also { browser = it }
        } catch (e: PlaywrightException) {
            // Partly created objects are closed so nothing is left running after a failed start.
            missing = true
            shutdownBrowser()
            null
        }
    }

    /**
     * Each close is wrapped on its own, so a failing browser close still lets Playwright close,
     * and both fields are cleared either way.
     */
    private fun shutdownBrowser() {
        runCatching { browser?.close() }
        runCatching { playwright?.close() }
        browser = null
        playwright = null
    }
}
