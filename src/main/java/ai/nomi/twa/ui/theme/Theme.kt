/*
 * Chooses one of two fixed Material 3 color schemes from the dark-theme flag and wraps the content
 * in MaterialTheme with it. Outside previews, a side effect that runs after composition switches
 * the hosting activity to edge-to-edge drawing. It gives both system bars the same translucent
 * scrim, built from the chosen scheme's surface colors. Both schemes are built from the palette
 * values in Color.kt.
 */
package ai.nomi.twa.ui.theme

import ai.nomi.twa.ui.common.findActivity
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView

/**
 * Roles not set here keep lightColorScheme's defaults, including surface and inverseSurface, which
 * the bar scrims below read.
 */
private val LightColorScheme = lightColorScheme(
    primary = Primary,              // main interactive color
    onPrimary = White,            // text/icon on primary buttons
    primaryContainer = Primary100,
    onPrimaryContainer = Grey800,

    secondaryContainer = Primary100,
    onSecondaryContainer = Grey900,

    tertiaryContainer = Grey100,
    onTertiaryContainer = Grey900,

    background = White,         // main screen background
    onBackground = Grey900,

    outlineVariant = Grey600,               // borders / dividers
)

private val DarkColorScheme = darkColorScheme(
    primary = Primary,
    onPrimary = White,            // white text on dark background
    primaryContainer = Dark3,
    onPrimaryContainer = White,

    secondaryContainer = Primary300,
    onSecondaryContainer = White,

    tertiaryContainer = Dark3,
    onTertiaryContainer = White,

    background = Dark1,         // true dark base
    onBackground = White,

    outlineVariant = Grey600,
)

@Composable
fun NomiTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // darkTheme follows the system night setting unless the caller passes a value.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val isPreview = LocalInspectionMode.current

    // LocalInspectionMode is true in preview and inspection rendering, so the activity lookup and
    // window changes are skipped there.
    if (!isPreview) {
        val view = LocalView.current
        SideEffect {
            // When the view's context does not resolve to a ComponentActivity, the block returns
            // without changing the system bars.
            val activity = view.context.findActivity() as? ComponentActivity ?: return@SideEffect

            // Alpha 0.2 keeps about 20% opacity, which becomes an alpha byte of 51 out of 255
            // after conversion to ARGB.
            val statusScrimArgb = colorScheme.surface
                .copy(alpha = 0.2f)
                .toArgb()

            // The surface-based value fills the lightScrim slot and this inverseSurface value
            // fills darkScrim; SystemBarStyle.auto picks between them from the system night mode,
            // not from darkTheme.
            val navScrimArgb = colorScheme.inverseSurface
                .copy(alpha = 0.2f)
                .toArgb()

            // The same translucent style is used for the status and navigation bars.
            val systemBarStyle = SystemBarStyle.auto(
                lightScrim = statusScrimArgb,
                darkScrim = navScrimArgb,
            )

            // SideEffect runs after every successful recomposition, so this call is repeated each
            // time and reapplies the style with the current scheme.
            activity.enableEdgeToEdge(
                statusBarStyle = systemBarStyle,
                navigationBarStyle = systemBarStyle,
            )
        }
    }

    // The same scheme chosen above drives both the Material components and the bar scrims, so the
    // two stay in step.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
