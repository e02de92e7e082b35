package ai.nomi.twa

import ai.nomi.twa.stubs.BackendStandIn
import ai.nomi.twa.stubs.StandIns
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts the stand-ins and launches MainActivity with a kept session for [email]; returns its token. */
fun launchSignedIn(email: String = "web.user@example.test"): Pair<ActivityScenario<MainActivity>, String> {
    StandIns.install()
    val token = BackendStandIn.createSession(email)
    // commit writes synchronously, so the token is stored before the activity reads it at launch.
    preferences().edit().putString("sessionToken", token).commit()
    return ActivityScenario.launch(MainActivity::class.java) to token
}

/**
 * The file name must match the one the app reads, or the kept session is not found.
 */
fun preferences() = ApplicationProvider.getApplicationContext<Context>()
    .getSharedPreferences("ai.nomi.twa.preferences", Context.MODE_PRIVATE)

fun <T : Activity> ActivityScenario<T>.activity(): T {
    var found: T? = null
    // onActivity runs the block before returning, so found is set once it returns.
    onActivity { found = it }
    return found!!
}

/** The app's WebView on screen, if any. */
fun Activity.webView(): WebView? = webViews().firstOrNull()

/** Every WebView on screen, in drawing order (the app's first, an overlay's after it). */
fun Activity.webViews(): List<WebView> = window.decorView.findAll()

/**
 * Depth-first in child index order, which is drawing order. Nested WebViews are not searched.
 */
private fun View.findAll(): List<WebView> = when (this) {
    is WebView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findAll() }
    else -> emptyList()
}

fun WebView.lastLoadedUrl(): String? = shadowOf(this).lastLoadedUrl

/** Plays the renderer: the page at [url] starts and finishes loading. */
fun WebView.renderPage(url: String) {
    val client = shadowOf(this).webViewClient
    // Started before finished, as a real load reports them.
    client.onPageStarted(this, url, null)
    client.onPageFinished(this, url)
}

/**
 * Waits for [condition], running the main looper (where the app's coroutines resume) meanwhile and
 * applying state written off the main thread, as the app's frame loop would.
 */
fun ComposeTestRule.await(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) {
        // Makes snapshot state written off the main thread visible to composition before the
        // check.
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        // Each poll runs main-looper tasks due within the next 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }


/** How many nodes show [text]. */
fun ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

/**
 * Waits for [condition] without a compose test rule, running the main looper meanwhile: the app's
 * own recomposer then runs its effects on the main thread, as on a device.
 */
fun awaitMain(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // Wall-clock deadline. The condition is tried once more before check throws
    // IllegalStateException.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition still not satisfied after $timeoutMillis ms" }
        // Gives background threads time to post their results.
        Thread.sleep(10)
    }
}

/**
 * A compose rule whose effects are queued and run on the main thread when the rule idles; compose's
 * default test dispatcher would resume them on whatever thread a request finished on.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun mainThreadComposeRule() = androidx.compose.ui.test.junit4.createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
