/*
 * Snapshot of the doors screen: load flags, doors, error text and which door is opening.
 */
package com.meltara.app.ui.doors

import com.meltara.app.data.api.DoorDto

data class DoorsUiState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val doors: List<DoorDto> = emptyList(),
    val errorMessage: String? = null,
    val openingDoorId: Long? = null,
)
