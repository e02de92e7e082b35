package ai.nomi.twa.ui.web

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Maps an HTML accept attribute onto the system content picker.
 */
class GetContentContract : ActivityResultContracts.GetContent() {
    override fun createIntent(
        context: Context,
        input: String
    ): Intent {
        // Pass "*/*" as the MIME type; the accepted types are narrowed via extras below
        val intent = super.createIntent(context, "*/*")

        // Splitting the `accept` attribute to get the non-empty MIME types to set the intent as
        val mimeTypes =
            input
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }

        // With an empty accept string no extra is set, so any type can be picked.
        if (mimeTypes.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }

        return intent
    }
}
