/*
 * Derives the build channel and the default and allowed environments from BuildConfig strings, and
 * decides whether a given environment is permitted.
 */
package com.syriria.snaprack.android.runtime

import com.syriria.snaprack.android.BuildConfig

internal fun resolveBuildChannel(): BuildChannel {
    return BuildChannel.fromWireValue(BuildConfig.SNAPRACK_BUILD_CHANNEL)
}

internal fun resolveDefaultRuntimeEnvironment(): RuntimeEnvironment {
    return RuntimeEnvironment.fromWireValue(BuildConfig.SNAPRACK_RUNTIME_ENVIRONMENT_DEFAULT)
}

internal fun resolveAllowedRuntimeEnvironments(): List<RuntimeEnvironment> {
    return BuildConfig.SNAPRACK_ALLOWED_RUNTIME_ENVIRONMENTS
        .split(",")
        .mapNotNull { value ->
            value.trim()
                .takeIf { it.isNotBlank() }
                ?.let(RuntimeEnvironment::fromWireValue)
        }
        .distinct()
        .ifEmpty { listOf(resolveDefaultRuntimeEnvironment()) }
}

/**
 * Keeps an allowed environment as it is; otherwise it uses the default if that is allowed, and
 * failing that, the first allowed entry.
 */
internal fun normalizeRuntimeEnvironment(
    environment: RuntimeEnvironment,
    allowedRuntimeEnvironments: List<RuntimeEnvironment>,
    defaultRuntimeEnvironment: RuntimeEnvironment
): RuntimeEnvironment {
    if (environment in allowedRuntimeEnvironments) {
        return environment
    }

    return if (defaultRuntimeEnvironment in allowedRuntimeEnvironments) {
        defaultRuntimeEnvironment
    } else {
        // Throws NoSuchElementException on an empty list; lists returned by
        // resolveAllowedRuntimeEnvironments are never empty.
        allowedRuntimeEnvironments.first()
    }
}

internal fun runtimeAvailabilityReason(
    buildChannel: BuildChannel,
    environment: RuntimeEnvironment,
    allowedRuntimeEnvironments: List<RuntimeEnvironment>
): String? {
    if (environment in allowedRuntimeEnvironments) {
        return null
    }

    // For example, the Production channel with [Dev, Staging] yields "Production builds can only
    // use development and staging."
    val allowedLabels = allowedRuntimeEnvironments.joinToString(" and ") { it.label.lowercase() }
    return "${buildChannel.label} builds can only use $allowedLabels."
}

internal const val DEFAULT_FIRESTORE_DATABASE_ID = "(default)"
