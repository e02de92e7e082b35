/*
 * Defines the fixed palette of Compose colors that the theme's color schemes draw from: a primary
 * with three lighter tints, a grey scale from 900 down to 50, three dark tones, black, white and
 * an error color.
 */
package ai.nomi.twa.ui.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFF9610FF)
val Primary100 = Color(0xFFF5E7FF)
val Primary200 = Color(0xFFD59FFF)
val Primary300 = Color(0xFFC070FF)
/**
 * Holds the same value as Primary.
 */
val ShadowLight = Color(0xFF9610FF)

val Grey900 = Color(0xFF212121)
val Grey800 = Color(0xFF424242)
val Grey700 = Color(0xFF616161)
val Grey600 = Color(0xFF757575)
val Grey500 = Color(0xFF9E9E9E)
val Grey400 = Color(0xFFBDBDBD)
val Grey300 = Color(0xFFE0E0E0)
val Grey200 = Color(0xFFEEEEEE)
val Grey100 = Color(0xFFF5F5F5)
val Grey50 = Color(0xFFFAFAFA)

val Dark1 = Color(0xFF181A20)
val Dark2 = Color(0xFF1F222A)
val Dark3 = Color(0xFF35383F)

val Black = Color(0xFF000000)
val White = Color(0xFFFFFFFF)

val Error = Color(0xFFF75555)
