/*
 * Streams a company's tracked locations from Firestore into a producer channel, sending the whole
 * sorted list again on every snapshot. A snapshot listener filtered by companyId feeds the
 * channel. A listener error closes the channel with that error. Documents that fail to convert are
 * logged and dropped instead of failing the whole batch. awaitClose keeps the producer suspended
 * until the collector cancels, then removes the listener registration.
 */
package com.syriria.snaprack.android.data

import android.util.Log
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<List<Location>>.observeLocationsProducer(
    companyId: String,
    repository: SnapRackRepository,
) {
    Log.d("SnapRackRepository", "observeLocations: starting listener for companyId: $companyId")
    // Listens only to the documents that belong to the company.
    val registration = repository.firestore
        .collection("trackedLocations")
        .whereEqualTo("companyId", companyId)
        .addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("SnapRackRepository", "observeLocations: Firestore error for companyId $companyId", error)
                close(error)
                return@addSnapshotListener
            }
            // A null snapshot still emits, as an empty list.
            val docs = snapshot?.documents ?: emptyList()
            Log.d("SnapRackRepository", "observeLocations: snapshot received. Total docs for company: ${docs.size}")

            val locations = docs
                .mapNotNull { document ->
                    try {
                        document.toLocation()
                    } catch (e: Exception) {
                        Log.e("SnapRackRepository", "observeLocations: error parsing document ${document.id}", e)
                        null
                    }
                }
                .sortedWith(SnapRackRepositoryLocationComparator())

            Log.d("SnapRackRepository", "observeLocations: mapped ${locations.size} locations for company $companyId")
            // trySend does not suspend inside the callback, and its result is ignored.
            trySend(locations)
        }
    awaitClose {
        Log.d("SnapRackRepository", "observeLocations: closing listener for companyId: $companyId")
        registration.remove()
    }
}
