package ai.nomi.twa.ui.web

/**
 * Carries the verification page to open, the session it must finish with, and the channel for
 * sending the outcome back to the web app.
 */
data class DiditVerification(
    val url: String,
    val sessionId: String,
    val reply: (MessageToWebApp) -> Unit,
)
