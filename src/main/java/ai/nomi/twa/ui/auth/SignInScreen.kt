/*
 * Renders the sign-in screen and drives both sign-in routes from the status held in the view
 * model's UI state. One status shows a spinner, one shows an embedded web sign-in for Apple, and
 * any other status shows the logo, the two sign-in buttons and a footer of links. The Google route
 * runs in a coroutine: it asks the Credential Manager for a Google ID token, passes it to the view
 * model, and reports every failure back to the view model so the status leaves the in-progress
 * state. Both routes end by handing the session token and user to the caller's signInUser
 * callback.
 */
package ai.nomi.twa.ui.auth

import ai.nomi.twa.R
import ai.nomi.twa.data.UserWithProfile
import ai.nomi.twa.ui.common.Anchor
import ai.nomi.twa.ui.theme.typography
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fills the requested number of bytes from SecureRandom and returns them as URL-safe Base64 with
 * the trailing '=' padding removed. With the default 16 bytes (128 bits) the result is 22
 * characters long, because each character carries 6 bits and 22 × 6 = 132 is the first multiple
 * that covers 128.
 */
fun generateNonce(lengthInBytes: Int = 16): String {
    val bytes = ByteArray(lengthInBytes)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/**
 * The view model owns the status. This composable only reads that status and forwards user actions
 * and credential results to it. installId is passed through unchanged to both sign-in calls.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun SignInScreen(
    signInUser: (sessionToken: String, user: UserWithProfile) -> Unit,
    vm: SignInViewModel = viewModel(),
    installId: String,
) {
    // Collecting the flow as state makes the when below recompose whenever the view model changes
    // the status.
    val state = vm.uiState.collectAsState()
    val context = LocalContext.current

    // Read here in composable scope because stringResource cannot be called from inside the
    // non-composable onClick lambda further down.
    val googleClientId = stringResource(R.string.google_web_application_oauth2_client_id)
    val scrollState = rememberScrollState()

    // Coroutines launched from this scope are cancelled when the screen leaves composition, so an
    // in-flight Google sign-in ends with a CancellationException.
    val scope = rememberCoroutineScope()

    // Success shares the loading view with Loading, so the form does not reappear while the caller
    // reacts to signInUser.
    when (state.value.status) {
        SignInStatus.Loading, SignInStatus.Success -> {
            Scaffold { loadingContent() }
        }

        // In this state the web view replaces the form entirely. The back arrow calls
        // cancelSignIn, which is the way back to the buttons.
        SignInStatus.AppleFlow -> {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { topBarTitle() },
                        navigationIcon = {
                            IconButton(onClick = { vm.cancelSignIn() }) {
                                backIcon()
                            }
                        }
                    )
                }
            ) { padding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.TopStart
                ) {
                    // WebView
                    AppleSignInWebView(
                        onError = {
                            vm.onSignInError(context)
                        },
                        onTokenReceived = { payload ->
                            vm.signInWithApple(context, payload, installId) {
                                // The view model invokes this callback with the session and user
                                // once the Apple payload has been exchanged. Only the session's
                                // token is forwarded.
                                session,
                                user,
                                ->
                                signInUser(session.token, user)
                            }
                        }
                    )
                }
            }
        }

        else -> {
            // Covers every status not matched above, including the idle state in which the buttons
            // are offered.
            Scaffold { padding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .verticalScroll(scrollState)
                        .padding(padding)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(0.8f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // containerSize is in pixels, so it is converted to dp with the current
                        // density. For example, a 2400 px tall window at density 3 gives 800 dp,
                        // which caps the logo at 400 dp.
                        val screenHeight = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() }
                        Image(
                            painter = painterResource(id = R.drawable.logo_with_title),
                            contentDescription = null,
                            modifier = Modifier.heightIn(max = screenHeight / 2),
                            contentScale = ContentScale.Fit
                        )
                    }

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // A fresh CredentialManager and a fresh nonce are built on each click, so
                        // no two requests share a nonce.
                        SignInWithGoogleButton(
                            onClick = {
                                val credentialManager = CredentialManager.create(context)

                                val signInWithGoogleOption: GetSignInWithGoogleOption = GetSignInWithGoogleOption.Builder(googleClientId)
                                    .setNonce(generateNonce())
                                    .build()

                                val request: GetCredentialRequest = GetCredentialRequest.Builder()
                                    .addCredentialOption(signInWithGoogleOption)
                                    .build()
                                scope.launch {
                                    try {
                                        // Called before the credential request so the status
                                        // changes while the system sheet is open. Every path below
                                        // then calls signInWithGoogle, onSignInError or
                                        // cancelSignIn to move the status on.
                                        vm.startSignIn()

                                        // Only NoCredentialException is retried, and only once. If
                                        // the second call fails with the same exception, it
                                        // reaches the outer catch for NoCredentialException. Any
                                        // other exception from either call goes straight to the
                                        // outer handlers.
                                        val result = try {
                                            credentialManager.getCredential(
                                                context,
                                                request
                                            )
                                        } catch (e: NoCredentialException) {
                                            // Retry once after a short delay
                                            SentryLogcatAdapter.w(
                                                "SignInScreen",
                                                "No Google credential returned; retrying once",
                                                e
                                            )
                                            // delay suspends instead of blocking the main thread,
                                            // and it throws CancellationException if the scope is
                                            // cancelled during the wait.
                                            delay(1000)
                                            credentialManager.getCredential(
                                                context,
                                                request
                                            )
                                        }

                                        val credential = result.credential

                                        // Both the plain Google ID token type and the Sign in with
                                        // Google type are accepted. Either one can be parsed by
                                        // GoogleIdTokenCredential.createFrom.
                                        if (credential is CustomCredential &&
                                            (credential.type ==
                                                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL ||
                                                credential.type ==
                                                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL)
                                        ) {
                                            // createFrom reads the token fields out of the
                                            // credential's data bundle. If it throws, the generic
                                            // Exception handler reports the error.
                                            val googleIdTokenCredential = GoogleIdTokenCredential
                                                .createFrom(credential.data)

                                            vm.signInWithGoogle(
                                                context,
                                                googleIdTokenCredential,
                                                installId
                                            ) { session, user ->
                                                Log.i("SignInScreen", "vm.signInWithGoogle success")
                                                // Runs when the view model calls back with a session
                                                // and user after the token exchange.
                                                signInUser(session.token, user)
                                            }
                                            // Leaves the coroutine so the unknown-type reporting
                                            // below runs only for credentials that failed the type
                                            // check.
                                            return@launch
                                        }

                                        // Catch-all
                                        Sentry.captureMessage("Google sign in failed, unknown credential type") {
                                            // Records the unrecognised credential type on the
                                            // reported message so it can be seen alongside the
                                            // failure.
                                            it.setExtra("credentialType", credential.type)
                                        }
                                        vm.onSignInError(context)
                                    } catch (e: NoCredentialException) {
                                        // Reached only when both the first request and the retry
                                        // returned no credential. It shows a specific retry
                                        // message instead of the default error.
                                        Sentry.captureException(e)
                                        vm.onSignInError(context, "Google sign-in couldn't complete. Please try again.")
                                    } catch (e: GetCredentialCancellationException) {
                                        // The user dismissed the credential sheet. This is treated
                                        // as a cancel, not an error, so nothing is sent to Sentry.
                                        Log.i("SignInScreen", "Google sign in cancelled", e)
                                        vm.cancelSignIn()
                                    } catch (e: CancellationException) {
                                        // Covers cancellation of the launched coroutine, for
                                        // example when the screen leaves composition during
                                        // getCredential or the delay.
                                        Log.i("SignInScreen", "Google sign in cancelled", e)
                                        vm.cancelSignIn()
                                    } catch (e: Exception) {
                                        // Catches everything not handled above, including failures
                                        // thrown from signInWithGoogle itself. The error is sent
                                        // to Sentry, written to logcat and shown through the
                                        // default error state.
                                        Sentry.captureException(e)
                                        SentryLogcatAdapter.e("SignInScreen", "Error signing in", e)

                                        vm.onSignInError(context)
                                    }
                                }
                            }
                        )
                        // Only changes the status. The web view appears when the when block above
                        // recomposes into its Apple branch.
                        SignInWithAppleButton(
                            onClick = {
                                vm.openAppleSignIn()
                            }
                        )
                    }

                    Spacer(Modifier.weight(1f))

                    // Footer of four external links, separated by dash Text items with 5 dp of
                    // horizontal padding on each side.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 32.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Anchor(
                            "Terms of Service",
                            "https://app.example/terms-of-service/"
                        )
                        Text(
                            "-",
                            modifier = Modifier.padding(
                                vertical = 0.dp,
                                horizontal = 5.dp
                            ),
                            style = typography.bodyMedium
                        )
                        Anchor(
                            "Privacy Policy",
                            "https://app.example/privacy-policy/"
                        )
                        Text(
                            "-",
                            modifier = Modifier.padding(
                                vertical = 0.dp,
                                horizontal = 5.dp
                            ),
                            style = typography.bodyMedium
                        )
                        Anchor(
                            "Discord",
                            "https://discord.com/invite/example/"
                        )
                        Text(
                            "-",
                            modifier = Modifier.padding(
                                vertical = 0.dp,
                                horizontal = 5.dp
                            ),
                            style = typography.bodyMedium
                        )
                        Anchor(
                            "Reddit",
                            "https://www.reddit.com/r/example/"
                        )
                    }
                }
            }
        }
    }
}

@Composable
@Preview
fun SignInPagePreview() {
    // Preview that uses the default view model from viewModel() and a signInUser that does
    // nothing.
    SignInScreen(
        signInUser = { _, _ -> },
        installId = "abc123",
    )
}
