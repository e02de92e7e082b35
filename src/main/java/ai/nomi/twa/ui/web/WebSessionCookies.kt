/*
 * Writes the cookies a WebView needs for one web origin: a session-token cookie plus cookies
 * describing the app, each awaited through setCookieChecked so that a rejection stops the
 * sequence. A per-host schema number in shared preferences makes the first run for a host wipe all
 * cookies before setting them. The permission cookie can be refreshed on its own, and clearing
 * removes every cookie and then flushes.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.ui.common.PermissionsUtil
import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Suspends until the WebView reports the outcome; a rejection surfaces as IllegalStateException,
 * and the isActive check avoids resuming a cancelled coroutine.
 */
suspend fun setCookieChecked(cookieManager: CookieManager, url: String, cookie: String) {
    suspendCancellableCoroutine { continuation ->
        cookieManager.setCookie(url, cookie) { accepted ->
            if (continuation.isActive) {
                if (accepted) {
                    continuation.resume(Unit)
                } else {
                    continuation.resumeWithException(IllegalStateException("WebView rejected a cookie"))
                }
            }
        }
    }
}

suspend fun initializeWebSession(
    context: Context,
    origin: WebOrigin,
    sessionToken: String,
    installId: String,
    version: String
) {
    val cookieManager = CookieManager.getInstance()
    val preferences = context.getSharedPreferences("WebSessionCookies", Context.MODE_PRIVATE)
    val storedSchemaKey = "schema:${origin.host}"
    // A missing key reads as 0, so a host never initialized takes the wipe path.
    val storedSchemaVersion = preferences.getInt(storedSchemaKey, 0)

    // Cookies written under an older schema for this host are wiped before being set again.
    if (storedSchemaVersion < 1) {
        // This clears every cookie in the manager, not only this host's.
        clearWebSessionCookies()
    }

    cookieManager.setAcceptCookie(true)
    // HttpOnly is appended to the session token only.
    val cookieSuffix = "; Domain=${origin.host}; Path=/; Secure; SameSite=Lax"
    setCookieChecked(
        cookieManager,
        origin.value,
        "__Secure-next-auth.session-token=$sessionToken$cookieSuffix; HttpOnly"
    )

    // Any rejected cookie throws here, skipping the schema write below, so the next call wipes
    // again.
    mapOf(
        "app-platform" to "android-native",
        "app-version" to version,
        "android-install-id" to installId,
        "android-sdk-version" to Build.VERSION.SDK_INT.toString(),
        "android-notifications-permission" to PermissionsUtil.getNotificationsPermission(context).toString()
    ).forEach { (name, value) ->
        setCookieChecked(
            cookieManager,
            origin.value,
            "$name=$value$cookieSuffix"
        )
    }

    preferences.edit().putInt(storedSchemaKey, 1).apply()
}

suspend fun updateNotificationCookie(context: Context, origin: WebOrigin) {
    setCookieChecked(
        CookieManager.getInstance(),
        origin.value,
        "android-notifications-permission=${PermissionsUtil.getNotificationsPermission(context)}; " +
            "Domain=${origin.host}; Path=/; Secure; SameSite=Lax"
    )
}

suspend fun clearWebSessionCookies() {
    suspendCancellableCoroutine { continuation ->
        CookieManager.getInstance().removeAllCookies {
            if (continuation.isActive) continuation.resume(Unit)
        }
    }
    // Flushing persists the removal to storage off the calling thread.
    withContext(Dispatchers.IO) {
        CookieManager.getInstance().flush()
    }
}
