/*
 * Connects a web page's file-chooser and media-permission requests to Android activity results
 * inside a Compose screen. rememberWebChromeClient builds one AccompanistWebChromeClient whose two
 * callbacks forward to the latest handlers. A file request becomes one of three intents: a camera
 * capture (possibly after a CAMERA prompt), a sound recorder, or a GET_CONTENT picker. Every
 * launched path ends in finishFiles, which resets the shared capture state and answers the page's
 * callback at most once. Permission requests are mapped to runtime permissions, prompted for when
 * missing, and resolved by completePermission. Pending callbacks live in plain remembered state,
 * while the flags and capture data are saveable so they survive activity recreation.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.ui.common.AccompanistWebChromeClient
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File

/**
 * Resources with no mapping here return null, so completePermission never grants them.
 */
internal fun permissionForWebResource(resource: String): String? = when (resource) {
    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
    else -> null
}

@Composable
fun rememberWebChromeClient(
    isTrustedOrigin: (String) -> Boolean
): AccompanistWebChromeClient {
    val context = LocalContext.current
    // Lets the remembered client and launcher callbacks read the newest predicate without being
    // recreated.
    val trustedOrigin = rememberUpdatedState(isTrustedOrigin)
    // PermissionRequest cannot be saved, so it is only remembered; the saveable flag still blocks
    // a second request while the system dialog is open after recreation.
    val pendingPermission = remember { mutableStateOf<PermissionRequest?>(null) }
    val permissionPending = rememberSaveable { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        permissionPending.value = false
        // Taking and clearing the request before completing it keeps onWebViewReleased and
        // onDispose from denying a request that was already answered.
        val request = pendingPermission.value
        pendingPermission.value = null
        request?.let { completePermission(trustedOrigin, context, it, grants) }
    }
    val pendingFiles = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val filePending = rememberSaveable { mutableStateOf(false) }
    // Capture details are kept as strings so rememberSaveable can hold them while the camera app
    // is in front and this activity may be recreated.
    val captureUri = rememberSaveable { mutableStateOf<String?>(null) }
    val capturePath = rememberSaveable { mutableStateOf<String?>(null) }
    val captureAction = rememberSaveable { mutableStateOf<String?>(null) }
    val multiple = rememberSaveable { mutableStateOf(false) }
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        if (activityResult.resultCode != Activity.RESULT_OK) {
            finishFiles(pendingFiles, filePending, capturePath, captureUri, captureAction, null)
            return@rememberLauncherForActivityResult
        }
        // After a capture, the result is the FileProvider URI prepared in launchCapture, whatever
        // the returned intent holds; otherwise clipData (multi-select) takes precedence over the
        // single data URI.
        val selected = captureUri.value?.let { listOf(it.toUri()) } ?: run {
            val data = activityResult.data
            val clipData = data?.clipData
            val values = if (clipData != null) {
                (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
            } else {
                listOfNotNull(data?.data)
            }
            // Only content URIs that do not point back into this app's own provider are passed on.
            values.filter { it.scheme == "content" && it.authority != "${context.packageName}.provider" }
        }
        // In single mode only the first URI survives, so a picker returning three URIs yields one;
        // an empty list becomes null and the page sees a cancellation.
        finishFiles(
            pendingFiles,
            filePending,
            capturePath,
            captureUri,
            captureAction,
            selected.take(if (multiple.value) Int.MAX_VALUE else 1).takeIf { it.isNotEmpty() }
                ?.toTypedArray()
        )
    }
    // Capture proceeds only if the chooser is still waiting and an action is set; a denial or a
    // stale result cancels the chooser.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted && pendingFiles.value != null && captureAction.value != null) {
            launchCapture(context, captureAction, capturePath, captureUri, fileLauncher, pendingFiles, filePending)
        } else finishFiles(pendingFiles, filePending, capturePath, captureUri, captureAction, null)
    }
    // Returns true in every branch. Each branch either answers filePathCallback at once or hands
    // it to a launcher path that ends in finishFiles. A null page URL is checked as an empty
    // string.
    val onFileChooser: (WebView, ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean =
        { webView, filePathCallback, fileChooserParams ->
            if (!trustedOrigin.value(webView.url.orEmpty())) {
                filePathCallback.onReceiveValue(null)
            } else if (filePending.value) {
                pendingFiles.value?.onReceiveValue(null)
                pendingFiles.value = null
                filePathCallback.onReceiveValue(null)
            } else {
                pendingFiles.value = filePathCallback
                filePending.value = true
                multiple.value = fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                val accepted = fileChooserParams.acceptTypes.flatMap { it.split(',') }.mapNotNull { raw ->
                    val value = raw.trim().lowercase()
                    when {
                        value.startsWith(".") -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(value.drop(1))
                        '/' in value -> value
                        else -> null
                    }
                }.distinct()
                // Capture is only offered for single selection.
                val capture = fileChooserParams.isCaptureEnabled && !multiple.value
                captureAction.value = when {
                    capture && accepted.any { it.startsWith("image/") } &&
                        accepted.all { it.startsWith("image/") } -> MediaStore.ACTION_IMAGE_CAPTURE
                    capture && accepted.any { it.startsWith("video/") } &&
                        accepted.all { it.startsWith("video/") } -> MediaStore.ACTION_VIDEO_CAPTURE
                    else -> null
                }
                if (captureAction.value != null) {
                    // If CAMERA is missing, the cameraPermission callback continues the capture
                    // once the user answers.
                    val hasCamera = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                    if (hasCamera) launchCapture(
                        context,
                        captureAction,
                        capturePath,
                        captureUri,
                        fileLauncher,
                        pendingFiles,
                        filePending
                    )
                    else cameraPermission.launch(Manifest.permission.CAMERA)
                } else if (capture && accepted.any { it.startsWith("audio/") }
                    && accepted.all { it.startsWith("audio/") }
                ) {
                    // No output file is prepared for audio, so the result comes from the returned
                    // intent and must pass the content-scheme filter.
                    launchIntent(
                        fileLauncher,
                        pendingFiles,
                        filePending,
                        capturePath,
                        captureUri,
                        captureAction,
                        Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
                    )
                } else {
                    launchIntent(
                        fileLauncher,
                        pendingFiles,
                        filePending,
                        capturePath,
                        captureUri,
                        captureAction,
                        Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = accepted.singleOrNull() ?: "*/*"
                            if (accepted.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, accepted.toTypedArray())
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple.value)
                        }
                    )
                }
            }
            true
        }
    val currentOnFileChooser = rememberUpdatedState(onFileChooser)
    val onPermissionRequest: (PermissionRequest) -> Unit = { request ->
        if (!trustedOrigin.value(request.origin.toString()) || permissionPending.value) {
            request.deny()
        } else {
            // Only permissions not yet held are prompted. For example, audio plus video with
            // CAMERA already held prompts for RECORD_AUDIO alone. When nothing is missing,
            // completePermission decides at once, including denying requests that map to no
            // permission.
            val required = request.resources
                .mapNotNull(::permissionForWebResource)
                .distinct()
                .filter {
                    ContextCompat.checkSelfPermission(context, it) !=
                        PackageManager.PERMISSION_GRANTED
                }
            if (required.isEmpty()) completePermission(trustedOrigin, context, request)
            else {
                pendingPermission.value = request
                permissionPending.value = true
                permissionLauncher.launch(required.toTypedArray())
            }
        }
    }
    val currentOnPermissionRequest = rememberUpdatedState(onPermissionRequest)
    // The client is created once; it always forwards to the latest handlers.
    val client = remember {
        object : AccompanistWebChromeClient(
            handleShowFileChooser = { view, callback, params -> currentOnFileChooser.value(view, callback, params) },
            handlePermissionRequest = { currentOnPermissionRequest.value(it) }
        ) {
            // Answers outstanding requests so the page is not left waiting on a released WebView.
            override fun onWebViewReleased(view: WebView) {
                pendingPermission.value?.deny()
                pendingPermission.value = null
                pendingFiles.value?.onReceiveValue(null)
                pendingFiles.value = null
            }

            // Identity comparison clears only the same request object; grants arriving later then
            // find null and are dropped.
            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                if (pendingPermission.value === request) {
                    pendingPermission.value = null
                }
            }
        }
    }
    // The key never changes, so this cleanup runs only when the composable leaves composition.
    DisposableEffect(client) {
        onDispose {
            pendingPermission.value?.deny()
            pendingPermission.value = null
            pendingFiles.value?.onReceiveValue(null)
            pendingFiles.value = null
        }
    }
    return client
}

