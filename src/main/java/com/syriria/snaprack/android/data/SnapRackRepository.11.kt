package com.syriria.snaprack.android.data

import android.content.Context
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.syriria.snaprack.android.runtime.FirebaseRuntimeResolver
import kotlinx.coroutines.tasks.await

class SnapRackRepository(
    context: Context,
) {
    private val runtimeResolver = FirebaseRuntimeResolver(context)

    private suspend fun upsertFleetPresenceFromLocation(
        uid: String,
        companyId: String,
        sourceType: String,
        platform: String,
        locationId: String? = "",
        locationName: String? = "",
    ): Result<Unit> = runCatching {
        // Look the location up by id first, then by name within the company.
        val resolvedLocation = when {
            // A non-blank id takes precedence, and a missing document resolves to null without
            // falling back to the name lookup.
            !locationId.isNullOrBlank() ->
                getFirestore().collection("trackedLocations")
                    .document(locationId)
                    .get()
                    .await()
                    .takeIf { it.exists() }
                    ?.toLocation()
            !locationName.isNullOrBlank() ->
                getFirestore().collection("trackedLocations")
                    .whereEqualTo("companyId", companyId)
                    .whereEqualTo("name", locationName)
                    .limit(1)
                    .get()
                    .await()
                    .documents
                    .firstOrNull()
                    ?.toLocation()
            else -> null
        }
        val membership = resolveCompanyMembership(uid = uid, companyId = companyId)
        val coordinates = resolvedLocation?.coordinates

        getFirestore().collection("fleetPresence")
            .document("${companyId}_${uid}")
            .set(
                mapOf(
                    "userId" to uid,
                    "companyId" to companyId,
                    "role" to membership.role,
                    "lat" to coordinates?.latitude,
                    "lng" to coordinates?.longitude,
                    "accuracyM" to null,
                    "sourceType" to sourceType,
                    "locationId" to (resolvedLocation?.id ?: locationId),
                    "locationName" to (resolvedLocation?.name ?: locationName),
                    "updatedAt" to FieldValue.serverTimestamp(),
                    "platform" to platform,
                    "heading" to null,
                    "speed" to null,
                    "schemaVersion" to 1,
                ),
                SetOptions.merge(),
            )
            .await()
    }

    suspend fun recordUserAction(
        companyId: String,
        draft: UserActionEventDraft,
    ): Result<Unit> = runCatching {
        // Without a signed-in user the call fails with this exception, which runCatching returns
        // as a failed Result rather than throwing.
        val uid = getAuth().currentUser?.uid
            ?: throw IllegalStateException("Sign in is required before recording timeline events.")
        val actionRef = getFirestore().collection("userActionEvents").document()
        actionRef.set(
            mapOf(
                "companyId" to companyId,
                "userId" to uid,
                "userDisplayName" to draft.userDisplayName,
                "userEmail" to draft.userEmail,
                "actionType" to draft.actionType,
                "locationId" to draft.locationId,
                "locationName" to draft.locationName,
                "surface" to draft.surface,
                "metadata" to draft.metadata,
                "occurredAt" to FieldValue.serverTimestamp(),
            ),
        ).await()
    }

    private fun resolveDefaultWebClientId(context: Context): String = runtimeResolver.currentMetadata().googleWebClientId

    private companion object
}
