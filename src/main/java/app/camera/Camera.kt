/*
 * Models a camera's lifecycle as a StateFlow of CameraState that starts Pending with no cause, and
 * close() moves it to Closed. The other classes bundle what shutdown waits on: a signal job, a
 * close job, an open result holding either a config or a cause, and a preview that keeps its last
 * event.
 */
package camera

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

sealed class CameraState
data object CameraOpenState : CameraState()
data object CameraClosedState : CameraState()
data class CameraErrorState(val cause: Throwable?) : CameraState()
data class CameraPendingState(val cause: Throwable?) : CameraState()

class CameraConfig {
    val state = MutableStateFlow<CameraState>(CameraPendingState(null))

    fun close() {
        state.value = CameraClosedState
    }
}

/**
 * Defaults to a new Job, so each controller gets its own signal.
 */
class CameraController(val camera: CameraConfig, val shutdownSignal: CompletableJob = Job())

class CameraDevice(val closeJob: Job)

data class CameraOpenResult(val controller: CameraConfig?, val cause: Throwable?, val status: Int)

class CameraPreview(val events: Flow<Any?>, var lastEvent: Any? = null)
