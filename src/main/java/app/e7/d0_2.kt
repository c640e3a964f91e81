package e7

import kotlinx.coroutines.Job

object d0_2 {
    fun d(job: Job) = job.cancel()
}
