package ai.nomi.twa

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.webkit.CookieManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WebScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun keptSessionSetsCookiesAndLoadsStartUrl() {
        val (scenario, token) = launchSignedIn()
        rule.await { scenario.activity().webView()?.lastLoadedUrl() != null }
        assertEquals("https://localhost/nomis", scenario.activity().webView()!!.lastLoadedUrl())
        val cookies = CookieManager.getInstance().getCookie("https://localhost")
        assertTrue(cookies.contains("__Secure-next-auth.session-token=$token"))
    }
}
