/*
 * Hosts the signed-in web app in a WebView and links it to native code through a message bridge.
 * The web session is set up first, and the screen shows a loading state until that finishes or a
 * Retry prompt if it fails. Once the session is ready, the WebView is created, the start page is
 * loaded and a WebAppMessageBridge is installed that passes page commands to WebCommandHandler.
 * Page events, HTTP auth prompts, network errors and identity verification all go through shared
 * Compose state that decides which overlay is shown. Sign-out from any of these paths goes through
 * a single guarded closeSession.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.NomiApp
import ai.nomi.twa.R
import ai.nomi.twa.data.BackendApi
import ai.nomi.twa.data.UserWithProfile
import ai.nomi.twa.ui.common.LoadingScreen
import ai.nomi.twa.ui.common.WebView
import ai.nomi.twa.ui.common.findActivity
import ai.nomi.twa.ui.common.rememberSaveableWebViewState

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import io.sentry.Sentry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun WebScreen(
    sessionToken: String,
    onSignOut: () -> Unit,
    onNavigateToBilling: (String?, String?, String?) -> Unit,
    onReloadUser: (UserWithProfile) -> Unit,
    startPath: String?,
    installId: String,
) {
    // Keying on the token throws away everything remembered below when the token changes, so the
    // bridge, handler, auth state and pending verification are not reused by the next session.
    key(sessionToken) {
        WebScreenContent(
            sessionToken = sessionToken,
            onSignOut = onSignOut,
            onNavigateToBilling = onNavigateToBilling,
            onReloadUser = onReloadUser,
            startPath = startPath,
            installId = installId,
        )
    }
}

@Composable
private fun WebScreenContent(
    sessionToken: String,
    onSignOut: () -> Unit,
    onNavigateToBilling: (String?, String?, String?) -> Unit,
    onReloadUser: (UserWithProfile) -> Unit,
    startPath: String?,
    installId: String,
) {
    val context = LocalContext.current
    val appHost = stringResource(R.string.app_host)
    // The origin is rebuilt only when the host string resource changes, and several remembered
    // objects below are keyed on it.
    val currentWebOrigin = remember(appHost) { WebOrigin(appHost) }
    val scope = rememberCoroutineScope()
    // Remembered objects below, such as the command handler, the WebView client and the lifecycle
    // observer, live longer than one recomposition, so they read the latest callbacks through
    // these holders.
    val currentOnSignOut by rememberUpdatedState(onSignOut)
    val currentOnNavigateToBilling by rememberUpdatedState(onNavigateToBilling)
    val currentOnReloadUser by rememberUpdatedState(onReloadUser)
    // This is checked once; when it is false, session setup returns early and only the update
    // message is shown.
    val supportsWebMessages = remember { WebAppMessageBridge.isSupported() }
    val httpAuth = remember(currentWebOrigin) { StagingHttpAuth() }
    // This closes the auth helper when the screen leaves composition or when a new origin replaces
    // it.
    DisposableEffect(httpAuth) {
        onDispose { httpAuth.close() }
    }
    val startWebUrl = stringResource(R.string.web_view_start_url)
    val effectiveStartWebUrl = remember(startPath, currentWebOrigin, startWebUrl) {
        // A null startPath uses the configured start URL, and require throws
        // IllegalArgumentException if that URL lies outside the origin.
        when {
            startPath == null -> {
                require(currentWebOrigin.contains(startWebUrl))
                startWebUrl
            }
            else -> currentWebOrigin.startUrl(startPath)
        }
    }
    val webViewState = rememberSaveableWebViewState()
    // At most one verification can be pending at a time; while it is set, the WebView is disabled
    // and the overlay covers it.
    var pendingDiditVerification by remember { mutableStateOf<DiditVerification?>(null) }
    var webMessageBridge by remember { mutableStateOf<WebAppMessageBridge?>(null) }
    var networkError by remember { mutableStateOf<NetworkErrorReason?>(null) }
    var webSessionReady by remember { mutableStateOf(false) }
    var webSessionFailed by remember { mutableStateOf(false) }
    var sessionCloseStarted by remember { mutableStateOf(false) }
    var initializationAttempt by remember { mutableIntStateOf(0) }
    // This is saveable, unlike the state above, so a restored WebView can tell whether the start
    // URL changed since it was last loaded.
    var lastStartedWebUrl by rememberSaveable { mutableStateOf<String?>(null) }
    // The cookie is refreshed whatever the permission result, so the web app sees the current
    // state either way.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> refreshNotificationCookie(scope, context, currentWebOrigin) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, currentWebOrigin) {
        // The notification permission may have changed while the app was in the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && webSessionReady) {
                refreshNotificationCookie(scope, context, currentWebOrigin)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The flag makes sign-out run once even if both the command handler and the WebView client ask
    // for it; auth and loading are stopped before the callback.
    val closeSession = {
        if (!sessionCloseStarted) {
            sessionCloseStarted = true
            httpAuth.close()
            webViewState.webView?.stopLoading()
            currentOnSignOut()
        }
    }
    // closeSession is a new lambda on each recomposition, and the remembered handler and client
    // call it through this holder.
    val currentCloseSession by rememberUpdatedState(closeSession)
    val commandHandler = remember(context, sessionToken, installId) {
        WebCommandHandler(
            activity = context.findActivity(),
            backend = { BackendApi(sessionToken, installId) },
            onSignOut = { currentCloseSession() },
            onReloadUser = { user -> currentOnReloadUser(user) },
            onNavigateToBilling = { source, period, back -> currentOnNavigateToBilling(source, period, back) },
            onNotificationPermission = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    refreshNotificationCookie(scope, context, currentWebOrigin)
                }
            },
            onVerification = { command, reply ->
                pendingDiditVerification?.reply?.invoke(
                    MessageToWebApp.BridgeError("VerificationCanceled", "Verification was replaced")
                )
                pendingDiditVerification = DiditVerification(
                    command.url,
                    command.sessionId,
                    reply,
                )
            },
        )
    }
    val webViewClient = remember(currentWebOrigin) {
        // checkNotNull throws IllegalStateException if the system has no ConnectivityManager.
        val connectivityManager = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
        NomiWebViewClient(
            origin = currentWebOrigin,
            onPageError = { networkError = it },
            onSignOut = { currentCloseSession() },
            onPageStarted = {
                httpAuth.cancel()
                webMessageBridge?.pageStarted()
                pendingDiditVerification = null
            },
            hasInternetConnection = {
                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
            onStagingHttpAuth = httpAuth::authenticate,
        )
    }
    val webChromeClient = rememberWebChromeClient(currentWebOrigin::contains)
    val chatBackgroundColor = MaterialTheme.colorScheme.background
    // The keyboard counts as visible when its bottom inset is more than zero pixels.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // This reruns when the token, install id or origin changes, or when Retry increments
    // initializationAttempt.
    LaunchedEffect(sessionToken, installId, currentWebOrigin, initializationAttempt) {
        if (!supportsWebMessages) return@LaunchedEffect
        webSessionFailed = false
        try {
            initializeWebSession(
                context = context,
                origin = currentWebOrigin,
                sessionToken = sessionToken,
                installId = installId,
                version = NomiApp.appVersion,
            )
            webSessionReady = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("WebScreen", "Unable to initialize web session", error)
            Sentry.captureException(error)
            webSessionFailed = true
        }
    }
    val webView = webViewState.webView
    // The WebView is composed only after session setup succeeds, so this effect first runs once it
    // exists. A fresh WebView always loads a page, while a restored one loads only if the start
    // URL changed.
    LaunchedEffect(webView, effectiveStartWebUrl) {
        if (webView != null && webSessionReady && !webViewState.rendererGone) {
            if (!webViewState.wasRestored || lastStartedWebUrl != effectiveStartWebUrl) {
                // For an unchanged start URL, resume at the last loaded page if it is still within the origin.
                val restoredPageUrl = webViewState.lastLoadedUrl
                    ?.takeIf {
                        // Example: lastStartedWebUrl and the effective start URL are both X, the
                        // WebView is fresh and lastLoadedUrl is a page inside the origin, so that
                        // page is loaded instead of X. If the start URL changed, this check fails
                        // and X is loaded.
                        lastStartedWebUrl == effectiveStartWebUrl &&
                            currentWebOrigin.contains(it)
                    }
                val urlToLoad = restoredPageUrl ?: effectiveStartWebUrl
                webView.loadUrl(urlToLoad)
            }
            lastStartedWebUrl = effectiveStartWebUrl
        }
    }
    // The page is told the keyboard state whenever a bridge appears or visibility changes; with no
    // bridge, nothing is sent.
    LaunchedEffect(webMessageBridge, imeVisible) {
        webMessageBridge?.send(
            if (imeVisible) MessageToWebApp.OnScreenKeyboardOpened
            else MessageToWebApp.OnScreenKeyboardClosed
        )
    }
    LaunchedEffect(webView, chatBackgroundColor) {
        if (!webViewState.rendererGone) {
            webView?.setBackgroundColor(chatBackgroundColor.toArgb())
        }
    }

    Scaffold { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .imePadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order sets priority: missing WebView support, then a failed setup, then setup
            // still in progress, and only then the WebView.
            when {
                !supportsWebMessages -> {
                    Text("Please update Android System WebView or Chrome from Google Play to use Nomi.")
                }
                webSessionFailed -> {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("Unable to prepare your session.")
                        // Incrementing the counter changes a key of the setup effect, which runs
                        // setup again.
                        TextButton(onClick = { initializationAttempt += 1 }) {
                            Text("Retry")
                        }
                    }
                }
                !webSessionReady -> {
                    // Nothing is loaded until the web session has been initialized.
                    LoadingScreen()
                }
                else -> {
                    WebView(
                        state = webViewState,
                        modifier = Modifier.fillMaxSize(),
                        enabled = pendingDiditVerification == null && networkError == null,
                        onCreated = { createdWebView ->
                            createdWebView.configureNomiWebView()
                            createdWebView.installDownloadHandler()
                            webMessageBridge = WebAppMessageBridge(
                                origin = currentWebOrigin,
                                onCommand = { command, reply ->
                                    scope.launch { runNativeRequest(commandHandler, command, reply) }
                                },
                            ).also { it.install(createdWebView) }
                        },
                        onDispose = { disposedWebView ->
                            httpAuth.cancel()
                            webMessageBridge?.close(disposedWebView)
                            webMessageBridge = null
                        },
                        client = webViewClient,
                        chromeClient = webChromeClient,
                    )

                    // The loading overlay is hidden once the renderer is gone or an error screen
                    // is shown.
                    if (webViewState.isLoading && !webViewState.rendererGone && networkError == null) {
                        LoadingScreen()
                    }
                    // The error screen sits above the page and the loading overlay; Retry clears
                    // it and reloads the current page.
                    networkError?.let { reason ->
                        NetworkErrorScreen(
                            onRetry = {
                                networkError = null
                                webViewState.webView?.reload()
                            },
                            reason = reason,
                            modifier = Modifier.zIndex(3f),
                        )
                    }
                }
            }
            // The verification overlay sits outside the branch above, with a higher zIndex than
            // the error screen, so it covers every state.
            pendingDiditVerification?.let { verification ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(5f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    DiditVerificationOverlay(
                        verification = verification,
                        appOrigin = currentWebOrigin,
                        onClose = { pendingDiditVerification = null },
                    )
                }
            }
        }
    }

    // The credentials dialog is drawn outside the Scaffold, on top of the rest of the screen.
    // Submitting clears any error, and cancelling marks a generic network error so the page does
    // not stay blank.
    if (httpAuth.showPrompt) {
        StagingHttpAuthDialog(
            host = appHost,
            previousFailure = httpAuth.rejected,
            onSubmit = { username, password ->
                networkError = null
                httpAuth.submit(username, password)
            },
            onCancel = {
                httpAuth.cancel()
                networkError = NetworkErrorReason.Generic
            },
        )
    }
}

/**
 * Updates the cookie without waiting: failures are logged and reported but not thrown, while
 * cancellation still ends the coroutine.
 */
private fun refreshNotificationCookie(
    scope: CoroutineScope,
    context: Context,
    origin: WebOrigin,
) {
    scope.launch {
        try {
            updateNotificationCookie(context, origin)
        } catch (error: CancellationException) {
            // Preserve Kotlin cancellation semantics.
            throw error
        } catch (error: Exception) {
            Log.e("WebScreen", "Unable to update notification permission cookie", error)
            Sentry.captureException(error)
        }
    }
}

/**
 * Adds an app and version marker to the default user agent, enables JavaScript and DOM storage,
 * turns off file access, blocks mixed content and lets media play without a user gesture.
 */
fun WebView.configureNomiWebView() {
    settings.userAgentString =
        "${WebSettings.getDefaultUserAgent(context)} NomiAndroid/${NomiApp.appVersion} (webview)"
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.allowFileAccess = false
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    settings.mediaPlaybackRequiresUserGesture = false
}
