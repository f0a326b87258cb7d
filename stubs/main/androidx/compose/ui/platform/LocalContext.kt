// Stand-in for Compose for Android's LocalContext (Compose desktop has none): the Context of the hosting
// activity, provided by ComponentActivity.setContent.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
