/*
 * Lets a caller set the work directory for tools through the coroutine context instead of through
 * arguments.
 */
package app.explainer

import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/** Carries the work directory of the tools that run inside a block, in the coroutine's context. */
object ToolRunner {
    private class WorkDir(val dir: Path) : AbstractCoroutineContextElement(WorkDir) {
        companion object Key : CoroutineContext.Key<WorkDir>
    }

    /**
     * Nested blocks see the innermost directory, because an element replaces any with the same
     * key; after the block, the outer one applies again.
     */
    suspend fun <T> withWorkDir(dir: Path, block: suspend () -> T): T = withContext(WorkDir(dir)) { block() }

    /** The block's work directory; outside any, the current one. */
    suspend fun workDir(): Path = coroutineContext[WorkDir]?.dir ?: Path.of("").toAbsolutePath()
}
