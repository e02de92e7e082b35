/*
 * Wraps an Android WebView for Compose around an observable WebViewState. The client and chrome
 * client write page progress, title, icon, URL and renderer loss into the state from their
 * callbacks. The WebView composable creates the view, gives both clients the state before anything
 * can call them, and either restores a saved bundle or loads the initial URL. On release it saves
 * the view's state back into WebViewState so a later view can restore it, and the saver carries
 * that bundle and the last URL across recreation. Back presses go to the page history while there
 * is one.
 */
package ai.nomi.twa.ui.common

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import android.webkit.WebView as AndroidWebView

/** Progress of the current page load. */
sealed class LoadingState {
    data object Initializing : LoadingState()
    data class Loading(val progress: Float) : LoadingState()
    data object Finished : LoadingState()
}

/** What the composable knows of its WebView; the clients keep it current. */
@Stable
class WebViewState internal constructor(internal val initialUrl: String?) {
    /**
     * Non-null only between the AndroidView factory and onRelease.
     */
    var webView: AndroidWebView? by mutableStateOf(null)
        internal set
    var loadingState: LoadingState by mutableStateOf(LoadingState.Initializing)
        internal set
    /**
     * True for both Initializing and Loading; false only after a finish, a main-frame error or a
     * lost renderer.
     */
    val isLoading: Boolean
        get() = loadingState !is LoadingState.Finished
    var pageTitle: String? by mutableStateOf(null)
        internal set
    var pageIcon: Bitmap? by mutableStateOf(null)
        internal set
    var lastLoadedUrl: String? by mutableStateOf(null)
        internal set
    /**
     * Set by onRenderProcessGone, which also marks loading finished.
     */
    var rendererGone: Boolean by mutableStateOf(false)
        internal set
    /** True when the WebView was restored from a saved bundle instead of starting empty. */
    var wasRestored: Boolean by mutableStateOf(false)
        internal set
    /**
     * A Compose state, so BackHandler turns on and off as it changes; it is updated only when a
     * page finishes.
     */
    internal var canGoBack: Boolean by mutableStateOf(false)
    /**
     * Not observable: a pending bundle that the factory uses once and onRelease fills again.
     */
    internal var viewState: Bundle? = null
}

/** A state whose WebView loads [url] when it is created. */
@Composable
fun rememberWebViewState(url: String): WebViewState = remember(url) { WebViewState(url) }

/** A state that loads nothing itself and survives recreation through the WebView's saved bundle. */
@Composable
fun rememberSaveableWebViewState(): WebViewState =
    rememberSaveable(saver = WebViewStateSaver) { WebViewState(null) }

/**
 * save writes the live view's history and lastLoadedUrl into one bundle; restore puts that bundle
 * in viewState so the next factory call restores it.
 */
private val WebViewStateSaver = Saver<WebViewState, Bundle>(
    save = { state ->
        val bundle = Bundle()
        state.webView?.saveState(bundle)
        state.lastLoadedUrl?.let { bundle.putString("lastLoadedUrl", it) }
        bundle
    },
    restore = { bundle ->
        WebViewState(null).apply {
            viewState = bundle
            lastLoadedUrl = bundle.getString("lastLoadedUrl")
        }
    },
)

/** Keeps [state] current on page start and finish, load errors and a lost renderer. */
open class AccompanistWebViewClient : WebViewClient() {
    // Assigned in the factory before the WebView exists; a callback that arrived before assignment
    // would throw UninitializedPropertyAccessException.
    open lateinit var state: WebViewState
        internal set

    override fun onPageStarted(view: AndroidWebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Title and icon are cleared on each page start so the previous page's values do not
        // linger.
        state.loadingState = LoadingState.Loading(0.0f)
        state.pageTitle = null
        state.pageIcon = null
    }

    override fun onPageFinished(view: AndroidWebView, url: String?) {
        super.onPageFinished(view, url)
        state.loadingState = LoadingState.Finished
        state.canGoBack = view.canGoBack()
        // A null URL keeps the last known one.
        if (url != null) state.lastLoadedUrl = url
    }

    override fun onReceivedError(view: AndroidWebView, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only a main-frame error ends loading; a failed subresource such as an image leaves the
        // state unchanged.
        if (request?.isForMainFrame == true) state.loadingState = LoadingState.Finished
    }

    override fun onRenderProcessGone(view: AndroidWebView, detail: RenderProcessGoneDetail?): Boolean {
        // Lets the UI react to the lost renderer.
        state.rendererGone = true
        state.loadingState = LoadingState.Finished
        // Handled: the app survives, and the view is no longer used.
        return true
    }
}

@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    captureBackPresses: Boolean = true,
    onCreated: (AndroidWebView) -> Unit = {},
    onDispose: (AndroidWebView) -> Unit = {},
    client: AccompanistWebViewClient = remember { AccompanistWebViewClient() },
    chromeClient: AccompanistWebChromeClient = remember { AccompanistWebChromeClient() },
) {
    // Enabled only when capturing is on and history exists; otherwise the back press goes to the
    // next handler.
    BackHandler(captureBackPresses && state.canGoBack) {
        state.webView?.goBack()
    }
    AndroidView(
        factory = { context ->
            // Both clients know the state before the WebView can call them.
            client.state = state
            chromeClient.state = state
            AndroidWebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // Runs before the clients are attached and before any load, so settings made here
                // apply to the first page.
                onCreated(this)
                webViewClient = client
                webChromeClient = chromeClient
                // The pending bundle is taken and cleared so it is used once. restoreState returns
                // null when it fails, and then the initial URL is loaded.
                val saved = state.viewState
                state.viewState = null
                if (saved != null && restoreState(saved) != null) {
                    state.wasRestored = true
                } else {
                    state.initialUrl?.let(::loadUrl)
                }
                // Published last, after the view is fully set up.
                state.webView = this
            }
        },
        modifier = modifier,
        update = { view ->
            // A disabled WebView swallows touches so nothing under an overlay reacts.
            view.setOnTouchListener(if (enabled) null else View.OnTouchListener { _, _ -> true })
        },
        onRelease = { view ->
            onDispose(view)
            chromeClient.onWebViewReleased(view)
            state.viewState = Bundle().also { view.saveState(it) }
            state.webView = null
        },
    )
}
