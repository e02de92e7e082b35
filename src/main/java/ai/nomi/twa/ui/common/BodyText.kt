/*
 * Draws a string in a caller-chosen text style, always applying the urbanist font family and the
 * given weight on top of that style.
 */
package ai.nomi.twa.ui.common

import ai.nomi.twa.ui.theme.typography
import ai.nomi.twa.ui.theme.urbanist
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

@Composable
fun BodyText(
    text: String,
    style: TextStyle = typography.bodyLarge,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Left,
    color: Color = MaterialTheme.colorScheme.onBackground
) {
    // merge lets the second style's set fields win, so weight and font family replace those in
    // style; for example, a bold style renders Normal unless weight is passed.
    Text(
        text = text,
        color = color,
        textAlign = align,
        style = style.merge(TextStyle(fontWeight = weight, fontFamily = urbanist))
    )
}
