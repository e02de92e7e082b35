package ai.nomi.twa.data

import ai.nomi.twa.NomiApp
import ai.nomi.twa.R
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Builds an HttpClient for the backend with JSON support, request logging,
 * response status logging and the default headers and query parameters.
 * The session token, if given, is sent as the session cookie; the install
 * id, if given, is sent as the `aii` query parameter.
 */
fun buildBackendClient(
    sessionToken: String? = null,
    installId: String? = null
): HttpClient = HttpClient(Android) {
    install(ContentNegotiation) {
        json(Json {
            // Lenient parsing plus ignoring unknown keys lets responses with extra fields or loose
            // JSON still decode.
            isLenient = true
            ignoreUnknownKeys = true
        })
    }

    install(Logging) {
        logger = object : Logger {
            override fun log(message: String) {
                Log.v("ktor_logger", message)
            }
        }
        // HEADERS logs requests and responses without their bodies, which carry the session token
        // and sign-in codes.
        level = LogLevel.HEADERS
        // The Cookie header is masked in the logs, since the session token travels in it too.
        sanitizeHeader { header -> header == HttpHeaders.Cookie }
    }

    install(ResponseObserver) {
        onResponse { response ->
            Log.d("http_status", response.status.value.toString())
        }
    }

    install(DefaultRequest) {
        header(HttpHeaders.ContentType, ContentType.Application.Json)
        header(HttpHeaders.UserAgent, "NomiAndroid/" + NomiApp.appVersion + " (native)")
        // Every request defaults to https on the host from resources, so calls only need a path.
        url("https", NomiApp.instance.getString(R.string.backend_host)) {
            // Tell the backend which platform and app version this
            // request came from.
            parameters.append("p", "android")
            parameters.append("av", NomiApp.appVersion)
            // The aii parameter is left off entirely when installId is null.
            if (installId != null) {
                parameters.append("aii", installId)
            }
        }
        // With no token, no Cookie header is added and requests go out unauthenticated.
        if (sessionToken != null) {
            headers {
                append(HttpHeaders.Cookie, "__Secure-next-auth.session-token=$sessionToken")
            }
        }
    }
}