/**
 * Re-evaluates the origin with the latest predicate, since time may pass during the dialog. A
 * result in grants wins; permissions absent from it fall back to checkSelfPermission. For example,
 * audio plus video with grants {RECORD_AUDIO=false} and CAMERA held grants only video. A partial
 * grant is allowed; the request is denied only if nothing remains.
 */
private fun completePermission(
    trustedOrigin: State<(String) -> Boolean>,
    context: Context,
    request: PermissionRequest,
    grants: Map<String, Boolean> = emptyMap()
) {
    if (!trustedOrigin.value(request.origin.toString())) {
        request.deny()
        return
    }
    val resources = request.resources.mapNotNull { resource ->
        val permission = permissionForWebResource(resource) ?: return@mapNotNull null
        val granted = grants[permission] ?: (
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        )
        resource.takeIf { granted }
    }
    if (resources.isEmpty()) {
        request.deny()
        return
    }
    request.grant(resources.toTypedArray())
}

/**
 * The callback and flag are cleared before delivery, so any chooser opened from inside
 * onReceiveValue sees nothing pending. The capture file is deleted when there is no result or no
 * receiver.
 */
private fun finishFiles(
    callback: MutableState<ValueCallback<Array<Uri>>?>,
    pending: MutableState<Boolean>,
    capturePath: MutableState<String?>,
    captureUri: MutableState<String?>,
    captureAction: MutableState<String?>,
    result: Array<Uri>?
) {
    val completedCallback = callback.value
    callback.value = null
    pending.value = false
    if (result == null || completedCallback == null) {
        capturePath.value?.let { path ->
            val file = File(path)
            if (file.exists() && !file.delete()) {
                Log.w("WebFileChooser", "Unable to remove canceled capture")
            }
        }
    }
    capturePath.value = null
    captureUri.value = null
    captureAction.value = null
    completedCallback?.onReceiveValue(result)
}

