/*
 * Holds predicates over CameraState and a collector that records flow values into a CameraPreview.
 */
package shutdown

import camera.CameraClosedState
import camera.CameraPendingState
import camera.CameraPreview
import camera.CameraState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation

// Pending with no cause: a camera still opening.
class CameraEvent(arity: Int, completion: Continuation<Any?>?, val caseIndex: Int) : suspend (CameraState) -> Boolean {
    /**
     * Case 2 matches only Closed; any other index accepts every state except Pending without a
     * cause, so Open, Closed, Error and Pending with a cause all pass.
     */
    override suspend fun invoke(state: CameraState) = when (caseIndex) {
        2 -> state is CameraClosedState
        else -> !(state is CameraPendingState && state.cause == null)
    }
}

class CameraOpenAction(val caseIndex: Int, val receiver: Any?) : FlowCollector<Any?> {
    /**
     * Keeps only the newest value, overwriting the previous one.
     */
    override suspend fun emit(value: Any?) {
        (receiver as CameraPreview).lastEvent = value
    }
}
