/*
 * Launches MainActivity by hand from the command line and does not check anything. The app.start
 * system property picks one of four launch paths, and each path yields an ActivityScenario. After
 * the rule goes idle, the composed texts are printed and the window is drawn into a PNG. The
 * signed-out and google paths install StandIns directly. The web and billing paths go through
 * launchSignedIn, which installs StandIns and stores a session before launching.
 */
package ai.nomi.twa

import ai.nomi.twa.stubs.Page
import ai.nomi.twa.stubs.StandIns
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): starts the stand-ins, launches
 * MainActivity on the host, prints the texts on screen and writes target/screenshot-<start>.png.
 * -Dapp.start=signed-out (default) | google (taps Sign in with Google) | web (a kept session) |
 * billing (a kept session, then the page opens the subscription screen).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RunApp {
    /**
     * createEmptyComposeRule owns no activity, so each branch launches MainActivity through
     * ActivityScenario and the rule only finds and waits on composed nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val start = System.getProperty("app.start", "signed-out")
        // Any other value, including a misspelt one, falls through to the signed-out launch.
        val scenario = when (start) {
            "google" -> {
                StandIns.install()
                ActivityScenario.launch(MainActivity::class.java).also {
                    rule.onNodeWithText("Sign in with Google").performClick()
                    // Waits until sign-in has replaced the buttons with the WebView; without this
                    // wait the screenshot would still show the sign-in screen.
                    rule.await { it.activity().webView() != null }
                }
            }
            "web", "billing" -> launchSignedIn().first.also {
                rule.await { it.activity().webView() != null }
                // No renderer loads the page in this run, so renderPage fires the client's
                // onPageStarted and onPageFinished by hand.
                rule.runOnIdle { it.activity().webView()!!.renderPage("https://localhost/nomis") }
                if (start == "billing") {
                    // Posts a bridge message as the page would, then holds until the subscription
                    // screen's Continue text is composed.
                    Page.post("""{"event":"goToSubscriptionScreen","source":"Voice"}""")
                    rule.await { screenTexts(rule).contains("Continue") }
                }
            }
            else -> {
                StandIns.install()
                ActivityScenario.launch(MainActivity::class.java)
            }
        }
        rule.waitForIdle()
        println("Texts on screen:")
        screenTexts(rule).forEach { println("  $it") }
        println("Screenshot: ${screenshot(scenario.activity(), "screenshot-$start").absolutePath}")
    }
}

/**
 * Reads the unmerged tree so each Text node is listed on its own; a node holding several texts
 * adds one line per text.
 */
fun screenTexts(rule: ComposeTestRule): List<String> =
    rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

fun screenshot(activity: Activity, name: String): File {
    val view = activity.window.decorView
    // Sized from decorView, so the view must already be laid out; a zero width or height makes
    // createBitmap throw.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // Draws on the main thread through the instrumentation and blocks until the frame is in the
    // bitmap.
    androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().runOnMainSync {
        view.draw(Canvas(bitmap))
    }
    // The path is relative to the working directory, and the target directory must already exist
    // or outputStream throws.
    val file = File("target/$name.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
