/*
 * Streams a company's tracked items into a producer channel using a Firestore snapshot listener on
 * trackedItems, queried by companyId. Each snapshot becomes a complete replacement list: documents
 * are rechecked for a matching companyId, mapped with toItem, skipped if mapping throws, and
 * ordered by lowercased name. Listener errors close the channel with that error. The registration
 * is removed only when the producer closes.
 */
package com.syriria.snaprack.android.data

import android.util.Log

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<List<Item>>.observeItemsInto(companyId: String, repository: SnapRackRepository) {
    Log.d("SnapRackRepository", "observeItems: starting listener for companyId: $companyId")
    val registration = repository.firestore.collection("trackedItems")
        .whereEqualTo("companyId", companyId)
        .addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("SnapRackRepository", "observeItems: Firestore error for companyId $companyId", error)
                close(error)
                return@addSnapshotListener
            }
            val docs = snapshot?.documents ?: emptyList()
            Log.d("SnapRackRepository", "observeItems: snapshot received. Total docs for company: ${docs.size}")
            
            val items = docs
                .filter { doc ->
                    val dbCompanyId = doc.getString("companyId")
                    dbCompanyId == companyId
                }
                .mapNotNull { doc ->
                    try {
                        doc.toItem()
                    } catch (e: Exception) {
                        Log.e("SnapRackRepository", "observeItems: error parsing document ${doc.id}", e)
                        null
                    }
                }
                .sortedBy { it.name.lowercase() }
            
            Log.d("SnapRackRepository", "observeItems: mapped ${items.size} items for company $companyId")
            trySend(items)
        }
    // Removing the registration here stops snapshot callbacks once the collector cancels or the
    // channel closes.
    awaitClose {
        Log.d("SnapRackRepository", "observeItems: closing listener for companyId: $companyId")
        registration.remove()
    }
}
