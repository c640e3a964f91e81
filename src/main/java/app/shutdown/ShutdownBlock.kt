/*
 * Runs one of fourteen shutdown or wait steps, chosen by caseIndex, on a receiver that each branch
 * casts to the type it needs. Most branches suspend until asynchronous work settles by joining a
 * job, taking the first accepted flow value or awaiting a group of deferreds. The cases 1 and 11
 * change shared state only while holding the receiver's lock.
 */
package shutdown

import actions.ShutdownAction
import android.util.Log
import backends.CameraBackends
import camera.CameraClosedState
import camera.CameraConfig
import camera.CameraController
import camera.CameraDevice
import camera.CameraErrorState
import camera.CameraOpenResult
import camera.CameraOpenState
import camera.CameraPendingState
import camera.CameraPreview
import capture.CameraInfoItem
import capture.CaptureGate
import info.CameraInfoFactory
import info.CameraInfoList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import lifecycle.CameraLifecycle
import processing.ImageProcessor
import repository.CameraRepository
import session.CameraSessionWrapper
import sessions.CaptureSession
import util.Concurrency
import util.DebugLog
import util.Dispatchers
import java.util.concurrent.TimeUnit

// Runs one of several shutdown steps, selected by caseIndex, on the given receiver.
class ShutdownBlock(val caseIndex: Int, val receiver: Any?) {
    /**
     * The branch's value is the result, and side-effect branches end in Unit so callers get Unit.
     * The receiver is cast unchecked, so a caseIndex paired with the wrong receiver type throws
     * ClassCastException.
     */
    suspend fun CoroutineScope.invoke(): Any? = when (caseIndex) {
        0 -> (receiver as CameraRepository).collect()
        1 -> {
            val sessionWrapper = receiver as CameraSessionWrapper
            if (DebugLog.isDebugEnabled("CXCP")) {
                Log.d("CXCP", "Closing $sessionWrapper")
            }
            val surfaceReleaser = sessionWrapper.surfaceReleaser
            // The releaser resource is closed only when tryClaim succeeds, so repeated shutdowns
            // of one wrapper do not close it again.
            if (surfaceReleaser.closeOnce.tryClaim()) {
                surfaceReleaser.resource().close()
            }
            val surfaceManager = sessionWrapper.surfaceManager.value
            // Checking and setting stopJob in one synchronized block means only the first caller
            // cancels setup, resets the tracker and creates the deferred. Later callers just log a
            // warning and receive the same job, so every caller waits on one stop.
            val stopJob = synchronized(surfaceManager.lock) {
                var job = surfaceManager.stopJob
                if (job != null) {
                    if (DebugLog.isWarnEnabled()) {
                        Log.w("CXCP", "UseCaseSurfaceManager is already stopping!")
                    }
                } else {
                    surfaceManager.setupJob?.cancel()
                    surfaceManager.surfaceTracker.reset()
                    surfaceManager.activeConfig = null
                    job = CompletableDeferred()
                    surfaceManager.stopJob = job
                    surfaceManager.onStopStarted()
                }
                job
            }
            // The join comes after the lock is released, because Kotlin does not allow a
            // suspension point inside a synchronized block.
            stopJob.join()
            Unit
        }

        2 -> {
            // Each item's source becomes an info object, and Concurrency.await then waits on the
            // whole list.
            val infoList = (receiver as List<CameraInfoItem>).map { item ->
                CameraInfoFactory.create(item.source())
            }
            Concurrency.await(CameraInfoList(infoList, false, Dispatchers.executor()))
        }

        3 -> {
            val controller = receiver as CameraController
            // This suspends until state emits a value the predicate accepts and only then
            // completes shutdownSignal. If no such value arrives, the branch never returns.
            controller.camera.state.first(CameraEvent(2, null, 2))
            controller.shutdownSignal.complete()
            Unit
        }

        4 -> (receiver as CameraPreview).events.collect(CameraOpenAction(3, receiver))
        5 -> {
            (receiver as CameraDevice).closeJob.join()
            // After the close job finishes, the branch waits a further 2000 ms.
            delay(TimeUnit.SECONDS.toMillis(2))
        }

        6 -> {
            val controller = receiver as CameraConfig
            // The first accepted state picks the result. Open keeps the controller in the result.
            // Error or pending closes the controller and carries the cause. Closed closes it and
            // then throws IllegalStateException through error().
            val state = controller.state.first(CameraEvent(2, null, 4))
            when (state) {
                is CameraOpenState -> CameraOpenResult(controller, null, 2)

                is CameraErrorState -> {
                    controller.close()
                    CameraOpenResult(null, state.cause, 1)
                }

                is CameraPendingState -> {
                    controller.close()
                    CameraOpenResult(null, state.cause, 1)
                }

                is CameraClosedState -> {
                    controller.close()
                    error("Unexpected CameraState: $state")
                }
            }
        }

        7 -> with(receiver as CameraLifecycle) {
            stop()
            Unit
        }

        8 -> with(receiver as ImageProcessor) {
            coroutineScope(ShutdownAction(this, null, 14))
            Unit
        }

        9 -> (receiver as suspend () -> Any?)()

        10 -> (receiver as Deferred<*>).join()

        11 -> {
            // The gate is checked only after a 1000 ms wait. Setting released inside the lock lets
            // just one caller get true, and handle.release then runs outside the lock.
            delay(TimeUnit.SECONDS.toMillis(1))
            with(receiver as CaptureGate) {
                val shouldRelease = synchronized(lock) {
                    if (released || activeCount != 0) {
                        false
                    } else {
                        pendingRequest = null
                        released = true
                        true
                    }
                }
                if (shouldRelease) {
                    handle.release()
                }
                Unit
            }
        }

        12 -> {
            val session = receiver as CaptureSession
            session.primary?.close()
            session.secondary?.close()
            Unit
        }

        else -> with(receiver as CameraBackends) {
            Log.d("CXCP", "CameraBackends#shutdown")
            backends.values
                .map { backend ->
                    Log.d("CXCP", "Camera2Backend#shutdownAsync")
                    backend.cameraDevices.job.cancel()
                    backend.threads.scope.async(block = ShutdownAction(backend, null, 11))
                }
                .awaitAll()
            Unit
        }
    }
}
