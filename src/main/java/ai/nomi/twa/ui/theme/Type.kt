/*
 * Builds the urbanist font family from a single font resource and a Material 3 type scale in which
 * each of the fifteen listed styles copies its default with only the family replaced.
 */
package ai.nomi.twa.ui.theme

import ai.nomi.twa.R
import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * Only one Font is given, at the default weight, so other weights and styles are synthesised from
 * this one file.
 */
val urbanist = FontFamily(Font(R.font.urbanist))

/** The material3 type scale, every style set in [urbanist]. */
val typography = Typography().run {
    // Inside `run`, each name refers to the default Typography's own style, so size, weight and
    // line height stay the same and only fontFamily changes.
    copy(
        displayLarge = displayLarge.copy(fontFamily = urbanist),
        displayMedium = displayMedium.copy(fontFamily = urbanist),
        displaySmall = displaySmall.copy(fontFamily = urbanist),
        headlineLarge = headlineLarge.copy(fontFamily = urbanist),
        headlineMedium = headlineMedium.copy(fontFamily = urbanist),
        headlineSmall = headlineSmall.copy(fontFamily = urbanist),
        titleLarge = titleLarge.copy(fontFamily = urbanist),
        titleMedium = titleMedium.copy(fontFamily = urbanist),
        titleSmall = titleSmall.copy(fontFamily = urbanist),
        bodyLarge = bodyLarge.copy(fontFamily = urbanist),
        bodyMedium = bodyMedium.copy(fontFamily = urbanist),
        bodySmall = bodySmall.copy(fontFamily = urbanist),
        labelLarge = labelLarge.copy(fontFamily = urbanist),
        labelMedium = labelMedium.copy(fontFamily = urbanist),
        labelSmall = labelSmall.copy(fontFamily = urbanist),
    )
}
