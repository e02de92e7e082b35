// Stand-in for the WebView renderer's message support on the host (Robolectric shadows of
// androidx.webkit's WebViewFeature and WebViewCompat). Robolectric's WebView loads and runs no
// page, so this reports web message listeners and document-start scripts as supported and keeps
// what the app registers; Page then plays the page: it posts commands through the registered
// listener and reads the replies sent back through its reply proxy.
package ai.nomi.twa.stubs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class WebViewFeatureStandIn {
    companion object {
        var supported = true

        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = supported &&
            feature in setOf(WebViewFeature.WEB_MESSAGE_LISTENER, WebViewFeature.DOCUMENT_START_SCRIPT)
    }
}

@Implements(WebViewCompat::class)
class WebViewCompatStandIn {
    class Listener(val webView: WebView, val name: String, val origins: Set<String>, val listener: WebViewCompat.WebMessageListener)
    class Script(val webView: WebView, val source: String, val origins: Set<String>) : ScriptHandler {
        var removed = false
        override fun remove() { removed = true }
    }

    companion object {
        val listeners = mutableListOf<Listener>()
        val scripts = mutableListOf<Script>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(webView: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            listeners += Listener(webView, name, origins, listener)
        }

        @JvmStatic
        @Implementation
        fun removeWebMessageListener(webView: WebView, name: String) {
            listeners.removeAll { it.webView === webView && it.name == name }
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(webView: WebView, source: String, origins: Set<String>): ScriptHandler =
            Script(webView, source, origins).also { scripts += it }
    }
}

/** The page in the app's WebView: posts JSON commands to native code and collects its replies. */
object Page {
    val replies = mutableListOf<String>()

    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies += message }
        override fun postMessage(arrayBuffer: ByteArray) { replies += arrayBuffer.decodeToString() }
    }

    fun reset() {
        replies.clear()
        WebViewCompatStandIn.listeners.clear()
        WebViewCompatStandIn.scripts.clear()
        WebViewFeatureStandIn.supported = true
    }

    /** Posts [json] as the page at [origin] would, on the main thread, through the named listener. */
    fun post(json: String, origin: String = "https://localhost", mainFrame: Boolean = true, name: String = "NomiNative") {
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            val registered = WebViewCompatStandIn.listeners.last { it.name == name }
            registered.listener.onPostMessage(registered.webView, WebMessageCompat(json), Uri.parse(origin), mainFrame, proxy)
        }
    }
}
