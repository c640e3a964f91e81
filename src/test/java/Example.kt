/*
 * Runs three shutdown steps against sample receivers and prints each result, with Robolectric log
 * output sent to stdout.
 */
import backends.*
import capture.CameraInfoItem
import kotlinx.coroutines.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import shutdown.ShutdownBlock

// A few steps on real receivers; Robolectric stands in for the device.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() = runBlocking {
        // Routes Log output, such as the CXCP message step 13 writes according to the tests, to
        // stdout.
        ShadowLog.stream = System.out
        // In step 2 the second source throws, so its slot should print as null; step 13 gets a
        // single backend that uses this runBlocking scope.
        for ((i, receiver) in listOf(
            2 to listOf(CameraInfoItem { "back" }, CameraInfoItem { error("") }),
            9 to suspend { "done" },
            13 to CameraBackends(mapOf("0" to Camera2Backend(Camera2Devices(Job()), Camera2Threads(this)))),
        )) println("step $i: " + with(ShutdownBlock(i, receiver)) { invoke() })
    }
}
