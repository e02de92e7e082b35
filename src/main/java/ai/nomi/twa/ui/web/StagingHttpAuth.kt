/*
 * Queues staging HTTP auth requests, keeps the last submitted credentials in memory, and drives a
 * Compose prompt through showPrompt and rejected. authenticate answers at once with stored
 * credentials or queues the request and shows the prompt. submit or cancel then resolves every
 * queued request together, and close also forgets the credentials.
 */
package ai.nomi.twa.ui.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Prompt state and in-memory credentials for staging HTTP authentication. */
internal class StagingHttpAuth {
    var showPrompt by mutableStateOf(false)
        private set

    var rejected by mutableStateOf(false)
        private set

    private var credentials: Credentials? = null
    private val pending = mutableListOf<StagingHttpAuthRequest>()

    fun authenticate(handler: StagingHttpAuthRequest) {
        // A request that may not reuse credentials means the stored ones were rejected:
        // forget them and prompt again.
        if (!handler.canReuseCredentials) {
            credentials = null
            rejected = true
        }
        // The return leaves authenticate, so a request answered here is never queued.
        credentials?.let { handler.proceed(it.username, it.password); return }
        pending.add(handler)
        showPrompt = true
    }

    fun submit(username: String, password: String) {
        // require throws on a blank username or empty password before any state changes.
        require(username.isNotBlank() && password.isNotEmpty()) { "Missing staging credentials" }
        credentials = Credentials(username, password)
        rejected = false
        showPrompt = false
        // Copying and clearing before the callbacks keeps any request queued while they run for
        // the next prompt instead of dropping it.
        val requests = pending.toList()
        pending.clear()
        requests.forEach { it.proceed(username, password) }
    }

    fun cancel() {
        showPrompt = false
        val requests = pending.toList()
        pending.clear()
        requests.forEach(StagingHttpAuthRequest::cancel)
    }

    fun close() {
        cancel()
        credentials = null
    }

    private class Credentials(val username: String, val password: String)
}
