// Stand-in for androidx.activity's activity-result contracts: each builds the platform Intent for its request and
// parses the Intent the device answers with, as AndroidX's do.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
    /**
     * Returns the result itself or null, whereas AndroidX wraps it in a SynchronousResult, so here
     * a null result cannot be a synchronous answer.
     */
    open fun getSynchronousResult(context: Context, input: I): O? = null
}

object ActivityResultContracts {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType
        object ImageOnly : VisualMediaType

        override fun createIntent(context: Context, input: PickVisualMediaRequest) =
            Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent?.data.takeIf { resultCode == Activity.RESULT_OK }
    }

    class TakePicturePreview : ActivityResultContract<Void?, Bitmap?>() {
        override fun createIntent(context: Context, input: Void?) = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        @Suppress("DEPRECATION")
        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent?.getParcelableExtra<Bitmap>("data").takeIf { resultCode == Activity.RESULT_OK }
    }

    class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>) = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*")
        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent?.data.takeIf { resultCode == Activity.RESULT_OK }
    }

    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun createIntent(context: Context, input: Array<String>) =
            Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input)
        /**
         * Ignores resultCode: AndroidX returns an empty map unless it is RESULT_OK, while here a
         * cancelled request that still carries both extras yields its grants.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
            val permissions = intent?.getStringArrayExtra(EXTRA_PERMISSIONS) ?: return emptyMap()
            val grants = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return emptyMap()
            return permissions.indices.associate { permissions[it] to (grants[it] == PackageManager.PERMISSION_GRANTED) }
        }
        override fun getSynchronousResult(context: Context, input: Array<String>) =
            input.associateWith { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
                .takeIf { granted -> granted.isEmpty() || granted.values.all { it } }

        companion object {
            const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
            const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
            const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        }
    }
}
