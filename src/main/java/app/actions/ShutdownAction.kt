/*
 * Runs one shutdown step picked by caseIndex: 11 joins a Camera2Backend's device job, and any
 * other index cancels and joins each ImageProcessor job, each in its own new child of scope.
 */
package actions

import backends.Camera2Backend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import processing.ImageProcessor
import kotlin.coroutines.Continuation

class ShutdownAction(val receiver: Any?, completion: Continuation<Any?>?, val caseIndex: Int) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (caseIndex) {
        11 -> (receiver as Camera2Backend).cameraDevices.job.join()
        else -> (receiver as ImageProcessor).jobs.forEach { scope.launch { it.cancelAndJoin() } }
    }
}
