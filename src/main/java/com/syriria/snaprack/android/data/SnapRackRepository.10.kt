package com.syriria.snaprack.android.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * Both write paths require a signed-in user and report errors through Result instead of throwing.
 */
class SnapRackRepository {

    private companion object {
        const val PLATFORM_ANDROID = "android"
        const val PRESENCE_SOURCE_EVIDENCE = "evidence_checkin"
    }

    suspend fun createRackSnapshot(
        companyId: String,
        locationId: String,
        locationName: String,
        photos: List<RackSnapshotPhoto>,
        operatorNote: String?,
        aiSummary: String?,
        aiStatus: String?,
        aiConfidence: Double,
        lineageLabel: String?,
        aiSuggestionStatus: String?,
        suggestedMissingItems: List<RackMissingItemSuggestion>,
        suggestedComment: String?,
        reviewDisposition: String?
    ): Result<Unit> = runCatching {
        val uid = auth.currentUser?.uid ?: error("Sign in is required before capturing rack history.")
        // The document ID is generated on the client before the write, so each call creates a new
        // snapshot rather than replacing one.
        val ref = firestore.collection("rackSnapshots").document()
        // The first photo doubles as the primary photo and image URL. An empty list leaves both
        // fields null instead of omitting them.
        val leadPhoto = photos.firstOrNull()
        val payload = mapOf(
            "companyId" to companyId,
            "locationId" to locationId,
            "locationName" to locationName,
            "photos" to photos.map { photo ->
                mapOf(
                    "id" to photo.id,
                    "url" to photo.url,
                    "label" to photo.label
                )
            },
            "primaryPhoto" to leadPhoto?.let { primaryPhoto ->
                mapOf(
                    "id" to primaryPhoto.id,
                    "url" to primaryPhoto.url,
                    "label" to primaryPhoto.label
                )
            },
            "imageUrl" to leadPhoto?.url,
            "operatorNote" to operatorNote,
            "note" to operatorNote,
            "aiSummary" to aiSummary,
            "aiStatus" to aiStatus,
            "aiConfidence" to aiConfidence,
            "aiSuggestionStatus" to aiSuggestionStatus,
            "lineageLabel" to lineageLabel,
            "suggestedMissingItems" to suggestedMissingItems.map { item ->
                mapOf(
                    "itemId" to item.itemId,
                    "label" to item.label,
                    "confidence" to item.confidence,
                    "source" to item.source,
                    "instruction" to item.instruction
                )
            },
            "suggestedComment" to suggestedComment,
            "reviewDisposition" to reviewDisposition,
            "capturedBy" to uid,
            "capturedAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        ref.set(payload).await()
        // Presence is written only after the snapshot document is saved. If the presence update
        // fails, the whole result is a failure even though the snapshot already exists.
        upsertFleetPresenceFromLocation(
            uid = uid,
            companyId = companyId,
            sourceType = PRESENCE_SOURCE_EVIDENCE,
            platform = PLATFORM_ANDROID,
            locationId = locationId,
            locationName = locationName
        ).getOrThrow()
    }

    suspend fun upsertFleetPresence(
        companyId: String,
        latitude: Double?,
        longitude: Double?,
        accuracyM: Double?,
        sourceType: String,
        platform: String,
        locationId: String,
        locationName: String,
        heading: Double?,
        speed: Double?
    ): Result<Unit> = runCatching {
        val uid = auth.currentUser?.uid ?: error("Sign in is required before sharing fleet presence.")
        // Presence is refused unless the user has an active membership in this company, and the
        // stored role comes from that membership.
        val membership = resolveCompanyMembership(uid, companyId)
        // Null coordinates, heading and speed are written as explicit nulls. Under merge they
        // clear earlier values.
        val payload = mapOf(
            "userId" to uid,
            "companyId" to companyId,
            "role" to membership.role,
            "lat" to latitude,
            "lng" to longitude,
            "accuracyM" to accuracyM,
            "sourceType" to sourceType,
            "locationId" to locationId,
            "locationName" to locationName,
            "updatedAt" to FieldValue.serverTimestamp(),
            "platform" to platform,
            "heading" to heading,
            "speed" to speed,
            "schemaVersion" to 1
        )
        // One presence document per company and user, merged on each update.
        firestore.collection("fleetPresence")
            .document("${companyId}_$uid")
            .set(payload, SetOptions.merge())
            .await()
    }

    private suspend fun resolveCompanyMembership(uid: String, companyId: String): CompanyMembership {
        // Only the first matching membership is read, and a non-active status fails the same way
        // as no match. A user with several membership documents for one company may therefore be
        // rejected if the first one returned is not active.
        return firestore.collection("memberships")
            .whereEqualTo("userId", uid)
            .whereEqualTo("companyId", companyId)
            .limit(1)
            .get()
            .await()
            .documents
            .firstOrNull()
            ?.toCompanyMembership()
            ?.takeIf { it.status == "active" }
            ?: error("No active membership exists for company $companyId.")
    }

}
