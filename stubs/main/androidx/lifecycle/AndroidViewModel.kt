// Stand-in for androidx.lifecycle.AndroidViewModel (Android-only; the desktop lifecycle library has ViewModel).
package androidx.lifecycle

import android.app.Application

/**
 * The application is dropped, so there is no getApplication() as AndroidX has.
 */
@Suppress("UNUSED_PARAMETER")
open class AndroidViewModel(application: Application) : ViewModel()
