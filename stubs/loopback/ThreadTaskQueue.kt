// Stand-in for a task queue that the host engine makes: it runs its tasks in order on a thread
// of its own.
package loopback

import tasks.TaskQueue
import java.util.concurrent.Executors

class ThreadTaskQueue(name: String) : TaskQueue {
    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, name).apply { isDaemon = true } }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
