// Stand-in for androidx.activity.result (ActivityResult, PickVisualMediaRequest): the result and request types of
// the activity-result contracts in contract/ActivityResultContracts.kt.
package androidx.activity.result

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia

class ActivityResult(val resultCode: Int, val data: Intent?)

/**
 * The media type is dropped; the picker here always asks for images.
 */
@Suppress("UNUSED_PARAMETER")
class PickVisualMediaRequest(mediaType: PickVisualMedia.VisualMediaType)
