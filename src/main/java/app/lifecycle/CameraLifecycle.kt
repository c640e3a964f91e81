/*
 * Tracks whether the camera lifecycle is started; it begins true and stop() clears it.
 */
package lifecycle

class CameraLifecycle {
    var started = true

    fun stop() {
        started = false
    }
}
