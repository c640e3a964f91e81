/*
 * Plain holders tying camera ids to backends, each carrying the device job and the coroutine scope
 * that shutdown code joins or uses.
 */
package backends

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class CameraBackends(val backends: Map<String, Camera2Backend>)

class Camera2Backend(val cameraDevices: Camera2Devices, val threads: Camera2Threads)

class Camera2Devices(val job: Job)

class Camera2Threads(val scope: CoroutineScope)
