/*
 * Both parts are plain vals created once, so every caller gets the same lambda instances across
 * recompositions. The icon passes a null contentDescription, so accessibility services treat it as
 * decorative and read only the title.
 */
package com.elletra.datatimbanganproduk

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The permission dialog's fixed parts. The compiler names the singletons of this file
 * ComposableSingletons$ComposableSingletonsKt, so they never clash with this nested object.
 */
object ComposableSingletons {
    object MainActivityKt {
        val icon: @Composable () -> Unit = { Icon(Icons.Filled.Warning, contentDescription = null) }
        val title: @Composable () -> Unit = { Text("Izin Diperlukan") }
    }
}
