/*
 * Receives JSON strings from page JavaScript, decodes each into a BridgeObject and hands its event
 * to the matching callback on the main thread.
 */
package ai.nomi.twa.ui.web

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import kotlinx.serialization.json.Json

private const val TAG = "WebScreen"

internal class JsObject(
    private val onSignOut: () -> Unit,
    private val onNavigateToBilling: (source: String?) -> Unit,
    private val onReloadUser: () -> Unit
) {
    @JavascriptInterface
    fun handleMessage(rawMessage: String) {
        Log.d(TAG, "handleMessage: $rawMessage")
        // Malformed JSON or a missing event field makes this throw inside the bridge call.
        val message = Json.decodeFromString<BridgeObject>(rawMessage)
        // Bridge calls run off the main thread, so the callbacks are posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            when (message.event) {
                "signOut" -> onSignOut()
                "goToSubscriptionScreen" -> onNavigateToBilling(message.source)
                "reloadUser" -> onReloadUser()
                else -> Log.d(TAG, "ignoring unknown: $message")
            }
        }
    }
}
