/*
 * Exposes an update flow as the repository by handing every collect to it.
 */
package repository

import kotlinx.coroutines.flow.Flow

class CameraRepository(updates: Flow<Any?>) : Flow<Any?> by updates
