/*
 * Wraps Android log-level checks, including the CXCP warn check, awaiting a CompletionStage from a
 * coroutine, and the Default dispatcher exposed as an Executor.
 */
package util

import android.util.Log
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletionStage

object DebugLog {
    fun isDebugEnabled(tag: String) = Log.isLoggable(tag, Log.DEBUG)

    fun isWarnEnabled() = Log.isLoggable("CXCP", Log.WARN)
}

object Concurrency {
    suspend fun <T> await(future: CompletionStage<T>): T = future.await()
}

object Dispatchers {
    fun executor() = kotlinx.coroutines.Dispatchers.Default.asExecutor()
}
