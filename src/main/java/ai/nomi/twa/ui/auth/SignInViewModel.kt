/*
 * Signs a user in with Google or Apple and publishes the progress as SignInState through uiState.
 * Each path trades a credential for a session through AuthApi, then uses the session token and
 * install id to load the current user through a short-lived BackendApi. The status moves from
 * Loading to Success or Failure, and the Apple path can first be set to AppleFlow or reset to
 * Initial by cancelSignIn. One AuthApi serves both paths and is closed in onCleared.
 */
package ai.nomi.twa.ui.auth

import ai.nomi.twa.data.AppleSignInPayload
import ai.nomi.twa.data.AuthApi
import ai.nomi.twa.data.BackendApi
import ai.nomi.twa.data.GoogleSignInPayload
import ai.nomi.twa.data.Session
import ai.nomi.twa.data.UserWithProfile
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.sentry.Sentry
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SignInViewModel : ViewModel() {

    private val state = MutableStateFlow(SignInState())
    /**
     * Shared by both sign-in paths and closed in onCleared.
     */
    private val authApi = AuthApi()
    val uiState: StateFlow<SignInState> = state.asStateFlow()

    override fun onCleared() {
        authApi.close()
    }

    fun startSignIn() {
        state.update { currentState ->
            currentState.copy(
                status = SignInStatus.Loading
            )
        }
    }


    fun signInWithGoogle(
        context: Context,
        account: GoogleIdTokenCredential,
        installId: String,
        onSuccess: (Session, UserWithProfile) -> Unit
    ) {
        // Loading is set synchronously, before the coroutine starts, so the UI shows progress
        // while the network calls are pending.
        startSignIn()
        viewModelScope.launch {
            try {
                // A credential without an email makes checkNotNull throw IllegalStateException.
                // The generic handler below catches it, so it ends in the error toast and Failure
                // status.
                val email = checkNotNull(account.email) {
                    "Google sign-in credential is missing an email address"
                }
                val payload = GoogleSignInPayload(
                    email = email,
                    picture = account.profilePictureUri?.toString(),
                    idToken = account.idToken,
                    name = account.displayName ?: "",
                )
                Log.d(TAG, "Executing authApi.signInWithGoogle")
                val session = authApi.signInWithGoogle(payload)
                // Fetch Current Profile
                Log.d(TAG, "Fetching User")
                // use closes the BackendApi whether fetchMe returns or throws. return@use leaves
                // only this block, so onSignInError below is skipped after a success.
                BackendApi(session.token, installId).use {
                    val user = it.fetchMe()
                    // A null user means a session was issued but no profile came back, which is
                    // treated the same as a thrown error.
                    if (user != null) {
                        state.update { currentState ->
                            currentState.copy(
                                status = SignInStatus.Success
                            )
                        }
                        // The callback runs only after the status is already Success.
                        onSuccess(session, user)
                        return@use
                    }
                    // Failed to fetch current profile
                    onSignInError(context)
                }
            } catch (e: CancellationException) {
                // Cancellation, such as when viewModelScope is cancelled, is rethrown so it ends
                // the coroutine instead of being reported as a sign-in failure with a toast.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error signing in")
                Log.e(TAG, Log.getStackTraceString(e))
                Sentry.captureException(e)
                onSignInError(context)

            }
        }
    }

    /**
     * Called from viewModelScope coroutines, which run on the main dispatcher, so the Toast is
     * created on the main thread. It always leaves the status at Failure.
     */
    fun onSignInError(context: Context, message: String = "Sorry, there was an issue with your login. Please try again. If the problem persists, feel free to contact our support team for assistance.") {
        Toast.makeText(
            context,
            message,
            Toast.LENGTH_LONG
        ).show()
        state.update { currentState ->
            currentState.copy(
                status = SignInStatus.Failure
            )
        }
    }

    /**
     * Only changes the status and makes no network call. signInWithApple later replaces it with
     * Loading.
     */
    fun openAppleSignIn() {
        state.update { currentState ->
            currentState.copy(
                status = SignInStatus.AppleFlow
            )
        }
    }

    fun cancelSignIn() {
        state.update { currentState ->
            currentState.copy(
                status = SignInStatus.Initial // Reset state to zero
            )
        }
    }

    /**
     * Follows the same sequence as signInWithGoogle, except the payload is passed to AuthApi
     * unchanged.
     */
    fun signInWithApple(
        context: Context,
        payload: AppleSignInPayload,
        installId: String,
        onSuccess: (Session, UserWithProfile) -> Unit
    ) {
        startSignIn()
        viewModelScope.launch {
            try {
                Log.d(TAG, "Executing authApi.signInWithApple")
                val session = authApi.signInWithApple(payload)
                BackendApi(session.token, installId).use {
                    val user = it.fetchMe()
                    if (user != null) {
                        state.update { currentState ->
                            currentState.copy(
                                status = SignInStatus.Success
                            )
                        }
                        onSuccess(session, user)
                        return@use
                    }
                    onSignInError(context)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Sentry.captureException(e)
                // The throwable is passed to Log.e so the stack trace is logged with the message.
                Log.e(TAG, "Error signing in", e)
                onSignInError(context)
            }
        }
    }

    companion object {
        private const val TAG = "SignInViewModel"
    }
}
