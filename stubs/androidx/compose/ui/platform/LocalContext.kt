// Stand-in for Compose Android's LocalContext (Compose desktop has none); setContent provides it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext not provided") }
