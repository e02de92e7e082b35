/*
 * Models an HTTPS origin as a lowercase-free host plus port and checks URLs against it. fromUrl
 * builds one from a URL. contains matches scheme, host and port and rejects URLs with user info.
 * startUrl and isSignIn both rely on that check.
 */
package ai.nomi.twa.ui.web

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

data class WebOrigin(val host: String, val port: Int = 443) {
    val value: String
        get() = buildString {
            append("https://")
            append(host)
            if (port != 443) append(":$port")
        }

    fun contains(url: String): Boolean {
        val uri = parse(url) ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(host, ignoreCase = true) &&
            (if (uri.port == -1) 443 else uri.port) == port &&
            uri.rawUserInfo == null
    }

    fun startUrl(path: String?): String {
        val safePath = path ?: "/nomis"
        require(safePath.startsWith("/") && !safePath.startsWith("//")) { "Invalid start path" }
        // The joined URL is checked again with contains, so a path that breaks parsing or alters
        // the host fails with IllegalArgumentException.
        return (value + safePath).also { require(contains(it)) { "Invalid start URL" } }
    }

    fun isSignIn(url: String): Boolean {
        if (!contains(url)) return false
        val path = parse(url)?.path ?: return false
        return path == "/app" || path == "/sign-in" || path.startsWith("/sign-in/")
    }

    companion object {
        fun parse(url: String): URI? = try { URI(url) } catch (_: URISyntaxException) { null }

        fun fromUrl(url: String): WebOrigin? {
            val uri = parse(url) ?: return null
            if (!uri.scheme.equals("https", ignoreCase = true)) return null
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            if (uri.rawUserInfo != null) return null
            return WebOrigin(host, if (uri.port == -1) 443 else uri.port)
        }
    }
}
