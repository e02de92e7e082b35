/*
 * Status of the sign-in screen, held in an immutable state that starts at Initial.
 */
package ai.nomi.twa.ui.auth

enum class SignInStatus { Initial, Loading, Success, Failure, AppleFlow }

data class SignInState(val status: SignInStatus = SignInStatus.Initial)
