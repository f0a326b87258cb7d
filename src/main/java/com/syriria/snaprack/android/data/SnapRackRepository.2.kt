package com.syriria.snaprack.android.data

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class SnapRackRepository {
    private companion object

    fun observeUserActionTimeline(companyId: String, userId: String): Flow<List<UserActionEvent>> = callbackFlow {
        val registration = getFirestore()
            .collection("userActionEvents")
            .whereEqualTo("companyId", companyId)
            .whereEqualTo("userId", userId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Closing with the error ends the flow for collectors, who see it as an
                    // exception. The listener returns so that a failed snapshot never also sends
                    // an empty list.
                    close(error)
                    return@addSnapshotListener
                }

                // trySend drops the list rather than suspending when the channel cannot take it.
                // Documents that toUserActionEvent maps to null are skipped, and a null snapshot
                // sends an empty list rather than nothing.
                trySend(
                    snapshot
                        ?.documents
                        ?.mapNotNull { document -> document.toUserActionEvent() }
                        ?.sortedByDescending { event -> event.createdAt }
                        .orEmpty(),
                )
            }
        // Removing the registration when the collector cancels or the flow closes stops Firestore
        // from calling back into a closed channel.
        awaitClose { registration.remove() }
    }

    /**
     * This stream has the same shape as the user timeline but filters on companyId only, so it
     * covers every user in the company, newest first by createdAt.
     */
    fun observeCompanyActionTimeline(companyId: String): Flow<List<UserActionEvent>> = callbackFlow {
        val registration = getFirestore()
            .collection("userActionEvents")
            .whereEqualTo("companyId", companyId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                trySend(
                    snapshot
                        ?.documents
                        ?.mapNotNull { document -> document.toUserActionEvent() }
                        ?.sortedByDescending { event -> event.createdAt }
                        .orEmpty(),
                )
            }
        awaitClose { registration.remove() }
    }

    fun observeDriverActivity(companyId: String): Flow<List<DriverActivitySummary>> = callbackFlow {
        // This listener has no companyId filter, so every tracked invoice is loaded. Scoping to
        // the company, if any, happens inside buildDriverActivity, not in the query.
        val registration = getFirestore()
            .collection("trackedInvoices")
            .addSnapshotListener { trackedInvoicesSnapshot, trackedInvoicesError ->
                if (trackedInvoicesError != null) {
                    // Only the invoice listener error closes the flow here. A failed membership or
                    // profile fetch also closes it, through the failure listeners below.
                    close(trackedInvoicesError)
                    return@addSnapshotListener
                }

                val invoices = trackedInvoicesSnapshot?.documents?.map { document -> document.toInvoice() }
                    .orEmpty()
                // Memberships and profiles are fetched again on every invoice change.
                getFirestore()
                    .collection("memberships")
                    .whereEqualTo("companyId", companyId)
                    .get()
                    .addOnSuccessListener { membershipSnapshot ->
                        getFirestore()
                            .collection("profiles")
                            .get()
                            .addOnSuccessListener { profileSnapshot ->
                                trySend(
                                    buildDriverActivity(
                                        companyId = companyId,
                                        memberships = membershipSnapshot.documents.mapNotNull { document -> document.toCompanyMembership() }.filter { membership -> membership.status == "active" },
                                        profilesById = profileSnapshot.documents.associate { document -> document.id to document.toUserProfile(document.id) },
                                        invoices = invoices,
                                    ),
                                )
                            }
                            .addOnFailureListener { error -> close(error) }
                    }
                    .addOnFailureListener { error -> close(error) }
            }
        awaitClose { registration.remove() }
    }

    fun observeFleetPresence(companyId: String): Flow<List<FleetPresenceRecord>> = callbackFlow {
        val registration = getFirestore()
            .collection("fleetPresence")
            .whereEqualTo("companyId", companyId)
            .addSnapshotListener { presenceSnapshot, presenceError ->
                if (presenceError != null) {
                    close(presenceError)
                    return@addSnapshotListener
                }
                // Records are ordered newest first by updatedAt. Documents that
                // toFleetPresenceRecord maps to null are left out.
                trySend(
                    presenceSnapshot?.documents
                        ?.mapNotNull { document -> document.toFleetPresenceRecord() }
                        ?.sortedByDescending { record -> record.updatedAt }
                        .orEmpty(),
                )
            }
        awaitClose { registration.remove() }
    }

    fun observeItems(companyId: String): Flow<List<Item>> = callbackFlow {
        val registration = getFirestore().collection("items")
            .whereEqualTo("companyId", companyId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                // Every document is mapped with no null filter, so each result of toItem becomes
                // one entry.
                trySend(
                    snapshot?.documents?.map { document ->
                        document.toItem()
                    }.orEmpty(),
                )
            }
        awaitClose { registration.remove() }
    }

    fun observeLocations(companyId: String): Flow<List<Location>> = callbackFlow {
        val registration = getFirestore().collection("locations")
            .whereEqualTo("companyId", companyId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                trySend(
                    snapshot?.documents?.map { document ->
                        document.toLocation()
                    }.orEmpty(),
                )
            }
        awaitClose { registration.remove() }
    }

    fun observeInvoices(companyId: String): Flow<List<Invoice>> = callbackFlow {
        val registration = getFirestore().collection("trackedInvoices")
            .whereEqualTo("companyId", companyId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                trySend(
                    snapshot?.documents?.map { document ->
                        document.toInvoice()
                    }.orEmpty(),
                )
            }
        awaitClose { registration.remove() }
    }

    /**
     * Any exception, including a failed sign-in or a failure in ensureOperationalContext, is
     * caught and returned as a failed Result instead of being thrown.
     */
    suspend fun signIn(email: String, password: String): Result<Unit> = runCatching {
        // The email is trimmed before it is sent, but the password is passed exactly as given.
        val result = getAuth().signInWithEmailAndPassword(email.trim(), password).await()
        val user = result.user ?: throw IllegalArgumentException("Firebase user could not be resolved after sign-in.")
        // If the account has no email, the trimmed input email is used. The call completes only
        // after the operational context has been set up, so sign-in succeeds only when both steps
        // do.
        ensureOperationalContext(
            uid = user.uid,
            email = user.email ?: email.trim(),
            displayName = user.displayName,
        )
    }

}
