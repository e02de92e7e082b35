/*
 * Unit-tests the rules at the web bridge's edges without an Activity. It covers decodeWebCommand's
 * checks, the flat JSON of MessageToWebApp replies, the URLs WebOrigin accepts and builds, the
 * mapping from Google age signals to bands, and how StagingHttpAuth queues challenges.
 */
package ai.nomi.twa

import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.ui.web.InAppProductDetails
import ai.nomi.twa.ui.web.MessageFromWebApp
import ai.nomi.twa.ui.web.MessageToWebApp
import ai.nomi.twa.ui.web.StagingHttpAuth
import ai.nomi.twa.ui.web.StagingHttpAuthRequest
import ai.nomi.twa.ui.web.WebOrigin
import ai.nomi.twa.ui.web.decodeWebCommand
import ai.nomi.twa.ui.web.mapGoogleAgeSignals
import ai.nomi.twa.ui.web.mapGoogleAgeSignalsAccess
import com.google.android.play.agesignals.AgeSignalsResult
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeRulesTest {
    @Test
    fun commandsAreValidatedBeforeTheyRun() {
        // An unknown field is ignored, and a missing period gives Yearly.
        assertEquals(MessageFromWebApp.LaunchSubscriptionPurchaseFlow(SubscriptionPeriod.Yearly),
            decodeWebCommand("""{"event":"launchSubscriptionPurchaseFlow","extra":1}"""))
        assertEquals(MessageFromWebApp.GoToSubscriptionScreen("Voice", SubscriptionPeriod.Monthly, "/chat"),
            decodeWebCommand("""{"event":"goToSubscriptionScreen","source":"Voice","period":"Monthly","back":"/chat"}"""))
        // Each input breaks one rule: an empty product list, 101 ids, a blank id, a non-https URL,
        // a blank or missing session id, an empty provider, or input one character over 64 KiB.
        val invalid = listOf(
            """{"event":"loadInAppProductDetails","productIds":[]}""",
            """{"event":"loadInAppProductDetails","productIds":[${(1..101).joinToString { "\"p$it\"" }}]}""",
            """{"event":"loadInAppProductDetails","productIds":["a"," "]}""",
            """{"event":"openDiditAgeVerification","url":"http://verify.example/","sessionId":"s"}""",
            """{"event":"openDiditAgeVerification","url":"https://verify.example/","sessionId":" "}""",
            """{"event":"requestAgeCheck","provider":""}""",
            """{"event":"openDiditAgeVerification","url":"https://verify.example/"}""",
            "x".repeat(64 * 1024 + 1),
        )
        // Every rejection must be an IllegalArgumentException; the first 60 characters name the
        // failing input in the assertion message.
        for (raw in invalid) assertThrows(raw.take(60), IllegalArgumentException::class.java) { decodeWebCommand(raw) }
    }

    @Test
    fun eachReplyHasTheFlatWireShape() {
        // Encoding through MessageToWebApp.serializer checks the JSON exactly as sent: a type
        // field plus only the fields that are set, so CreditPurchaseSucceeded is just its type.
        fun wire(message: MessageToWebApp) = Json.encodeToString(MessageToWebApp.serializer(), message)
        assertEquals("""{"type":"Navigate","to":"/chat"}""", wire(MessageToWebApp.Navigate("/chat")))
        assertEquals("""{"type":"SubscriptionPurchaseResult","result":"Canceled"}""", wire(MessageToWebApp.SubscriptionPurchaseResult("Canceled")))
        assertEquals("""{"type":"CreditPurchaseSucceeded"}""", wire(MessageToWebApp.CreditPurchaseSucceeded))
        assertEquals("""{"type":"LoadInAppProductDetailsFailed"}""", wire(MessageToWebApp.LoadInAppProductDetailsFailed))
        assertEquals(
            """{"type":"InAppProductDetailsLoaded","products":[{"productId":"credits_100","price":4.99,"priceCurrency":"USD","formattedPrice":"$4.99"}]}""",
            wire(MessageToWebApp.InAppProductDetailsLoaded(listOf(InAppProductDetails("credits_100", 4.99, "USD", "$4.99")))),
        )
        assertEquals("""{"type":"AgeCheckResult","provider":"P","result":"Error","context":"C"}""", wire(MessageToWebApp.AgeCheckResult("P", "Error", "C")))
        assertEquals("""{"type":"DiditAgeVerificationCallback","verificationSessionId":"s"}""", wire(MessageToWebApp.DiditAgeVerificationCallback("s")))
    }

    @Test
    fun webOriginRules() {
        // contains wants https on exactly this host in any letter case, with no port or an
        // explicit 443, and no user info. A port of 8443 or a longer host that starts with the
        // same name is refused.
        val origin = WebOrigin("app.example")
        assertTrue(origin.contains("https://APP.example/chat"))
        assertTrue(origin.contains("https://app.example:443/"))
        assertFalse(origin.contains("http://app.example/"))
        assertFalse(origin.contains("https://app.example:8443/"))
        assertFalse(origin.contains("https://user@app.example/"))
        assertFalse(origin.contains("https://app.example.evil/"))
        // startUrl defaults to /nomis and takes a path with a single leading slash; a
        // protocol-relative or relative value throws.
        assertEquals("https://app.example/nomis", origin.startUrl(null))
        assertEquals("https://app.example/settings", origin.startUrl("/settings"))
        assertThrows(IllegalArgumentException::class.java) { origin.startUrl("//evil.example/") }
        assertThrows(IllegalArgumentException::class.java) { origin.startUrl("settings") }
        // isSignIn matches /sign-in and its subpaths, and /app, on this origin, but not a path
        // that merely starts with the same letters.
        assertTrue(origin.isSignIn("https://app.example/sign-in/google"))
        assertTrue(origin.isSignIn("https://app.example/app"))
        assertFalse(origin.isSignIn("https://app.example/sign-inx"))
        assertFalse(origin.isSignIn("https://other.example/sign-in"))
        // fromUrl lowercases the host, keeps a non-default port and gives null for http or user
        // info; value includes that port.
        assertEquals(WebOrigin("app.example", 8443), WebOrigin.fromUrl("https://App.Example:8443/x"))
        assertEquals(null, WebOrigin.fromUrl("http://app.example/"))
        assertEquals(null, WebOrigin.fromUrl("https://u:p@app.example/"))
        assertEquals("https://app.example:8443", WebOrigin("app.example", 8443).value)
    }

    @Test
    fun ageSignalsMapToBands() {
        fun band(lower: Int?, upper: Int?) = mapGoogleAgeSignals(AgeSignalsResult.builder().setAgeLower(lower).setAgeUpper(upper).build()).first
        // A range from 18 with no upper bound is Adult, and 13 to 17 is Minor. A range straddling
        // 18, or one with no bounds, is Unknown, and a negative or inverted range throws.
        assertEquals("Adult", band(18, null))
        assertEquals("Minor", band(13, 17))
        assertEquals("Unknown", band(16, 20))
        assertEquals("Unknown", band(null, null))
        assertThrows(IllegalArgumentException::class.java) { band(-1, 5) }
        assertThrows(IllegalArgumentException::class.java) { band(20, 18) }
        // A blank install id is left out of the payload, while a missing upper bound is written as
        // the text null.
        val withInstall = mapGoogleAgeSignals(AgeSignalsResult.builder().setAgeLower(21).setInstallId(" ").build()).second
        assertFalse(withInstall.containsKey("installId"))
        assertEquals("null", withInstall["ageUpper"])
        // Access status 3 maps to Unknown with reason VerificationRequired; a null status throws
        // IllegalStateException.
        assertEquals("Unknown" to mapOf("ageSignalsStatus" to "3", "reason" to "VerificationRequired"), mapGoogleAgeSignalsAccess(3))
        assertThrows(IllegalStateException::class.java) { mapGoogleAgeSignalsAccess(null) }
    }

    /**
     * Records each answer as user:password or cancel, so a test can see which challenge was
     * answered and how.
     */
    private class Challenge(override val canReuseCredentials: Boolean = true) : StagingHttpAuthRequest {
        val answers = mutableListOf<String>()
        override fun proceed(username: String, password: String) { answers += "$username:$password" }
        override fun cancel() { answers += "cancel" }
    }

    @Test
    fun stagingAuthQueuesChallengesAndForgetsRejectedCredentials() {
        val auth = StagingHttpAuth()
        val first = Challenge(); val second = Challenge()
        // Two challenges queued before any answer both receive the single submitted pair.
        auth.authenticate(first); auth.authenticate(second)
        assertTrue(auth.showPrompt)
        assertThrows(IllegalArgumentException::class.java) { auth.submit(" ", "pw") }
        assertThrows(IllegalArgumentException::class.java) { auth.submit("user", "") }
        auth.submit("user", "pw")
        assertEquals(listOf("user:pw"), first.answers); assertEquals(listOf("user:pw"), second.answers)
        // After a submit, a challenge that may reuse credentials is answered at once, with no
        // prompt.
        val reused = Challenge(); auth.authenticate(reused)
        assertEquals(listOf("user:pw"), reused.answers)
        // A challenge with canReuseCredentials false sets rejected and prompts again instead of
        // getting the stored pair.
        val rejected = Challenge(canReuseCredentials = false); auth.authenticate(rejected)
        assertTrue(auth.rejected && auth.showPrompt && rejected.answers.isEmpty())
        auth.cancel()
        assertEquals(listOf("cancel"), rejected.answers)
        assertFalse(auth.showPrompt)
    }
}
