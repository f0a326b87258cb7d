/*
 * Bundles a runtime environment, its build channel, its default and allowed environments, and a
 * set of identifier and origin strings into one immutable value with generated equality and copy.
 */
package com.syriria.snaprack.android.runtime

/**
 * Only googleWebClientId and availabilityReason may be null, and nothing here ties
 * availabilityReason to the available flag.
 */
data class RuntimeEnvironmentMetadata(
    val environment: RuntimeEnvironment,
    val buildChannel: BuildChannel,
    val defaultRuntimeEnvironment: RuntimeEnvironment,
    val allowedRuntimeEnvironments: List<RuntimeEnvironment>,
    val visibleAppName: String,
    val installIdentifier: String,
    val projectId: String,
    val androidAppId: String,
    val firestoreDatabaseId: String,
    val storagePrefix: String,
    val storageBucket: String,
    val canonicalWebOrigin: String,
    val appHostingOrigin: String,
    val appHostingBackendId: String,
    val googleWebClientId: String?,
    val available: Boolean,
    val availabilityReason: String?
)
