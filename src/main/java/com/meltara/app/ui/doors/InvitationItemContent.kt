/*
 * Renders the invitation at a given index as a full-width card, handing HistoryEventCardContent's
 * sibling InvitationCardContent the door, view model, management state and revoking holder.
 */
package com.meltara.app.ui.doors

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.InvitationDto

@Composable
private fun LazyItemScope.InvitationItemContent(
    items: List<InvitationDto>,
    door: DoorDto,
    state: DoorManagementState,
    viewModel: DoorsViewModel,
    revoking: MutableState<Long?>,
    index: Int,
) {
    val invitation = items[index]
    Card(modifier = Modifier.fillMaxWidth()) {
        // The same revoking MutableState is passed down rather than copied, so any write inside
        // the card is seen by every reader of it.
        InvitationCardContent(invitation, door, viewModel, state, revoking)
    }
}
