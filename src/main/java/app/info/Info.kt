/*
 * Starts info lookups on the common pool and merges their futures into one list, in input order,
 * once all of them have finished.
 */
package info

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

object CameraInfoFactory {
    fun create(source: () -> Any?): CompletableFuture<Any?> = CompletableFuture.supplyAsync(source)
}

class CameraInfoList(futures: List<CompletableFuture<Any?>>, allMustSucceed: Boolean, executor: Executor) :
    CompletableFuture<List<Any?>>() {
    init {
        // A failed future yields null in its slot unless allMustSucceed, which fails the whole
        // list with the unwrapped cause; results 1 and a throw give [1, null].
        allOf(*futures.toTypedArray()).whenCompleteAsync({ _, error ->
            if (allMustSucceed && error != null) completeExceptionally(error.cause)
            else complete(futures.map { it.exceptionally { null }.join() })
        }, executor)
    }
}
