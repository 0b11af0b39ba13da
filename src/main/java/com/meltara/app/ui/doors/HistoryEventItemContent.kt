/*
 * Renders the event at a given index of a history list as a full-width card, passing the event and
 * its door to HistoryEventCardContent.
 */
package com.meltara.app.ui.doors

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.HistoryEvent

@Composable
private fun LazyItemScope.HistoryEventItemContent(
    items: List<HistoryEvent>,
    door: DoorDto,
    index: Int,
) {
    // Plain list indexing, so index must lie in 0 until items.size or this throws.
    val item = items[index]
    Card(modifier = Modifier.fillMaxWidth()) {
        HistoryEventCardContent(item, door)
    }
}
