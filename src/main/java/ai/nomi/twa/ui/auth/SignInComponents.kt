/*
 * Provides the sign-in screen's building blocks: a loading view, a title, a back icon, the two
 * provider buttons, and an in-app WebView for Apple's authorization. AppleSignInWebView builds the
 * authorize URL from string resources, watches every navigation, and turns the redirect into
 * either an AppleSignInPayload or an error callback. The callbacks are read through
 * rememberUpdatedState, so the client, remembered per redirect URI, always calls the caller's
 * latest lambdas.
 */
package ai.nomi.twa.ui.auth

import ai.nomi.twa.R
import ai.nomi.twa.data.AppleSignInPayload
import ai.nomi.twa.ui.common.AccompanistWebViewClient
import ai.nomi.twa.ui.common.LoadingScreen
import ai.nomi.twa.ui.common.WebView
import ai.nomi.twa.ui.common.rememberWebViewState
import ai.nomi.twa.ui.theme.Black
import ai.nomi.twa.ui.theme.Grey300
import ai.nomi.twa.ui.theme.Grey900
import ai.nomi.twa.ui.theme.White
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import android.webkit.WebView as AndroidWebView

@Composable
fun loadingContent() = LoadingScreen()

@Composable
fun topBarTitle() = Text("Sign in with Apple")

/**
 * The content description comes from a resource, so screen readers announce the icon in the app's
 * language.
 */
@Composable
fun backIcon() = Icon(
    ImageVector.vectorResource(id = R.drawable.ic_arrow_back),
    contentDescription = stringResource(id = R.string.back_arrow_button),
)

@Composable
fun SignInWithGoogleButton(onClick: () -> Unit) {
    // Both buttons are 52dp tall and full width so they line up; only the white Google button has
    // a border.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = White, contentColor = Grey900),
        border = BorderStroke(1.dp, Grey300),
    ) {
        Text("Sign in with Google")
    }
}

@Composable
fun SignInWithAppleButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Black, contentColor = White),
    ) {
        Text("Sign in with Apple")
    }
}

/**
 * Opens Apple's authorization page and catches its redirect to the configured redirect URI, whose
 * query carries the code, the granted scopes, and the email and name shared on first sign-in.
 */
@Composable
fun AppleSignInWebView(onError: () -> Unit, onTokenReceived: (AppleSignInPayload) -> Unit) {
    val redirectUri = stringResource(R.string.apple_redirect_uri)
    // buildUpon keeps any query already present in the resource URL and encodes the appended
    // values, so "name email" is sent as name%20email. response_mode=query makes Apple return its
    // result in the redirect's query, which is where the client reads it.
    val authorizeUrl = Uri.parse(stringResource(R.string.apple_sign_in_url)).buildUpon()
        .appendQueryParameter("client_id", stringResource(R.string.apple_client_id))
        .appendQueryParameter("redirect_uri", redirectUri)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("response_mode", "query")
        .appendQueryParameter("scope", "name email")
        .build().toString()
    // Keyed on the URL, so the same state is kept unless a resource changes the URL.
    val state = rememberWebViewState(authorizeUrl)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnTokenReceived by rememberUpdatedState(onTokenReceived)
    // Rebuilt only when the redirect URI changes; new callback lambdas reach it through the
    // updated-state delegates without a rebuild.
    val client = remember(redirectUri) {
        object : AccompanistWebViewClient() {
            override fun shouldOverrideUrlLoading(view: AndroidWebView, request: WebResourceRequest): Boolean {
                val url = request.url
                if (!url.toString().startsWith(redirectUri)) return false
                val code = url.getQueryParameter("code")
                // An `error` parameter, or a code that is missing or empty, goes to onError and is
                // never sent as a payload.
                if (url.getQueryParameter("error") != null || code.isNullOrEmpty()) {
                    currentOnError()
                } else {
                    // The scope parameter is split on spaces with empty pieces dropped, so "name
                    // email" gives ["name", "email"]; a missing scope gives an empty list. Email
                    // and name are null when Apple does not send them.
                    currentOnTokenReceived(
                        AppleSignInPayload(
                            email = url.getQueryParameter("email"),
                            name = url.getQueryParameter("name"),
                            authorizationCode = code,
                            grantedScopes = url.getQueryParameter("scope")
                                ?.split(' ')?.filter { it.isNotEmpty() }.orEmpty(),
                        )
                    )
                }
                // Returning true in both branches keeps the WebView from loading the redirect page
                // itself.
                return true
            }
        }
    }
    // onCreated runs before the client is attached and the URL is loaded, so JavaScript is already
    // on for the first page.
    WebView(
        state = state,
        modifier = Modifier.fillMaxSize(),
        onCreated = { it.settings.javaScriptEnabled = true },
        client = client,
    )
}
