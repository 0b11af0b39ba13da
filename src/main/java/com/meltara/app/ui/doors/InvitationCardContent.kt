package com.meltara.app.ui.doors

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.InvitationDto

/**
 * An invitation's card body; removal only marks its id in revoking, for a confirmation.
 */
@Composable
internal fun InvitationCardContent(
    invitation: InvitationDto,
    door: DoorDto,
    viewModel: DoorsViewModel,
    state: DoorManagementState,
    revoking: MutableState<Long?>,
) = Column(Modifier.padding(16.dp)) {
    Text(invitation.recipientEmail)
    Text("Estado: ${invitationStatus(invitation)}")
    Text("Desde: ${displayDate(invitation.startsAt, door.parking.timezone)}")
    Text("Hasta: ${displayDate(invitation.endsAt, door.parking.timezone)}")
    if (invitation.revokedAt == null) Row {
        TextButton({ viewModel.editInvitation(invitation) }, enabled = !state.loading) { Text("Editar invitación") }
        TextButton({ revoking.value = invitation.id }, enabled = !state.loading) { Text("Eliminar acceso") }
    }
}
