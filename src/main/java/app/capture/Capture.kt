package capture

class CameraInfoItem(private val source: () -> Any?) {
    fun source() = source
}

class CaptureGate(val handle: Any) {
    val lock = Any()
    var released = false
    var activeCount = 0
    var pendingRequest: Any? = null
}
