// Stand-in for androidx.activity.compose (setContent, rememberLauncherForActivityResult,
// ManagedActivityResultLauncher). setContent keeps the content on the activity, wrapped so that LocalContext is the
// activity and the activity is the lifecycle and ViewModel store owner; the device stand-in shows it. A launcher
// starts its contract's Intent for a result (or asks the activity for permissions); the activity hands the answer back.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity,
            content = content,
        )
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val currentContract: State<ActivityResultContract<I, O>>,
    private val onResult: (O) -> Unit,
) {
    internal val requestCode = activity.registerForResult { code, data -> onResult(currentContract.value.parseResult(code, data)) }

    fun launch(input: I) {
        val contract = currentContract.value
        contract.getSynchronousResult(activity, input)?.let { return onResult(it) }
        val intent = contract.createIntent(activity, input)
        if (intent.action == RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
            activity.requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS)!!, requestCode)
        } else {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    // The activity is read from LocalContext and must be a ComponentActivity, or this cast throws;
    // AndroidX looks up LocalActivityResultRegistryOwner instead.
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember { ManagedActivityResultLauncher(activity, currentContract) { currentOnResult.value(it) } }
    DisposableEffect(launcher) { onDispose { activity.unregisterForResult(launcher.requestCode) } }
    return launcher
}
