/*
 * Groups what a camera session tears down: a surface releaser whose CloseOnce lets one caller
 * claim the close, and a lazily made surface manager with a setup job, an optional stop deferred,
 * tracked surfaces and the active config.
 */
package session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean

class CameraSessionWrapper(val surfaceReleaser: SurfaceReleaser, val surfaceManager: Lazy<UseCaseSurfaceManager>)

class SurfaceReleaser(private val resource: AutoCloseable) {
    val closeOnce = CloseOnce()

    fun resource() = resource
}

class CloseOnce : AtomicBoolean() {
    /**
     * compareAndSet returns true only for the first caller, and every later call gets false.
     */
    fun tryClaim() = compareAndSet(false, true)
}

class UseCaseSurfaceManager(var setupJob: Job?) {
    val lock = Any()
    var stopJob: CompletableDeferred<Unit>? = null
    val surfaceTracker = SurfaceTracker()
    var activeConfig: Any? = null

    fun onStopStarted() {
        stopJob?.complete(Unit)
    }
}

class SurfaceTracker {
    val surfaces = mutableSetOf<Any>()

    fun reset() = surfaces.clear()
}
