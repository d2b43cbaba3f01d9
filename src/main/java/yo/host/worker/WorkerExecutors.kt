package yo.host.worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Where the app's workers run their work and their futures' listeners, off the main thread.
 */
object WorkerExecutors {
    val executor: Executor = Executors.newCachedThreadPool()
}
