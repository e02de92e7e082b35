package ai.nomi.twa.ui.common

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.annotation.CallSuper

/** Intercepts events of the same kind from [android.webkit.WebChromeClient]. */
open class AccompanistWebChromeClient(
    private val handleShowFileChooser: ((
        WebView,
        ValueCallback<Array<Uri>>,
        FileChooserParams
    ) -> Boolean)? = null,
    private val handlePermissionRequest: ((PermissionRequest) -> Unit)? = null
) : WebChromeClient() {

    /**
     * Must be assigned before the WebView fires any callback; every override below reads it, and
     * reading it unassigned throws. Only this module can assign it.
     */
    open lateinit var state: WebViewState
        internal set

    /**
     * Callback that's called when the page's title has changed. Updates
     * [WebViewState.pageTitle]. Calls to this implementation should be propagated or title won't be
     * updated.
     *
     * @param view The WebView that initiated the callback.
     * @param title A String containing the new title of the document.
     */
    @CallSuper
    override fun onReceivedTitle(view: WebView, title: String?) {
        super.onReceivedTitle(view, title)
        state.pageTitle = title
    }

    /**
     * Callback that's called when a new page's favicon is found. Updates
     * [WebViewState.pageIcon]. Calls to this implementation should be propagated or icon
     * won't be updated.
     *
     * @param view The WebView that initiated the callback.
     * @param icon A Bitmap containing the favicon for the current page.
     */
    @CallSuper
    override fun onReceivedIcon(view: WebView, icon: Bitmap?) {
        super.onReceivedIcon(view, icon)
        state.pageIcon = icon
    }

    /**
     * Callback called as the page load progresses. If [WebViewState.loadingState] is already
     * `Finished` it is left unchanged; otherwise it becomes `Loading` with the current progress.
     *
     * @param view The WebView that initiated the callback.
     * @param newProgress Current page loading progress, represented by an integer between 0 and 100.
     */
    @CallSuper
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Once loading is `Finished`, later progress events are ignored and never switch the state
        // back to `Loading`.
        if (state.loadingState is LoadingState.Finished) return

        // WebView reports 0–100, stored as a fraction from 0.0 to 1.0. For example, 45 becomes
        // 0.45f.
        state.loadingState = LoadingState.Loading(newProgress / 100.0f)
    }

    /**
     * Called when the page asks to show a file chooser. Invokes [handleShowFileChooser] if it was
     * provided, passing [view], [filePath] and [fileChooserParams]; otherwise falls back to the
     * default behaviour.
     *
     * @param view The WebView that initiated the callback.
     * @param filePath Callback to return the files chosen by the user.
     * @param fileChooserParams Parameters for the file chooser request.
     * @return the result of the handler, or of the default implementation when no handler is set.
     */
    @CallSuper
    override fun onShowFileChooser(
        view: WebView,
        filePath: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean = if (handleShowFileChooser == null) {
        // With no handler, the platform default decides the result.
        super.onShowFileChooser(view, filePath, fileChooserParams)
    } else {
        // The handler's Boolean is returned unchanged, so it must report whether it took ownership
        // of `filePath`.
        handleShowFileChooser.invoke(view, filePath, fileChooserParams)
    }

    /**
     * Invoked when a web page is trying to access a protected resource.
     *
     * @param request Contains the resources being requested.
     */
    @CallSuper
    override fun onPermissionRequest(request: PermissionRequest) {
        // With a handler, super is skipped, so the handler alone must grant or deny the request.
        if (handlePermissionRequest == null) {
            super.onPermissionRequest(request)
        } else {
            handlePermissionRequest.invoke(request)
        }
    }

    /**
     * Callback that's called when the WebView is released.
     *
     * @param view The WebView that is associated with this [WebChromeClient].
     */
    open fun onWebViewReleased(view: WebView) {
        // No-op by default
    }
}
