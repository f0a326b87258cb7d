// Stand-in for androidx.credentials.CredentialManager and ClearCredentialStateRequest: no
// credential provider runs here, so clearing credential state has nothing to clear.
package androidx.credentials

import android.content.Context

class CredentialManager private constructor() {
    /**
     * Empty here; AndroidX asks credential providers to clear their state.
     */
    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
    }

    companion object {
        fun create(context: Context): CredentialManager = CredentialManager()
    }
}

class ClearCredentialStateRequest
