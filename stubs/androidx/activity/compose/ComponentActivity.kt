// Stand-in for androidx.activity.compose.setContent: hosts the composition in Compose desktop's
// offscreen ImageComposeScene (or, when a test installs ComposeHost.override, in ui-test's
// ComposeUiTest) and provides LocalContext and LocalLifecycleOwner = the activity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner

object ComposeHost {
    var override: ((@Composable () -> Unit) -> Unit)? = null
    var width = 480
    var height = 900
    var density = 1.5f
}

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    val hosted: @Composable () -> Unit = {
        CompositionLocalProvider(LocalContext provides activity, LocalLifecycleOwner provides activity) { content() }
    }
    val host = ComposeHost.override
    if (host != null) {
        host(hosted)
    } else {
        composeScene = ImageComposeScene(
            width = ComposeHost.width,
            height = ComposeHost.height,
            density = Density(ComposeHost.density),
            content = hosted
        )
    }
}
