/*
 * Shows a door's photo, loaded asynchronously from the repository, or a navy placeholder box while
 * it is missing. Loading restarts whenever the door id or photo version changes, and any
 * non-cancellation failure shows the placeholder.
 */
package com.meltara.app.ui.doors

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.meltara.app.R
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.doors.DoorPhotoRepository
import com.meltara.app.ui.theme.navySurface
import com.meltara.app.ui.theme.slate
import java.util.concurrent.CancellationException

@Composable
fun DoorPhoto(
    door: DoorDto,
    repository: DoorPhotoRepository,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .height(170.dp)
        .clip(RoundedCornerShape(18.dp)),
    showPlaceholder: Boolean = true
) {
    // The produced state survives key changes, so a new load would otherwise keep showing the
    // previous door's bitmap.
    val image by produceState<Bitmap?>(null, door.id, door.photoVersion) {
        value = null
        // Cancellation is rethrown so a superseded load stops; any other exception becomes null
        // and shows the placeholder.
        value = try { repository.load(door) } catch (error: CancellationException) { throw error } catch (error: Exception) { null }
    }

    // A local copy allows the null check to smart-cast, which the delegated property does not
    // allow.
    val bitmap = image
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Foto de ${door.name}",
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        // The default modifier clips before this background is added, so the fill follows the
        // rounded corners.
        Box(
            modifier = modifier.background(navySurface),
            contentAlignment = Alignment.Center
        ) {
            // Without a photo, the lock icon and caption are only drawn when requested.
            if (showPlaceholder) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(painterResource(R.drawable.ic_door_lock), null, Modifier.size(38.dp))
                    Spacer(Modifier.height(8.dp))
                    // A null photo version means the door has no photo; otherwise this caption
                    // shows both while loading and after a failed load.
                    Text(
                        text = if (door.photoVersion == null) {
                            "Sin foto de la puerta"
                        } else {
                            "Foto no disponible"
                        },
                        color = slate
                    )
                }
            }
        }
    }
}
