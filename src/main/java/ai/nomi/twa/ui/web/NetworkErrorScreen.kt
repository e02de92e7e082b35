/*
 * Shows a full-screen, centred message for a failed page load, with a Retry button. The text is
 * picked from the NetworkErrorReason case, and the button only calls onRetry, so the reload itself
 * is left to the caller.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.ui.common.BodyText
import ai.nomi.twa.ui.theme.typography
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun NetworkErrorScreen(onRetry: () -> Unit, reason: NetworkErrorReason, modifier: Modifier = Modifier) {
    // spacedBy with CenterVertically keeps 16dp between the text and the button and centres the
    // two as one group.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The when is an expression with no else branch, so adding a NetworkErrorReason case stops
        // compiling until that case gets a message here.
        BodyText(
            when (reason) {
                NetworkErrorReason.Offline -> "You're offline. Check your internet connection and try again."
                NetworkErrorReason.HostUnreachable -> "Nomi can't be reached right now. Please try again in a moment."
                NetworkErrorReason.Generic -> "Something went wrong while loading this page."
            },
            typography.titleMedium,
            align = TextAlign.Center,
        )
        Button(onClick = onRetry) { Text("Retry") }
    }
}
