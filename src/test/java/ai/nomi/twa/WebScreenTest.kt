/*
 * Checks what the activity shows before and around its web view. A kept session sets the expected
 * cookies and loads the start URL, and missing WebView message support shows an update notice
 * instead of a web view. A cookie that cannot be set shows an error with Retry, which loads the
 * page once cookies succeed. Each test swaps a platform piece before launching:
 * WebViewFeatureStandIn.supported, or the cookie manager Robolectric hands out.
 */
package ai.nomi.twa

import ai.nomi.twa.stubs.StandIns
import ai.nomi.twa.stubs.WebViewFeatureStandIn
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.ValueCallback
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class WebScreenTest {
    @get:Rule
    val rule = mainThreadComposeRule()

    @Test
    fun keptSessionSetsCookiesAndLoadsStartUrl() {
        val (scenario, token) = launchSignedIn()
        // Waits until any URL has loaded, then checks that it is the start URL.
        rule.await { scenario.activity().webView()?.lastLoadedUrl() != null }
        assertEquals("https://localhost/nomis", scenario.activity().webView()!!.lastLoadedUrl())
        // All cookies the app set for the site come back as one "name=value; name=value" string,
        // so each is checked with contains and order or extra cookies do not matter.
        val cookies = CookieManager.getInstance().getCookie("https://localhost")
        // The install id is read back from preferences, so the cookie must carry the id the app
        // stored. Each cookie is also the assertion message, so a failure names it.
        for (cookie in listOf("__Secure-next-auth.session-token=$token", "app-platform=android-native", "app-version=1.12.1",
            "android-install-id=${preferences().getString("installId", null)}", "android-sdk-version=35", "android-notifications-permission=false")) {
            assertTrue(cookie, cookies.contains(cookie))
        }
    }

    @Test
    fun withoutMessageSupportShowsTheUpdateNotice() {
        StandIns.install()
        WebViewFeatureStandIn.supported = false
        // commit writes the token synchronously, so a session is stored before the activity
        // starts. The notice must show even then.
        preferences().edit().putString("sessionToken", "any").commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Please update Android System WebView or Chrome from Google Play to use Nomi.").assertExists()
        assertNull(scenario.activity().webView())
    }

    @Test
    fun failedSessionSetUpOffersRetry() {
        var refuse = true
        // While refuse is true, every setCookie call reports failure through its callback and
        // stores nothing. Otherwise it defers to Robolectric's cookie store.
        val cookies = object : RoboCookieManager() {
            override fun setCookie(url: String, value: String, callback: ValueCallback<Boolean>?) {
                if (refuse) callback?.onReceiveValue(false) else super.setCookie(url, value, callback)
            }
        }
        // Replaces the static instance Robolectric's shadow hands out from
        // CookieManager.getInstance, so the app gets this refusing manager.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", cookies)
        val (scenario, _) = launchSignedIn()
        rule.await { rule.onAllNodesWithTextCount("Unable to prepare your session.") == 1 }
        assertNull(scenario.activity().webView())
        // Cleared before the click, so the retry's cookie calls succeed and the start URL loads.
        refuse = false
        rule.onNodeWithText("Retry").performClick()
        rule.await { scenario.activity().webView()?.lastLoadedUrl() == "https://localhost/nomis" }
    }
}
