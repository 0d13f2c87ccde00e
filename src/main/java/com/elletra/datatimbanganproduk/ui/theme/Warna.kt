/*
 * Named teal, gray, red, green and amber colors as ARGB hex for TimbanganColorScheme. Teal50,
 * Gray200, Gray800, Green500 and Amber600 are not used there.
 */
package com.elletra.datatimbanganproduk.ui.theme

import androidx.compose.ui.graphics.Color

// ── Palet Utama Timbangan ─────────────────────────
val Teal700   = Color(0xFF00796B)   // Hijau teal utama
val Teal800   = Color(0xFF00695C)   // Hijau teal gelap
val Teal50    = Color(0xFFE0F2F1)
val Teal100   = Color(0xFFB2DFDB)   // Container terang

val White     = Color(0xFFFFFFFF)
val Gray50    = Color(0xFFFAFAFA)
val Gray100   = Color(0xFFF5F5F5)
val Gray200   = Color(0xFFEEEEEE)
val Gray400   = Color(0xFFBDBDBD)
val Gray600   = Color(0xFF757575)
val Gray800   = Color(0xFF424242)
val Gray900   = Color(0xFF212121)

val Red400    = Color(0xFFEF5350)   // Error
val Green500  = Color(0xFF4CAF50)
val Amber600  = Color(0xFFFFB300)
