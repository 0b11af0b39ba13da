package com.meltara.app.ui.doors

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.HistoryEvent
import com.meltara.app.ui.theme.blue
import com.meltara.app.ui.theme.slate

/**
 * One opening of a door's history, in the door's parking timezone. Events without a door of their
 * own belong to the door being shown.
 */
@Composable
internal fun HistoryEventCardContent(event: HistoryEvent, door: DoorDto) = Column(Modifier.padding(14.dp)) {
    Text(displayDate(event.occurredAt, door.parking.timezone), color = blue)
    Text("Acceso aceptado · ${event.source}", color = Color.White)
    event.user?.let { Text("${it.name} ${it.lastname}", color = slate) }
    Text("Puerta: ${event.door?.name ?: door.name}", color = slate)
}
