// Stand-in for androidx.lifecycle.AndroidViewModel (Android-only; the desktop lifecycle library has ViewModel).
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
