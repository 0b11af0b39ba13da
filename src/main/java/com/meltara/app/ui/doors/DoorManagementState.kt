/*
 * Bundles the data one door management screen shows, such as the active panel, loading and message
 * status, paged history, invitations, users and any invitation being edited.
 */
package com.meltara.app.ui.doors

import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.DoorUserDto
import com.meltara.app.data.api.HistoryEvent
import com.meltara.app.data.api.InvitationDto

/**
 * Defaults open the Details panel with no door loaded, history at page 0 of last page 1.
 */
data class DoorManagementState(
    val door: DoorDto? = null,
    val panel: DoorPanel = DoorPanel.Details,
    val loading: Boolean = false,
    val message: String? = null,
    val history: List<HistoryEvent> = emptyList(),
    val historyPage: Int = 0,
    val historyLastPage: Int = 1,
    val invitations: List<InvitationDto> = emptyList(),
    val users: List<DoorUserDto> = emptyList(),
    val editing: InvitationDto? = null,
    val editorReturnPanel: DoorPanel = DoorPanel.Invitations
)
