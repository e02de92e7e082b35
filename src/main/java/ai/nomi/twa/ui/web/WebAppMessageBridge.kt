/*
 * Connects a WebView page to native code through a named web message listener and a script
 * injected at document start, which relays window.postMessage traffic to and from that listener.
 * Incoming strings are decoded into commands, and a command that fails decoding gets a BridgeError
 * reply. A webReady command stores the reply proxy and replays the last keyboard state. Other
 * commands go to onCommand with a reply callback tied to the current page generation. Call install
 * before loading, pageStarted on each navigation, and close to stop delivery.
 */
package ai.nomi.twa.ui.web

import android.webkit.WebView

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.serialization.json.Json

/**
 * onCommand gets each decoded command plus a reply function it may call later; exceptions it
 * throws become a NativeFailure reply.
 */
class WebAppMessageBridge(
    private val origin: WebOrigin,
    private val onCommand: (MessageFromWebApp, (MessageToWebApp) -> Unit) -> Unit
) {
    private var replyProxy: JavaScriptReplyProxy? = null
    private var script: ScriptHandler? = null
    /**
     * Bumped by pageStarted and close; each reply callback captures it, so responses meant for an
     * earlier page are dropped.
     */
    private var generation = 0
    /**
     * Last keyboard state sent, kept so a page that signals webReady later still learns it.
     */
    private var keyboardMessage: MessageToWebApp = MessageToWebApp.OnScreenKeyboardClosed
    private var closed = false

    companion object {
        fun isSupported(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

        // Relays messages between window.postMessage and the native listener, holding native messages until the page sends webReady.
        internal val LEGACY_TRANSPORT = """
            (() => {
                if (window !== window.top) return;
                const native = window.NomiNative;
                let ready = false;
                const pending = [];
                native.onmessage = event => {
                    const message = JSON.parse(event.data);
                    if (ready) window.postMessage(message, window.location.origin);
                    else pending.push(message);
                };
                window.addEventListener('message', event => {
                    if (event.source !== window || event.origin !== window.location.origin || typeof event.data !== 'string') return;
                    let command;
                    try { command = JSON.parse(event.data); } catch (_) { return; }
                    if (!command || typeof command.event !== 'string') return;
                    if (command.event === 'webReady') {
                        ready = true;
                        pending.splice(0).forEach(message => window.postMessage(message, window.location.origin));
                    }
                    native.postMessage(event.data);
                });
            })();
        """.trimIndent()
    }

    fun install(view: WebView) {
        if (!isSupported()) throw IllegalStateException("Update Android System WebView to use Nomi")
        WebViewCompat.addWebMessageListener(view, "NomiNative", setOf(origin.value)) { _, message, sourceOrigin, isMainFrame, proxy ->
            if (closed || !isMainFrame || !origin.contains(sourceOrigin.toString())) return@addWebMessageListener
            val command = try {
                if (message.type != WebMessageCompat.TYPE_STRING) throw IllegalArgumentException("Expected a string message")
                decodeWebCommand(message.data ?: throw IllegalArgumentException("Expected a string message"))
            } catch (e: IllegalArgumentException) {
                SentryLogcatAdapter.w("WebAppMessageBridge", "Rejected invalid command: ${e::class.java.simpleName}")
                proxy.postMessage(Json.encodeToString(MessageToWebApp.serializer(), MessageToWebApp.BridgeError("InvalidCommand", "Invalid native command")))
                return@addWebMessageListener
            }
            // webReady never reaches onCommand; it only sets the proxy that send uses.
            if (command == MessageFromWebApp.WebReady) {
                replyProxy = proxy
                send(keyboardMessage)
                return@addWebMessageListener
            }
            // Replies are dropped once the page has changed or the bridge is closed.
            val commandGeneration = generation
            val reply: (MessageToWebApp) -> Unit = { response ->
                if (!closed && commandGeneration == generation) proxy.postMessage(Json.encodeToString(MessageToWebApp.serializer(), response))
            }
            try {
                onCommand(command, reply)
            } catch (e: Exception) {
                SentryLogcatAdapter.e("WebAppMessageBridge", "Native command failed", e)
                reply(MessageToWebApp.BridgeError("NativeFailure", "Unable to complete native request"))
            }
        }
        script = WebViewCompat.addDocumentStartJavaScript(view, LEGACY_TRANSPORT, setOf(origin.value))
    }

    /**
     * After a navigation, send reaches nothing until the new page sends webReady.
     */
    fun pageStarted() { generation++; replyProxy = null }

    fun send(message: MessageToWebApp) {
        // The keyboard state is recorded even with no proxy, so it can be delivered after the next
        // webReady.
        if (message == MessageToWebApp.OnScreenKeyboardOpened || message == MessageToWebApp.OnScreenKeyboardClosed) keyboardMessage = message
        if (!closed) replyProxy?.postMessage(Json.encodeToString(MessageToWebApp.serializer(), message))
    }

    fun close(view: WebView) {
        closed = true
        // Bumping generation also stops reply callbacks still held by onCommand.
        generation++
        replyProxy = null
        script?.remove()
        WebViewCompat.removeWebMessageListener(view, "NomiNative")
    }
}

/**
 * The "event" discriminator matches the script's command.event check; ignoreUnknownKeys lets extra
 * fields pass.
 */
private val commandJson = Json {
    classDiscriminator = "event"
    ignoreUnknownKeys = true
}

fun decodeWebCommand(raw: String): MessageFromWebApp {
    // The limit counts UTF-16 chars, so at most 65,536; longer input is rejected before parsing.
    if (raw.length > 64 * 1024) throw IllegalArgumentException("Message too large")
    // Malformed JSON raises SerializationException, which extends IllegalArgumentException, as
    // does require, so install's catch covers both and replies InvalidCommand.
    return when (val command = commandJson.decodeFromString(MessageFromWebApp.serializer(), raw)) {
        is MessageFromWebApp.PurchaseCreditProduct -> {
            require(command.productId.isNotBlank()) { "Missing productId" }
            command
        }
        is MessageFromWebApp.LoadInAppProductDetails -> {
            // A list of 0 or 101 ids, or one holding a blank id, fails.
            require(command.productIds.size in 1..100 && command.productIds.none(String::isBlank)) { "Invalid productIds" }
            command
        }
        is MessageFromWebApp.OpenDiditAgeVerification -> {
            // The url is accepted only when WebOrigin.fromUrl returns non-null.
            require(WebOrigin.fromUrl(command.url) != null) { "Verification requires an HTTPS URL" }
            require(command.sessionId.isNotBlank()) { "Missing sessionId" }
            command
        }
        is MessageFromWebApp.RequestAgeCheck -> {
            require(command.provider.isNotBlank() && command.context.isNotBlank()) { "Invalid age check" }
            command
        }
        else -> command
    }
}
