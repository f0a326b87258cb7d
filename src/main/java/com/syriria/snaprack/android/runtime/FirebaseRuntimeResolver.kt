/*
 * Combines build-time configuration, the stored environment choice and generated string resources
 * into a RuntimeEnvironmentMetadata, and hands out Firebase clients for the current environment.
 * The environment choice comes from RuntimeEnvironmentStore.read(). The build channel, default
 * environment and allowed environments come from the top-level resolve functions, which read
 * BuildConfig on every call. metadataFor merges these with per-environment database IDs, storage
 * prefixes and URLs, and firestore() then reads that metadata to pick a database. Nothing is
 * cached, so each call reads the store and the resources again.
 */
package com.syriria.snaprack.android.runtime

import android.content.Context
import com.syriria.snaprack.android.BuildConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseRuntimeResolver(
    private val context: Context,
    private val environmentStore: RuntimeEnvironmentStore
) {
    fun buildChannel(): BuildChannel = resolveBuildChannel()

    fun defaultRuntimeEnvironment(): RuntimeEnvironment = resolveDefaultRuntimeEnvironment()

    fun allowedRuntimeEnvironments(): List<RuntimeEnvironment> = resolveAllowedRuntimeEnvironments()

    /**
     * True only when more than one distinct environment is allowed; with a single entry the
     * environment is fixed by the build.
     */
    fun canSelectRuntimeEnvironment(): Boolean = allowedRuntimeEnvironments().size > 1

    /**
     * Returns whatever the store holds without passing it through normalizeRuntimeEnvironment, so
     * the value may be an environment this build does not allow.
     */
    fun currentEnvironment(): RuntimeEnvironment = environmentStore.read()

    fun currentMetadata(): RuntimeEnvironmentMetadata = metadataFor(currentEnvironment())

    /**
     * Works for any environment, not just the current one, so callers can describe disallowed
     * environments too; the isAllowed flag and the reason string report that. Bucket, web client
     * ID and app ID come from resources and do not vary with the environment.
     */
    fun metadataFor(environment: RuntimeEnvironment): RuntimeEnvironmentMetadata {
        val buildChannel = resolveBuildChannel()
        val defaultEnvironment = resolveDefaultRuntimeEnvironment()
        val allowedEnvironments = resolveAllowedRuntimeEnvironments()
        val storageBucket = resolveProductionStorageBucket()
        val webClientId = resolveProductionWebClientId()
        val androidAppId = resolveAndroidAppId()
        return RuntimeEnvironmentMetadata(
            environment,
            buildChannel,
            defaultEnvironment,
            allowedEnvironments,
            BuildConfig.SNAPRACK_VISIBLE_APP_NAME,
            BuildConfig.SNAPRACK_INSTALL_IDENTIFIER,
            "example-project",
            androidAppId,
            when (environment) {
                RuntimeEnvironment.Production -> BuildConfig.SNAPRACK_PRODUCTION_FIRESTORE_DATABASE
                RuntimeEnvironment.Dev -> BuildConfig.SNAPRACK_DEV_FIRESTORE_DATABASE
                RuntimeEnvironment.Staging -> BuildConfig.SNAPRACK_STAGING_FIRESTORE_DATABASE
            },
            when (environment) {
                RuntimeEnvironment.Production -> BuildConfig.SNAPRACK_PRODUCTION_STORAGE_PREFIX
                RuntimeEnvironment.Dev -> BuildConfig.SNAPRACK_DEV_STORAGE_PREFIX
                RuntimeEnvironment.Staging -> BuildConfig.SNAPRACK_STAGING_STORAGE_PREFIX
            },
            storageBucket,
            System.getProperty("snaprack.webOrigin") ?: when (environment) {
                RuntimeEnvironment.Production -> "https://app.example"
                RuntimeEnvironment.Dev -> "https://app-dev.example"
                RuntimeEnvironment.Staging -> "https://app-staging.example"
            },
            when (environment) {
                RuntimeEnvironment.Production -> "https://backend.example"
                RuntimeEnvironment.Dev -> "https://backend-dev.example"
                RuntimeEnvironment.Staging -> "https://backend-staging.example"
            },
            when (environment) {
                RuntimeEnvironment.Production -> "example-web"
                RuntimeEnvironment.Dev -> "example-web-dev"
                RuntimeEnvironment.Staging -> "example-web-staging"
            },
            webClientId,
            environment in allowedEnvironments,
            runtimeAvailabilityReason(
                buildChannel,
                environment,
                allowedEnvironments
            )
        )
    }

    fun firestore(): FirebaseFirestore {
        val metadata = currentMetadata()
        val app = defaultApp()
        // The "(default)" ID goes through the single-argument getInstance; any other ID opens that
        // named database within the same default app.
        return if (metadata.firestoreDatabaseId == DEFAULT_FIRESTORE_DATABASE_ID) {
            FirebaseFirestore.getInstance(app)
        } else {
            FirebaseFirestore.getInstance(app, metadata.firestoreDatabaseId)
        }
    }

    fun auth(): FirebaseAuth = FirebaseAuth.getInstance(defaultApp())

    fun signOut() {
        auth().signOut()
    }

    /**
     * FirebaseApp must already be initialized; otherwise getInstance throws IllegalStateException,
     * and so do firestore(), auth() and signOut().
     */
    private fun defaultApp(): FirebaseApp = FirebaseApp.getInstance()

    private fun resolveProductionStorageBucket(): String {
        // getIdentifier returns 0 when the resource does not exist, and a blank value is treated
        // the same way, so both fall back to the fixed bucket name.
        val resourceId = context.resources.getIdentifier(
            "google_storage_bucket",
            "string",
            context.packageName
        )
        if (resourceId == 0) return "example-project.appspot.example"
        return context.getString(resourceId).takeIf { it.isNotBlank() } ?: "example-project.appspot.example"
    }

    /**
     * Unlike the bucket and the app ID, a missing or blank client ID gives null instead of a
     * fallback string.
     */
    private fun resolveProductionWebClientId(): String? {
        val resourceId = context.resources.getIdentifier(
            "default_web_client_id",
            "string",
            context.packageName
        )
        if (resourceId == 0) return null
        return context.getString(resourceId).takeIf { it.isNotBlank() }
    }

    private fun resolveAndroidAppId(): String {
        val resourceId = context.resources.getIdentifier(
            "google_app_id",
            "string",
            context.packageName
        )
        if (resourceId == 0) return "unavailable"
        return context.getString(resourceId).takeIf { it.isNotBlank() } ?: "unavailable"
    }

}
