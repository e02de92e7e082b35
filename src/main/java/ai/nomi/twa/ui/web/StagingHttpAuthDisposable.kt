/*
 * Closes the held StagingHttpAuth when the Compose effect that created it is disposed.
 */
package ai.nomi.twa.ui.web

import androidx.compose.runtime.DisposableEffectResult

internal class StagingHttpAuthDisposable(
    private val stagingHttpAuth: StagingHttpAuth,
) : DisposableEffectResult {
    override fun dispose() {
        stagingHttpAuth.close()
    }
}