/**
 * Only synchronous launch failures are caught here; both kinds turn into a cancellation so the
 * page's callback is still answered.
 */
private fun launchIntent(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    callback: MutableState<ValueCallback<Array<Uri>>?>,
    pending: MutableState<Boolean>,
    capturePath: MutableState<String?>,
    captureUri: MutableState<String?>,
    captureAction: MutableState<String?>,
    intent: Intent
) {
    try {
        launcher.launch(intent)
    } catch (error: ActivityNotFoundException) {
        Log.w("WebFileChooser", "No application can handle file selection", error)
        finishFiles(callback, pending, capturePath, captureUri, captureAction, null)
    } catch (error: SecurityException) {
        Log.e("WebFileChooser", "File selection denied", error)
        finishFiles(callback, pending, capturePath, captureUri, captureAction, null)
    }
}

/**
 * Creates a uniquely named file under cacheDir/web-attachments and exposes it through the app's
 * own FileProvider authority. That URI is read from captureUri before the picker filter, so it
 * reaches the page even though picked URIs with that authority are rejected. State is written
 * before launching so the result callback can find it, even after recreation.
 */
private fun launchCapture(
    context: Context,
    captureAction: MutableState<String?>,
    capturePath: MutableState<String?>,
    captureUri: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    callback: MutableState<ValueCallback<Array<Uri>>?>,
    pending: MutableState<Boolean>
) {
    try {
        // A missing action throws here and is caught below as a failed capture.
        val action = checkNotNull(captureAction.value)
        // Only video capture gets ".mp4"; image capture gets ".jpg".
        val extension = if (action == MediaStore.ACTION_VIDEO_CAPTURE) ".mp4" else ".jpg"
        val directory = File(context.cacheDir, "web-attachments")
        if (!directory.isDirectory && !directory.mkdirs()) error("Cannot create attachment directory")
        // Attachments older than a day are discarded.
        directory.listFiles()
            ?.filter { it.lastModified() < System.currentTimeMillis() - 86_400_000L }
            ?.forEach { expired ->
                if (!expired.delete()) {
                    Log.w("WebFileChooser", "Unable to remove expired attachment")
                }
            }
        val file = File.createTempFile("attachment-", extension, directory)
        capturePath.value = file.absolutePath
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        captureUri.value = uri.toString()
        launchIntent(launcher, callback, pending, capturePath, captureUri, captureAction, Intent(action).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Putting the URI in clipData lets the grant flags cover the EXTRA_OUTPUT URI for the
            // receiving camera app.
            clipData = ClipData.newRawUri("Attachment", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        })
    } catch (error: Exception) {
        Log.e("WebFileChooser", "Unable to prepare capture", error)
        finishFiles(callback, pending, capturePath, captureUri, captureAction, null)
    }
}
