// Stand-in for the device's Google account behind Credential Manager, for runs on the host: the
// credential provider androidx.credentials finds in the host manifest (stubs/AndroidManifest.xml).
// It answers a Sign in with Google request with a GoogleIdTokenCredential for one stand-in account;
// its JWT-shaped id token carries the account's email and the request's client id and nonce, which
// the backend stand-in checks. A test can make it have no account or be cancelled.
package ai.nomi.twa.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GoogleAccountStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    enum class Mode { Account, NoAccount, Cancelled }

    companion object {
        const val EMAIL = "google.user@example.test"
        const val NAME = "Google User"
        var mode = Mode.Account
        var requests = 0
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        requests++
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            when {
                mode == Mode.Cancelled -> callback.onError(GetCredentialCancellationException("The user closed the account picker"))
                // A request with no GetSignInWithGoogleOption, such as one with only a
                // GetGoogleIdOption, gets NoCredentialException here. Google's own provider also
                // answers GetGoogleIdOption requests.
                mode == Mode.NoAccount || option == null -> callback.onError(NoCredentialException("No Google account"))
                else -> callback.onResult(GetCredentialResponse(credential(option)))
            }
        }
    }

    private fun credential(option: GetSignInWithGoogleOption): GoogleIdTokenCredential {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", option.serverClientId)
            put("sub", "stand-in-google-account")
            put("email", EMAIL)
            put("name", NAME)
            put("nonce", option.nonce)
        }
        // The token is unsigned ("alg":"none" with a fixed last part), unlike Google's id tokens,
        // which Google signs.
        val token = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), "stand-in")
            .joinToString(".") { encoder.encodeToString(it.encodeToByteArray()) }
        return GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(token).setDisplayName(NAME).build()
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Not offered by the stand-in")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
