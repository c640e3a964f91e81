/*
 * A single-method release hook, so a lambda can serve as a handle.
 */
package handles

fun interface Releasable {
    fun release()
}
