/*
 * Streams a company's pending invites, newest first, from a Firestore listener into a producer
 * channel. A blank companyId emits one empty list and then waits for cancellation without
 * querying. A listener error closes the channel.
 */
package com.syriria.snaprack.android.data

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<List<CompanyInvite>>.observePendingInvitesProducer(
    companyId: String,
    repository: SnapRackRepository,
) {
    if (companyId.isBlank()) {
        trySend(emptyList())
        awaitClose { }
        return
    }

    val registration = repository.firestore
        .collection("companyInvites")
        .whereEqualTo("companyId", companyId)
        .whereEqualTo("status", "pending")
        .addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }

            val invites = snapshot?.documents
                .orEmpty()
                .mapNotNull { it.toCompanyInvite() }
                .sortedByDescending { it.createdAt?.time ?: 0L }
            trySend(invites)
        }

    awaitClose { registration.remove() }
}
