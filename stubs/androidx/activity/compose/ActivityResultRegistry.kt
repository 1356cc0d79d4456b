// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: the launcher starts the
// contract's intent for a result and the activity hands the result back to the callback.
package androidx.activity.compose

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: Activity,
    private val contract: ActivityResultContract<I, O>,
    internal val requestCode: Int
) {
    fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(contract) {
        ManagedActivityResultLauncher(activity, contract, activity.nextRequestCode++)
    }
    DisposableEffect(launcher) {
        activity.resultCallbacks[launcher.requestCode] = { code, data ->
            currentOnResult.value(contract.parseResult(code, data))
        }
        onDispose { activity.resultCallbacks.remove(launcher.requestCode) }
    }
    return launcher
}
