/*
 * Checks how the web screen's WebChromeClient and DownloadListener serve the page: file choosers,
 * camera and video capture, camera and microphone permission requests, and downloads. Each test
 * first reaches a signed-in WebView through webScreen, then calls the client as the page would.
 * The test then answers the activity's outgoing intent or permission request through Robolectric
 * shadows. Chooser and MediaRequest play the page's side, Files records what the page is answered
 * with, and answer and grant feed results back on the idle main thread.
 */
package ai.nomi.twa

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class UploadsTest {
    @get:Rule
    val rule = mainThreadComposeRule()

    /**
     * Set only by webScreen; any test touching activity, view or chrome must call it first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var view: WebView
    private val activity get() = scenario.activity()
    /**
     * Read from the shadow on each use, so it is whatever client the app set on view.
     */
    private val chrome get() = shadowOf(view).webChromeClient

    private fun webScreen() {
        scenario = launchSignedIn().first
        // Waits until the WebView has loaded a URL, so its clients and listener are set before a
        // test calls them.
        rule.await { scenario.activity().webView()?.lastLoadedUrl() != null }
        view = activity.webView()!!
    }

    /**
     * Only mode, accept types and capture are read here; createIntent returns a plain GET_CONTENT
     * intent.
     */
    private class Chooser(val accept: Array<String>, val capture: Boolean, val multiple: Boolean = false) : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
    }

    private class Files : ValueCallback<Array<Uri>> {
        var calls = 0
        var value: Array<Uri>? = null
        /**
         * Counts calls as well as storing the value, since each chooser must be answered exactly
         * once, null included.
         */
        override fun onReceiveValue(value: Array<Uri>?) { calls++; this.value = value }
    }

    /**
     * True from onShowFileChooser means the app keeps the callback and will answer it later.
     */
    private fun choose(params: Chooser) = Files().also { files ->
        rule.runOnIdle { assertTrue(chrome.onShowFileChooser(view, files, params)) }
    }

    private fun answer(resultCode: Int, data: Intent?) {
        // Takes the latest for-result intent off the queue and answers it, so each chooser needs
        // its own call here.
        val started = shadowOf(activity).nextStartedActivityForResult
        rule.runOnIdle { shadowOf(activity).receiveResult(started.intent, resultCode, data) }
    }

    private fun grant(permission: String) {
        // The request must ask for exactly this permission; the grant is set in the application
        // shadow before the result is delivered, so any later permission check also sees it.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(permission)
        rule.runOnIdle { activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
    }

    @Test
    fun pickerOffersTheAcceptedTypesAndAnswersThePage() {
        webScreen()
        // Robolectric's MimeTypeMap lacks this extension until the mapping is added here.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        // The first entry splits on its comma. .PDF resolves to application/pdf despite its case,
        // and image/png is kept. word is neither an extension nor a MIME type, so it is dropped,
        // leaving the two types checked below.
        val files = choose(Chooser(arrayOf(".PDF,image/png", "word"), capture = false))
        val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertArrayEquals(arrayOf("application/pdf", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/file/7")))
        assertEquals(listOf("content://media/external/file/7"), files.value!!.map { it.toString() })

        // A file from the app's own provider is not handed to the page; a cancel answers null.
        val own = choose(Chooser(arrayOf("image/*"), capture = false))
        // A URI on the app's own provider authority is answered once, with null rather than the
        // file.
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://ai.nomi.twa.provider/web-attachments/x.jpg")))
        assertEquals(1, own.calls); assertNull(own.value)
        val cancelled = choose(Chooser(arrayOf("*/*"), capture = false))
        // A cancel also answers the callback once with null, which releases the page's chooser.
        answer(Activity.RESULT_CANCELED, null)
        assertEquals(1, cancelled.calls); assertNull(cancelled.value)
    }

    @Test
    fun cameraCaptureAsksForTheCameraAndCleansUpWhenCancelled() {
        webScreen()
        val files = choose(Chooser(arrayOf("image/*"), capture = true))
        // A capture request for images asks for CAMERA before any capture intent is started.
        grant(Manifest.permission.CAMERA)
        val capture = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The output URI is on the app's provider and points at a file just made in
        // cacheDir/web-attachments, which is why one file exists before the camera answers.
        assertEquals("ai.nomi.twa.provider", output.authority)
        val attachments = File(activity.cacheDir, "web-attachments")
        assertEquals(1, attachments.listFiles()!!.size)
        // RESULT_OK without data is answered with the output URI given to the camera.
        answer(Activity.RESULT_OK, null)
        assertEquals(listOf(output), files.value!!.toList())

        val cancelled = choose(Chooser(arrayOf("video/*"), capture = true))
        val video = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.action)
        // With CAMERA already granted, a video capture starts at once and creates a second file.
        assertEquals(2, attachments.listFiles()!!.size)
        answer(Activity.RESULT_CANCELED, null)
        assertNull(cancelled.value)
        // Cancelling deletes the file made for that capture, leaving only the earlier photo.
        assertEquals(1, attachments.listFiles()!!.size)
    }

    private class MediaRequest(private val from: String, private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraAndMicrophoneRequestsFollowTheUsersAnswer() {
        webScreen()
        val foreign = MediaRequest("https://other.example/", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        rule.runOnIdle { chrome.onPermissionRequest(foreign) }
        // A request from an origin other than the app's is denied without asking the user.
        assertTrue(foreign.denied)

        val call = MediaRequest("https://localhost/", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        rule.runOnIdle { chrome.onPermissionRequest(call) }
        val request = shadowOf(activity).lastRequestedPermission
        // Both Android permissions go out in one request; their order is not relied on, hence the
        // set.
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toSet())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val results = request.requestedPermissions.map {
            if (it == Manifest.permission.RECORD_AUDIO) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray()
        rule.runOnIdle { activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results) }
        // Only the resource whose permission came back granted is passed to the page, and the
        // request is not denied.
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), call.granted)
        assertFalse(call.denied)
    }

    @Test
    fun downloadsGoToTheDownloadManager() {
        webScreen()
        val listener = shadowOf(view).downloadListener
        val downloads = shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(DownloadManager::class.java))
        rule.runOnIdle { listener.onDownloadStart("https://localhost/files/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10) }
        // An https download with a filename in its disposition is enqueued once and confirmed with
        // a toast.
        assertEquals(1, downloads.requestCount)
        assertEquals("Downloading file", ShadowToast.getTextOfLatestToast())
        // This http URL with an empty disposition is refused: the count stays at one and an error
        // toast shows.
        rule.runOnIdle { listener.onDownloadStart("http://localhost/files/report.pdf", "agent", "", "application/pdf", 10) }
        assertEquals(1, downloads.requestCount)
        assertEquals("Unable to download this file.", ShadowToast.getTextOfLatestToast())
    }
}
