/*
 * Streams a company's invoices into a producer channel from a Firestore snapshot listener on
 * trackedInvoices, queried by companyId. Each snapshot is rechecked against companyId and mapped
 * with toInvoice, with documents that throw dropped. The invoices are sorted newest first by
 * createdAt and sent as one list. A listener error closes the channel with that error, and
 * awaitClose keeps the producer suspended until cancellation, then removes the registration.
 */
package com.syriria.snaprack.android.data

import android.util.Log

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<List<Invoice>>.observeInvoicesInto(companyId: String, repository: SnapRackRepository) {
    Log.d("SnapRackRepository", "observeInvoices: starting listener for companyId: $companyId")
    val registration = repository.firestore.collection("trackedInvoices")
        .whereEqualTo("companyId", companyId)
        .addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("SnapRackRepository", "observeInvoices: Firestore error for companyId $companyId", error)
                close(error)
                return@addSnapshotListener
            }
            val docs = snapshot?.documents ?: emptyList()
            Log.d("SnapRackRepository", "observeInvoices: snapshot received. Total docs for company: ${docs.size}")
            
            // Documents whose stored companyId is missing or different are dropped again on the
            // client, even though the query already filters on that field.
            val invoices = docs
                .filter { doc ->
                    val dbCompanyId = doc.getString("companyId")
                    dbCompanyId == companyId
                }
                .mapNotNull { doc ->
                    try {
                        doc.toInvoice()
                    } catch (e: Exception) {
                        Log.e("SnapRackRepository", "observeInvoices: error parsing document ${doc.id}", e)
                        null
                    }
                }
                .sortedByDescending { it.createdAt.time }
            
            Log.d("SnapRackRepository", "observeInvoices: mapped ${invoices.size} invoices for company $companyId")
            trySend(invoices)
        }
    // Without removing the registration, the listener would keep firing after collection stops.
    awaitClose {
        Log.d("SnapRackRepository", "observeInvoices: closing listener for companyId: $companyId")
        registration.remove()
    }
}
