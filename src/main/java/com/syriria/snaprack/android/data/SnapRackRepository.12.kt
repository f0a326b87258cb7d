package com.syriria.snaprack.android.data

import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await
import java.util.Locale

class SnapRackRepository {

    // Ensures the signed-in user's operational context: profile lookup, company and
    // membership records, pending invite acceptance, and active company selection.
    private suspend fun ensureOperationalContext(
        uid: String,
        email: String?,
        displayName: String?
    ) {
        val profileSnapshot = firestore.collection("profiles").document(uid).get().await()
        val normalizedEmail = email.orEmpty().trim().lowercase(Locale.ROOT)
        val defaultCompanyId = "company-$uid"
        val defaultCompanyName = buildDefaultCompanyName(
            displayName = displayName,
            email = normalizedEmail,
            firstName = profileSnapshot.getString("firstName"),
            lastName = profileSnapshot.getString("lastName"),
            username = profileSnapshot.getString("username")
        )
        val defaultCompanyCode = buildCompanyCode(defaultCompanyName, uid)
        val defaultMembershipId = "${defaultCompanyId}_$uid"
        val sharedQaCompany = fetchSharedQaCompanyIfAvailable()

        firestore.collection("companies").document(defaultCompanyId).set(
            mapOf(
                "name" to defaultCompanyName,
                "code" to defaultCompanyCode,
                "description" to "Active route company for SnapRack DSD work.",
                "createdBy" to uid,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            com.google.firebase.firestore.SetOptions.merge()
        ).await()

        firestore.collection("memberships").document(defaultMembershipId).set(
            mapOf(
                "companyId" to defaultCompanyId,
                "companyName" to defaultCompanyName,
                "userId" to uid,
                "userEmail" to normalizedEmail,
                "role" to "owner",
                "status" to "active",
                "invitedBy" to uid,
                "invitedByEmail" to normalizedEmail,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            com.google.firebase.firestore.SetOptions.merge()
        ).await()

        val pendingInvitesSnapshot = if (normalizedEmail.isBlank()) {
            null
        } else {
            firestore.collection("companyInvites")
                .whereEqualTo("invitedEmail", normalizedEmail)
                .whereEqualTo("status", "pending")
                .get()
                .await()
        }

        var activeCompanyId = profileSnapshot.getString("activeCompanyId") ?: defaultCompanyId
        var activeCompanyName = profileSnapshot.getString("activeCompanyName") ?: defaultCompanyName

        pendingInvitesSnapshot?.documents.orEmpty().forEach { inviteDocument ->
            val companyId = inviteDocument.getString("companyId") ?: return@forEach

            val companyName = inviteDocument.getString("companyName") ?: "SnapRack Ops"
            firestore.collection("memberships").document("${companyId}_$uid").set(
                mapOf(
                    "companyId" to companyId,
                    "companyName" to companyName,
                    "userId" to uid,
                    "userEmail" to normalizedEmail,
                    "role" to (inviteDocument.getString("role") ?: "driver"),
                    "status" to "active",
                    "invitedBy" to inviteDocument.getString("invitedBy").orEmpty(),
                    "invitedByEmail" to inviteDocument.getString("invitedByEmail").orEmpty(),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                com.google.firebase.firestore.SetOptions.merge()
            ).await()

            inviteDocument.reference.set(
                mapOf(
                    "status" to "accepted",
                    "acceptedAt" to FieldValue.serverTimestamp(),
                    "acceptedBy" to uid
                ),
                com.google.firebase.firestore.SetOptions.merge()
            ).await()

            if (profileSnapshot.getString("activeCompanyId").isNullOrBlank()) {
                activeCompanyId = companyId
                activeCompanyName = companyName
            }
        }

        if (sharedQaCompany != null) {
            firestore.collection("memberships").document("${sharedQaCompany.id}_$uid").set(
                mapOf(
                    "companyId" to sharedQaCompany.id,
                    "companyName" to sharedQaCompany.name,
                    "userId" to uid,
                    "userEmail" to normalizedEmail,
                    "role" to "manager",
                    "status" to "active",
                    "invitedBy" to "qa-manager",
                    "invitedByEmail" to "qa-manager@demo.example",
                    "rootOrgId" to sharedQaCompany.id,
                    "orgId" to sharedQaCompany.id,
                    "orgPath" to listOf(sharedQaCompany.id),
                    "schemaVersion" to 1,
                    "isDeleted" to false,
                    "deletedAt" to null,
                    "deletedBy" to null,
                    "createdBy" to "qa-manager",
                    "updatedBy" to uid,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                com.google.firebase.firestore.SetOptions.merge()
            ).await()

            val shouldUseSharedQaCompany = shouldPreferSharedQaCompany(
                activeCompanyId = profileSnapshot.getString("activeCompanyId"),
                defaultCompanyId = defaultCompanyId
            )
            if (shouldUseSharedQaCompany) {
                activeCompanyId = sharedQaCompany.id
                activeCompanyName = sharedQaCompany.name
            }
        }

        firestore.collection("users").document(uid).set(
            mapOf(
                "activeCompanyId" to activeCompanyId,
                "activeCompanyName" to activeCompanyName,
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            com.google.firebase.firestore.SetOptions.merge()
        ).await()

        firestore.collection("profiles").document(uid).set(
            mapOf(
                "activeCompanyId" to activeCompanyId,
                "activeCompanyName" to activeCompanyName,
                "email" to normalizedEmail,
                "updatedTimestamp" to FieldValue.serverTimestamp()
            ),
            com.google.firebase.firestore.SetOptions.merge()
        ).await()

        ensureDefaultRolloutFlags(activeCompanyId)
    }

}
