/*
 * Wraps content in MaterialTheme with one fixed light teal-and-gray scheme built from the Warna.kt
 * colors. The Typography from Type.kt is not passed, so MaterialTheme's default typography
 * applies.
 */
package com.elletra.datatimbanganproduk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed here, such as tertiary, keep the lightColorScheme defaults.
 */
private val TimbanganColorScheme = lightColorScheme(
    primary = Teal700,
    onPrimary = White,
    primaryContainer = Teal100,
    onPrimaryContainer = Teal800,
    secondary = Teal800,
    onSecondary = White,
    background = Gray50,
    onBackground = Gray900,
    surface = White,
    onSurface = Gray900,
    surfaceVariant = Gray100,
    onSurfaceVariant = Gray600,
    error = Red400,
    onError = White,
    outline = Gray400
)

@Composable
fun TimbanganTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = TimbanganColorScheme,
        content = content
    )
}
