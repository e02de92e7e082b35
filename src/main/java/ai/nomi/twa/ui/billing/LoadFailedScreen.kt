/*
 * Shows a centered error screen for a subscription that failed to load: a title, a help message
 * and one button that invokes the caller's onNavigateToWeb callback. The screen keeps no state and
 * leaves all navigation to the caller. Two previews render it inside NomiTheme in light and dark
 * mode.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.ui.common.BodyText
import ai.nomi.twa.ui.theme.NomiTheme
import ai.nomi.twa.ui.theme.typography
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
fun LoadFailedScreen (onNavigateToWeb: () -> Unit) {
    // The Scaffold's inner padding goes on the Box, so the content stays clear of any area the
    // Scaffold reserves.
    Scaffold { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // Modifier order matters here: padding comes before background, so the background
            // colour fills only the area inside the 16dp margin.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
                    .background(color = MaterialTheme.colorScheme.background),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Arrangement.Center centers the whole group, including this spacer, so the group
                // sits slightly lower than the text alone would.
                Spacer(modifier = Modifier.height(16.dp))
                BodyText("Error Loading Subscription", typography.titleLarge)
                Spacer(modifier = Modifier.height(16.dp))
                BodyText(
                    "Check your network settings or try again later. If the problem persists, please contact support.",
                    typography.bodyMedium, align = TextAlign.Center
                )
                // The message has no spacer after it, so the button's own 8dp padding is the only
                // gap between them.
                Button(
                    onClick = { onNavigateToWeb() },
                    Modifier.padding(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                    )
                ) {
                    Text("Continue to website")
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun LoadFailedScreenPreview() {
    NomiTheme {
        // The callback is a no-op because a preview only renders the screen and has nothing to
        // navigate to.
        LoadFailedScreen(onNavigateToWeb = {})
    }
}

@Preview(showBackground = true)
@Composable
fun LoadFailedScreenDarkModePreview() {
    // darkTheme = true checks that the colour-scheme background and primary colours also read well
    // in dark mode.
    NomiTheme(darkTheme = true) {
        LoadFailedScreen(onNavigateToWeb = {})
    }
}
