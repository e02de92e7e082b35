/*
 * Draws a custom 20 dp checkbox whose state belongs to the caller. It shows the checked value and
 * reports taps through onClick, so the caller must flip its own state for the box to change.
 */
package ai.nomi.twa.ui.common

import ai.nomi.twa.R
import ai.nomi.twa.ui.theme.Primary
import ai.nomi.twa.ui.theme.Primary200
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun Checkbox(
    checked: Boolean,
    onClick: () -> Unit
) {
    // Padding comes first in the chain, so the 4 dp ring lies outside the border and the click
    // area, which cover only the inner 20 dp box; the total footprint is 28 dp square.
    Box(
        modifier = Modifier
            .padding(4.dp)
            .size(20.dp)
            .border(
                2.dp,
                if (checked) Primary else Primary200,
                RoundedCornerShape(6.dp)
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ){
        // When unchecked, only the `Primary200` border shows and no image is drawn.
        if(checked) {
            // The check mark is only drawn while checked is true, and its null contentDescription
            // gives it no accessibility label.
            Image(
                painter = painterResource(id = R.drawable.check),
                contentDescription = null
            )
        }
    }
}
