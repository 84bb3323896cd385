/*
 * Records every task begun, in order, and never removes one. Each task moves out of RUNNING once,
 * to DONE, FAILED or CANCELED, and only that first end calls the listener.
 */
package app.explainer

import com.altatix.notification.Work
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the tasks begun, and tells the listener when one ends. */
class TaskTracker(private val onEnd: (Task) -> Unit = {}) {
    enum class State { RUNNING, DONE, FAILED, CANCELED }

    // Tasks may begin on several threads; tasks returns a snapshot copy.
    private val all = CopyOnWriteArrayList<Task>()
    val tasks: List<Task> get() = all.toList()

    fun begin(work: Work): Task = Task(work).also(all::add)

    inner class Task(val work: Work) {
        @Volatile var state = State.RUNNING
            private set
        @Volatile var message: String? = null
            private set

        fun done() = end(State.DONE, null)
        fun fail(message: String) = end(State.FAILED, message)
        fun cancel() = end(State.CANCELED, null)

        // A task ends once: a later end is ignored, so the listener hears of it once.
        private fun end(to: State, why: String?) {
            synchronized(this) {
                if (state != State.RUNNING) return
                message = why
                state = to
            }
            // The listener is called outside the lock, after the state is set, so it sees the
            // final state and message.
            onEnd(this)
        }
    }
}
