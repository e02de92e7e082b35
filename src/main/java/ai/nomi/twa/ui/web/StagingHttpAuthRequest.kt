/*
 * Lets the WebView's HTTP authentication challenges be answered from a Compose dialog.
 * isStagingHttpAuth decides which challenges may get a prompt, StagingHttpAuthRequest wraps one
 * challenge, and StagingHttpAuthDialog collects a user name and password. The dialog keeps only
 * the text in its own fields and hands it to onSubmit, or reports onCancel; answering the request
 * is left to the caller.
 */
package ai.nomi.twa.ui.web

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** One HTTP authentication challenge, answered once with credentials or a cancel. */
interface StagingHttpAuthRequest {
    /** False when the WebView already tried the stored credentials and they were refused. */
    val canReuseCredentials: Boolean
    fun proceed(username: String, password: String)
    fun cancel()
}

/** Only a challenge from the app's own host, with a realm, gets a prompt. */
fun isStagingHttpAuth(origin: WebOrigin, host: String, realm: String): Boolean =
    host.equals(origin.host, ignoreCase = true) && realm.isNotBlank()

@Composable
fun StagingHttpAuthDialog(
    host: String,
    previousFailure: Boolean,
    onSubmit: (String, String) -> Unit,
    onCancel: () -> Unit,
) {
    // Both fields start empty and are remembered only while this dialog stays in composition, so
    // entered text is not carried over to a later prompt.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Dismissing the dialog from outside it goes through onCancel, the same path as the Cancel
    // button.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Sign in to $host") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // previousFailure only adds this line above the fields; the fields still start
                // blank.
                if (previousFailure) Text("Those credentials were rejected. Please try again.")
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("User name") },
                    singleLine = true,
                )
                // The password field masks its text and asks for a password keyboard; singleLine
                // keeps both fields free of line breaks.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }
        },
        confirmButton = {
            // StagingHttpAuth.submit refuses a blank user name or an empty password.
            TextButton(
                onClick = { onSubmit(username, password) },
                enabled = username.isNotBlank() && password.isNotEmpty(),
            ) { Text("Sign in") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}
