/*
 * Renders one lazy-list row as a full-width Card for the user at the given index. It passes the
 * shared revokingUser holder and the screen state into DoorUserCardContent.
 */
package com.meltara.app.ui.doors

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.meltara.app.data.api.DoorUserDto

private class DoorUserItem(
    private val items: List<Any?>,
    private val revokingUser: MutableState<DoorUserDto?>,
    private val state: DoorManagementState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if this position holds anything but a DoorUserDto.
        val user = items[index] as DoorUserDto
        Card(Modifier.fillMaxWidth(), content = DoorUserCardContent(user, revokingUser, state))
    }
}
