package com.meltara.app.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.meltara.app.data.api.HistoryEvent
import com.meltara.app.ui.doors.displayDate
import com.meltara.app.ui.theme.navy2
import com.meltara.app.ui.theme.sky
import com.meltara.app.ui.theme.slate

/**
 * One opening of the account's history, dated in its door's parking timezone.
 */
@Composable
fun HistoryEventCard(event: HistoryEvent) = Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = navy2)) {
    Column(Modifier.padding(14.dp)) {
        Text(displayDate(event.occurredAt, event.door?.parking?.timezone), color = sky)
        Text(event.door?.name ?: "Puerta eliminada", color = Color.White)
        event.door?.parking?.let { Text(it.name, color = slate) }
        Text("Acceso aceptado · ${event.source}", color = slate)
    }
}
