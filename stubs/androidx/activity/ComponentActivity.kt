// Stand-in for androidx.activity.ComponentActivity (androidx.activity is served only as AARs that
// need the Android build plugin): a plain Activity that is a LifecycleOwner and ViewModelStoreOwner
// and hands activity results to the launchers registered by rememberLauncherForActivityResult.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    // Unsafe: under ui-test the composition, and so addObserver, runs on the test host's UI thread.
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()

    /** Result callbacks by request code, filled by the launchers. */
    internal val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    internal var nextRequestCode = 0x100

    /** What setContent hosts; set by [androidx.activity.compose.setContent]. */
    var composeScene: androidx.compose.ui.ImageComposeScene? = null
        internal set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() { super.onStart(); registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) viewModelStore.clear()
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }

    @Deprecated("Activity results go through the launchers")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks[requestCode]?.invoke(resultCode, data)
    }
}
