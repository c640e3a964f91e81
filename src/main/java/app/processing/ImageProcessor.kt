/*
 * Holds the processing jobs that a shutdown step cancels and joins.
 */
package processing

import kotlinx.coroutines.Job

class ImageProcessor(val jobs: List<Job>)
