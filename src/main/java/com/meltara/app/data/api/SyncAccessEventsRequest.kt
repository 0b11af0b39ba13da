/*
 * Wraps a list of PendingAccessEventDto under the single JSON key events.
 */
package com.meltara.app.data.api

data class SyncAccessEventsRequest(
    val events: List<PendingAccessEventDto>
)
