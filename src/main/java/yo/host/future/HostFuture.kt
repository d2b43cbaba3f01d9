package yo.host.future

import java.util.concurrent.FutureTask
import rs.lib.core.Task

/**
 * The outcome of a task that the host runs: done once the task has run.
 */
class HostFuture(task: Task) : FutureTask<Unit>({ task.run() })
