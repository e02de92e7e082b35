/*
 * File-private value holding a URL string together with a session identifier.
 */
package ai.nomi.twa.ui.web

private data class DiditVerificationOverlay(
    val url: String,
    val sessionId: String,
)
