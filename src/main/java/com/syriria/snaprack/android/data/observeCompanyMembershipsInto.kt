/*
 * Streams one company's memberships into a producer channel by wrapping a Firestore snapshot
 * listener on the memberships collection, queried by companyId. Each snapshot is mapped to
 * CompanyMembership values, with documents that throw during mapping skipped. The rest are sorted
 * by lowercased email and sent as a whole replacement list. A listener error closes the channel
 * with that error, and closing the producer removes the listener registration.
 */
package com.syriria.snaprack.android.data

import android.util.Log

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<List<CompanyMembership>>.observeCompanyMembershipsInto(
    companyId: String,
    repository: SnapRackRepository,
) {
    // A blank id sends one empty list and then suspends until the channel closes, so collectors
    // still get a value and no listener is registered.
    if (companyId.isBlank()) {
        Log.d("SnapRackRepository", "observeCompanyMemberships: blank companyId")
        trySend(emptyList())
        awaitClose {}
        return
    }
    Log.d("SnapRackRepository", "observeCompanyMemberships: starting listener for companyId: $companyId")
    val reference = repository.firestore.collection("memberships")
    val registration = reference
        .whereEqualTo("companyId", companyId)
        .addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("SnapRackRepository", "observeCompanyMemberships: listener error: ", error)
                close(error)
                return@addSnapshotListener
            }
            Log.d("SnapRackRepository", "observeCompanyMemberships: received snapshot with ${snapshot?.size()} docs")
            val memberships = snapshot?.documents.orEmpty()
                .mapNotNull { document ->
                    try {
                        document.toCompanyMembership()
                    } catch (e: Exception) {
                        Log.e("SnapRackRepository", "observeCompanyMemberships: error mapping doc ${document.id}", e)
                        null
                    }
                }
                .sortedBy { it.userEmail.lowercase() }
            Log.d("SnapRackRepository", "observeCompanyMemberships: mapped ${memberships.size} memberships for company $companyId")
            // trySend never suspends, which suits the non-suspending listener callback.
            trySend(memberships)
        }
    awaitClose { 
        Log.d("SnapRackRepository", "observeCompanyMemberships: closing listener for companyId: $companyId")
        registration.remove()
    }
}
