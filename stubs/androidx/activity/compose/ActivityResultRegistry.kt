// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: the launcher starts the
// contract's intent for a result and the activity hands the result back to the callback. As in androidx,
// a launcher keeps one request code while its place in the composition lives, and uses the latest
// contract and callback.
package androidx.activity.compose

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: Activity,
    private val contract: State<ActivityResultContract<I, O>>,
    internal val requestCode: Int
) {
    fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.value.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember {
        ManagedActivityResultLauncher(activity, currentContract, activity.nextRequestCode++)
    }
    DisposableEffect(launcher) {
        activity.resultCallbacks[launcher.requestCode] = { code, data ->
            currentOnResult.value(currentContract.value.parseResult(code, data))
        }
        onDispose { activity.resultCallbacks.remove(launcher.requestCode) }
    }
    return launcher
}
