/*
 * Wraps a camera info source, and a gate that pairs a releasable handle with a lock and usage
 * counters.
 */
package capture

import handles.Releasable

class CameraInfoItem(private val source: () -> Any?) {
    fun source() = source
}

class CaptureGate(val handle: Releasable) {
    val lock = Any()
    var released = false
    var activeCount = 0
    var pendingRequest: Any? = null
}
