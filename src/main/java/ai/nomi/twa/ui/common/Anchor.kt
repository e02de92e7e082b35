/*
 * Renders a string as a tappable link. The whole text is drawn as one styled span, and a tap
 * anywhere on it asks the platform URI handler to open the given URL.
 */
package ai.nomi.twa.ui.common

import ai.nomi.twa.ui.theme.Primary
import ai.nomi.twa.ui.theme.urbanist
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

@Composable
fun Anchor(
    text: String,
    url: String
){
    // Read here, during composition, because a composition local can't be read inside the click
    // lambda, which runs outside composition.
    val uriHandler = LocalUriHandler.current

    val annotatedString = buildAnnotatedString {
        withStyle(style = SpanStyle(
            color = Primary,
            fontSize =  14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = urbanist
        )){
            append(text)
        }
    }

    // The clickable modifier wraps the whole Text, so the touch target is the full text bounds.
    Text(
        text = annotatedString,
        modifier = Modifier
            .clickable {
                uriHandler.openUri(url)
            }
    )
}
