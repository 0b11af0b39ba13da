package com.meltara.app.ui.doors

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltara.app.data.api.DoorUserDto

/**
 * A door user's card body; removal only marks the user in revokingUser, for a confirmation.
 */
internal class DoorUserCardContent(
    private val user: DoorUserDto,
    private val revokingUser: MutableState<DoorUserDto?>,
    private val state: DoorManagementState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(14.dp)) {
            Text(user.email)
            Text("Permisos: ${user.permissionCount}")
            if (user.canRevoke) TextButton({ revokingUser.value = user }, enabled = !state.loading) { Text("Eliminar de esta puerta") }
        }
    }
}
