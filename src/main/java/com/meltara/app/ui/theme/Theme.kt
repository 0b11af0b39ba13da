package com.meltara.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val navy = Color(0xFF07111F)
val navy2 = Color(0xFF10213A)
val navySurface = Color(0xFF152238)
val blue = Color(0xFF2F80ED)
val sky = Color(0xFF7DD3FC)
val slate = Color(0xFF94A3B8)

/**
 * The screens paint their own navy pages; the dark scheme gives the Material parts they use the
 * same palette.
 */
@Composable
fun MeltaraTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(primary = blue, onPrimary = Color.White, background = navy, surface = navySurface, onSurface = Color.White),
    content = content,
)
