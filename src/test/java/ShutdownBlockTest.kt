/*
 * Checks each ShutdownBlock step, 0 through 13, against a receiver built to expose its effect
 * through flags, counters, job states, flow values or log lines. A step runs either in the test's
 * own runBlocking scope via step, so other coroutines can change state while it waits, or in a
 * fresh scope via run.
 */
import backends.*
import camera.*
import capture.*
import handles.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import lifecycle.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import processing.*
import repository.*
import session.*
import sessions.*
import shutdown.*

@RunWith(RobolectricTestRunner::class)
class ShutdownBlockTest {
    private suspend fun CoroutineScope.step(i: Int, r: Any?) = with(ShutdownBlock(i, r)) { invoke() }
    private fun run(i: Int, r: Any?) = runBlocking { step(i, r) }
    // The job waits only for cancellation and then spends 9 ms in NonCancellable cleanup, so it
    // stays cancelling until that ends; a step must join the job, not just cancel it.
    private fun CoroutineScope.slowToStop() = launch { try { awaitCancellation() } finally { withContext(NonCancellable) { delay(9) } } }

    @Test fun step0RunsTheFlowToItsEnd() {
        var ended = false
        // The flag is set only after the last emit, so it proves the flow was collected to its
        // end.
        run(0, CameraRepository(flow { emit(1); ended = true }))
        assertTrue(ended)
    }

    @Test fun step1ClosesOnceAndStopsOnce() {
        var closes = 0
        val manager = UseCaseSurfaceManager(Job()).apply { surfaceTracker.surfaces += 1 }
        val wrapper = CameraSessionWrapper(SurfaceReleaser { closes++ }, lazyOf(manager))
        // The second run must not close again, because CloseOnce was already claimed.
        repeat(2) { run(1, wrapper) }
        assertTrue(closes == 1 && manager.setupJob!!.isCancelled && manager.surfaceTracker.surfaces.isEmpty())
    }

    // The throwing source leaves null in its slot instead of failing the list.
    @Test fun step2ReadsInfosInOrder() =
        assertEquals(listOf(1, null), run(2, listOf(CameraInfoItem { 1 }, CameraInfoItem { error("") })))

    @Test fun step3CompletesTheSignalOnceClosed() = runBlocking {
        val controller = CameraController(CameraConfig())
        // This runs once step 3 suspends, so the signal must still be open until the config
        // closes.
        launch { assertFalse(controller.shutdownSignal.isCompleted); controller.camera.close() }
        step(3, controller)
        assertTrue(controller.shutdownSignal.isCompleted)
    }

    // Two events arrive, and only the last one, 2, remains.
    @Test fun step4HandsEventsToThePreview() = assertEquals(2, CameraPreview(flowOf(1, 2)).also { run(4, it) }.lastEvent)

    @Test fun step5WaitsForCloseThenTwoSeconds() {
        val start = System.nanoTime()
        // The close job is already complete, so the elapsed 2e9 ns comes from the fixed wait
        // alone.
        run(5, CameraDevice(Job().apply { complete() }))
        assertTrue(System.nanoTime() - start >= 2e9)
    }

    @Test fun step6ReturnsTheOpenedConfigElseClosesIt() = runBlocking {
        val config = CameraConfig()
        // The state turns Open after step 6 starts waiting, which gives status 2 together with the
        // config.
        launch { config.state.value = CameraOpenState }
        assertEquals(CameraOpenResult(config, null, 2), step(6, config))
        val cause = Exception()
        // Each non-open state must leave the config closed: Error and Pending with a cause return
        // status 1 with the cause, and Closed yields null, whether by returning it or by throwing.
        for (state in listOf(CameraErrorState(cause), CameraPendingState(cause), CameraClosedState)) {
            config.state.value = state
            val expected = if (state is CameraClosedState) null else CameraOpenResult(null, cause, 1)
            assertEquals(expected, runCatching { step(6, config) }.getOrNull())
            assertEquals(CameraClosedState, config.state.value)
        }
    }

    @Test fun step7StopsTheLifecycle() = assertFalse(CameraLifecycle().also { run(7, it) }.started)

    @Test fun step8StopsEveryProcessingJob() = runBlocking {
        // isCompleted holds only if the step waited out both jobs' slow cleanup.
        val jobs = List(2) { slowToStop() }
        step(8, ImageProcessor(jobs))
        assertTrue(jobs.all { it.isCompleted })
    }

    @Test fun step9ReturnsTheBlocksResult() = assertEquals(1, run(9, suspend { delay(1); 1 }))

    // The deferred takes 9 ms, so being complete right after the step shows it was awaited.
    @Test fun step10WaitsForTheDeferred() = runBlocking { assertTrue(async { delay(9) }.also { step(10, it) }.isCompleted) }

    @Test fun step11ReleasesAnIdleGateOnce() = runBlocking {
        var releases = 0
        val idle = CaptureGate(Releasable { releases++ })
        // It shares the handle but has an active user, so it must stay unreleased.
        val busy = CaptureGate(idle.handle).apply { activeCount = 1 }
        // Two concurrent runs on the same idle gate must still release the handle only once.
        listOf(idle, idle, busy).map { async { step(11, it) } }.awaitAll()
        assertTrue(releases == 1 && !busy.released)
    }

    @Test fun step12ClosesTheSessionsThatExist() {
        var closes = 0
        // primary is null and the trailing lambda is the secondary AutoCloseable, so only the
        // secondary can close.
        run(12, CaptureSession(null) { closes++ })
        assertEquals(1, closes)
    }

    @Test fun step13CancelsEveryBackendsCameras() = runBlocking {
        val jobs = List(2) { slowToStop() }
        // Lets both jobs start and reach awaitCancellation before the step cancels them.
        yield()
        step(13, CameraBackends(jobs.associate { "$it" to Camera2Backend(Camera2Devices(it), Camera2Threads(this)) }))
        assertTrue(jobs.all { it.isCompleted } && ShadowLog.getLogsForTag("CXCP").any { it.msg == "CameraBackends#shutdown" })
    }
}
