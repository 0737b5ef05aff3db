package testutil

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform

/**
 * Test helpers: runs code on the JavaFX thread and waits for conditions set by other threads.
 */
object Fx {
    fun <T> run(block: () -> T): T {
        val task = FutureTask(block)
        Platform.runLater(task)
        // An exception from block comes back wrapped in ExecutionException, and a busy JavaFX
        // thread times out after 10 s.
        return task.get(10, TimeUnit.SECONDS)
    }

    /**
     * The condition runs on the caller's thread every 20 ms for up to 10 s.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            if (System.currentTimeMillis() > end)
                throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
