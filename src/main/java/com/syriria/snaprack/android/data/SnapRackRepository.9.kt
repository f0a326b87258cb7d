package com.syriria.snaprack.android.data

import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

class SnapRackRepository {
    private companion object

    suspend fun createCompanyInvite(
        companyId: String,
        invitedEmail: String,
        role: String,
    ): Result<Unit> {
        return runCatching {
            val user = getAuth().currentUser ?: error("Sign in is required before inviting teammates.")
            val company = getFirestore().collection("companies").document(companyId).get().await()
            val companyName = company.getString("name") ?: error("Active company could not be resolved.")
            val normalizedEmail = invitedEmail.trim().lowercase()
            val inviteDocumentId = "${companyId}_${normalizedEmail.replace(Regex("[^a-z0-9]+"), "-")}"
            val inviteRef = getFirestore().collection("companyInvites").document(inviteDocumentId)
            inviteRef.set(
                mapOf(
                    "companyId" to companyId,
                    "companyName" to companyName,
                    "invitedEmail" to normalizedEmail,
                    "role" to role,
                    "status" to "pending",
                    "invitedBy" to user.uid,
                    "invitedByEmail" to (user.email ?: ""),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                com.google.firebase.firestore.SetOptions.merge(),
            ).await()

            val existingProfile = getFirestore().collection("profiles")
                .whereEqualTo("email", normalizedEmail)
                .limit(1)
                .get()
                .await()
                .documents
                .firstOrNull()

            // An invitee who already has a profile gets an active membership and the invite is accepted at once.
            if (existingProfile != null) {
                val membershipId = "${companyId}_${existingProfile.id}"
                getFirestore().collection("memberships").document(membershipId).set(
                    mapOf(
                        "companyId" to companyId,
                        "companyName" to companyName,
                        "userId" to existingProfile.id,
                        "userEmail" to normalizedEmail,
                        "role" to role,
                        "status" to "active",
                        "invitedBy" to user.uid,
                        "invitedByEmail" to (user.email ?: ""),
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                    com.google.firebase.firestore.SetOptions.merge(),
                ).await()
                inviteRef.set(
                    mapOf(
                        "status" to "accepted",
                        "acceptedAt" to FieldValue.serverTimestamp(),
                        "acceptedBy" to existingProfile.id,
                    ),
                    com.google.firebase.firestore.SetOptions.merge(),
                ).await()
            }
        }
    }

    suspend fun updateRolloutFlag(
        companyId: String,
        key: String,
        status: String,
    ): Result<Unit> {
        return runCatching {
            val uid = getAuth().currentUser?.uid ?: error("Sign in is required before updating rollout flags.")
            ensureDefaultRolloutFlags(companyId)
            val flagRef = getFirestore().collection("rolloutFlags").document("${companyId}__$key")
            val previous = flagRef.get().await()
            val previousStatus = previous.getString("status") ?: "off"

            flagRef.set(
                mapOf(
                    "companyId" to companyId,
                    "key" to key,
                    "status" to status,
                    "targetCompanyIds" to listOf(companyId),
                    "lineageLabel" to "updated-by-$uid",
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                com.google.firebase.firestore.SetOptions.merge(),
            ).await()

            getFirestore().collection("rolloutEvents").document().set(
                mapOf(
                    "companyId" to companyId,
                    "key" to key,
                    "fromStatus" to previousStatus,
                    "toStatus" to status,
                    "updatedBy" to uid,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
        }
    }

}
