/*
 * A full-screen message after a failed purchase: a title, an explanation, and two buttons in a
 * centred column. "Try again" calls onReport and "Continue to website" calls
 * onNavigateToWebSettings. The screen keeps no state, so the caller decides what each button does
 * and what shows next.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.ui.common.BodyText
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
import androidx.compose.ui.unit.dp

/** Shown after a purchase could not be completed or recorded; [onReport] loads the screen again. */
@Composable
fun PurchaseFailedScreen(onNavigateToWebSettings: () -> Unit, onReport: () -> Unit) {
    // The Scaffold's inner padding is applied to the Box, so the content stays inside the area the
    // Scaffold leaves free.
    Scaffold { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // Modifiers apply in order: the 16dp padding comes before background, so the
            // background fills only the area inside that padding.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
                    .background(color = MaterialTheme.colorScheme.background),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BodyText("Purchase Failed", typography.titleLarge)
                Spacer(modifier = Modifier.height(16.dp))
                BodyText(
                    "Your purchase could not be completed. You have not been charged for anything that was not confirmed.",
                    typography.bodyMedium, align = TextAlign.Center
                )
                // The second positional argument is the modifier. Both buttons set the primary
                // colour explicitly and have the same 8dp padding.
                Button(
                    onClick = { onReport() },
                    Modifier.padding(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Text("Try again")
                }
                Button(
                    onClick = { onNavigateToWebSettings() },
                    Modifier.padding(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Text("Continue to website")
                }
            }
        }
    }
}
