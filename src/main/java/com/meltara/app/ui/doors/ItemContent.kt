/*
 * Draws one lazy-list row as a door card from the shared screen state, passing the open and
 * details actions through.
 */
package com.meltara.app.ui.doors

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.meltara.app.data.api.DoorDto

internal class ItemContent(
    private val items: List<Any?>,
    private val requestOpen: (DoorDto) -> Unit,
    private val viewModel: DoorsViewModel,
    private val state: MutableState<DoorsUiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a DoorDto; anything else throws ClassCastException.
        val door = items[index] as DoorDto
        // The card shows as opening only when its id matches openingDoorId, and all cards are
        // disabled while any door is opening or loading is set.
        DoorCard(
            door = door,
            opening = state.value.openingDoorId == door.id,
            onOpen = requestOpen,
            onDetails = { viewModel.showDetails(door) },
            enabled = state.value.openingDoorId == null && !state.value.loading,
            photos = viewModel.photos,
        )
    }
}
