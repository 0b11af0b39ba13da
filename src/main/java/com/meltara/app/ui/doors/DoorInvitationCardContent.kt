/*
 * Builds one invitation card body: recipient, derived status, start and end in the parking's
 * timezone, and weekly schedules. invitationStatus checks revocation, then expiry, then
 * resolution, so a revoked invitation past its end still reads "Revocada". Unrevoked invitations
 * get two buttons, both disabled while state.loading is true: one revokes through the view model
 * at once, and the other only stores the invitation in the shared revoking holder.
 */
package com.meltara.app.ui.doors

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

import java.time.Instant

private class DoorInvitationCardContent(
    private val invitation: InvitationDto,
    private val door: DoorDto,
    private val viewModel: DoorsViewModel,
    private val state: DoorManagementState,
    private val revoking: MutableState<InvitationDto?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(16.dp)) {
        Text(invitation.recipientEmail)
        Text("Estado: ${invitationStatus(invitation)}")
        Text("Desde: ${displayDate(invitation.startsAt, door.parking.timezone)}")
        Text("Hasta: ${displayDate(invitation.endsAt, door.parking.timezone)}")
        // With no schedules this placeholder shows, and the forEach below draws nothing.
        if (invitation.schedules.isEmpty()) Text("Sin restricción semanal")
        invitation.schedules.forEach { schedule ->
            Text("${dayName(schedule.dayOfWeek)} ${schedule.startsAt}–${schedule.endsAt}")
        }
        // Revoked invitations show no actions.
        if (invitation.revokedAt == null) {
            Row {
                TextButton(
                    enabled = !state.loading,
                    onClick = { viewModel.revokeInvitation(invitation) },
                ) { Text("Revocar ahora mismo") }
                TextButton(
                    enabled = !state.loading,
                    onClick = { revoking.value = invitation },
                ) { Text("Aplicar vigencia") }
            }
        }
        }
    }
}

internal fun invitationStatus(invitation: InvitationDto): String = when {
    invitation.revokedAt != null -> "Revocada"
    // An end date that cannot be parsed counts as not expired.
    invitation.endsAt != null && runCatching {
        Instant.parse(invitation.endsAt).isBefore(Instant.now())
    }.getOrDefault(false) -> "Caducada"
    // Reached only when the invitation is neither revoked nor expired.
    invitation.resolvedAt == null -> "Pendiente de cuenta verificada"
    else -> "Asignada"
}
