/*
 * Holds up to two closeable sessions, and either may be null.
 */
package sessions

class CaptureSession(val primary: AutoCloseable?, val secondary: AutoCloseable?)
