/*
 * Lets a WebView pass file downloads to the system DownloadManager, carrying over the page's
 * cookies and user agent. The user sees a toast for either outcome, and failures are logged.
 */
package ai.nomi.twa.ui.web

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

import io.sentry.android.core.SentryLogcatAdapter

fun WebView.installDownloadHandler() {
    setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
        try {
            // `require` throws IllegalArgumentException, which the catch below handles. A rejected
            // URL therefore gets the failure toast and a log entry rather than a crash.
            require(WebOrigin.fromUrl(url) != null) { "Only HTTPS downloads are supported" }
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // DownloadManager makes its own request, so the WebView's cookies for this URL are
                // copied in; if there are none, no header is added.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                addRequestHeader("User-Agent", userAgent)
                setTitle(name)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Android Q and later save to the public Downloads folder; older versions save to
                // this app's external files directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                } else {
                    setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name)
                }
            }
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            // This toast confirms only that the download was queued, not that it finished.
            Toast.makeText(context, "Downloading file", Toast.LENGTH_LONG).show()
        } catch (error: Exception) {
            // Catches every exception from the block, whether from the origin check, building the
            // request or enqueueing it.
            SentryLogcatAdapter.e("WebDownloads", "Unable to start download", error)
            Toast.makeText(context, "Unable to download this file.", Toast.LENGTH_LONG).show()
        }
    }
}
