/*
 * Persists the selected runtime environment in private shared preferences, and passes it through
 * normalizeRuntimeEnvironment against the allowed list and default on both read and write.
 */
package com.syriria.snaprack.android.runtime

import android.content.Context

class RuntimeEnvironmentStore(
    context: Context
) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun read(): RuntimeEnvironment {
        val allowedEnvironments = resolveAllowedRuntimeEnvironments()
        val defaultEnvironment = resolveDefaultRuntimeEnvironment()
        // When the key is missing, the value falls back to "production" but is still normalized,
        // so a missing or stale stored value gets the same check.
        return normalizeRuntimeEnvironment(
            RuntimeEnvironment.fromWireValue(
                preferences.getString(KEY_SELECTED_ENVIRONMENT, "production")
            ),
            allowedEnvironments,
            defaultEnvironment
        )
    }

    fun write(environment: RuntimeEnvironment) {
        val allowedEnvironments = resolveAllowedRuntimeEnvironments()
        val defaultEnvironment = resolveDefaultRuntimeEnvironment()
        // apply() writes to disk in the background, yet a read() right afterwards already sees the
        // new value.
        preferences.edit()
            .putString(
                KEY_SELECTED_ENVIRONMENT,
                normalizeRuntimeEnvironment(environment, allowedEnvironments, defaultEnvironment).wireValue
            )
            .apply()
    }

    companion object {
        /**
         * Renaming either constant loses earlier saved selections.
         */
        private const val PREFERENCES_NAME = "snaprack_runtime_environment"
        private const val KEY_SELECTED_ENVIRONMENT = "selected_environment"
    }
}
