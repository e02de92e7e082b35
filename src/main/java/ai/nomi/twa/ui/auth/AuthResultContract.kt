/*
 * Wraps Google sign-in as an Activity Result contract: launching it starts the client's sign-in
 * intent, and the result comes back as the sign-in task or null.
 */
package ai.nomi.twa.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Task

class AuthResultContract(
    private val googleSignInClient: GoogleSignInClient
) : ActivityResultContract<Int, Task<GoogleSignInAccount?>?>() {
    /**
     * The Int input is only attached to the intent as the "input" extra.
     */
    override fun createIntent(context: Context, input: Int) =
        googleSignInClient.run { signInIntent.putExtra("input", input) }

    override fun parseResult(resultCode: Int, intent: Intent?): Task<GoogleSignInAccount?>? {
        // A cancelled or failed sign-in (any code but RESULT_OK) yields null instead of a task.
        return if (resultCode == Activity.RESULT_OK) {
            GoogleSignIn.getSignedInAccountFromIntent(intent)
        } else null
    }
}
