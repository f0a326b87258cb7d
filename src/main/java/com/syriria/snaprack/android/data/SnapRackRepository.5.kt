package com.syriria.snaprack.android.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class SnapRackRepository {
    private companion object

    suspend fun deleteItem(id: String): Result<Unit> = runCatching {
        // Detach the item from every location that references it before deleting the item itself.
        val locations =
            firestore.collection("trackedLocations").whereArrayContains("itemIds", id).get().await()
        for (snapshot in locations.documents) {
            // Rebuilds the list without entries whose itemId matches. A missing or non-list field
            // becomes an empty list, and entries that are not maps are dropped along with the
            // match.
            val remainingExpectations =
                (snapshot.get("itemExpectations") as? List<*>)
                    ?.mapNotNull { it as? Map<*, *> }
                    ?.filter { (it["itemId"] as? String) != id }
                    ?: emptyList()
            // Each location is updated and awaited in turn, not in a batch, so a failure partway
            // leaves earlier locations already detached while the item itself still exists.
            snapshot.reference.update(
                mapOf(
                    "itemIds" to FieldValue.arrayRemove(id),
                    "itemExpectations" to remainingExpectations,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
        }
        // Runs only after every location update succeeded; any earlier exception is caught by
        // runCatching and returned as a failure, so the item is kept.
        firestore.collection("trackedItems").document(id).delete().await()
    }

    suspend fun createLocation(location: LocationDraft): Result<Unit> = runCatching {
        // If enrichment fails, the draft is stored as given rather than failing the whole create;
        // only an exception thrown by enrichLocation itself escapes.
        val mappedLocation = enrichLocation(location).getOrDefault(location)
        val company = currentCompanyScope()
        // document() with no id generates a new random id, so each call creates a separate
        // location even for identical drafts.
        val docRef = firestore.collection("trackedLocations").document()
        docRef.set(
            mapOf(
                "name" to mappedLocation.name,
                "address" to
                    mapOf(
                        "line1" to mappedLocation.address.line1,
                        "city" to mappedLocation.address.city,
                        "state" to mappedLocation.address.state,
                        "postalCode" to mappedLocation.address.postalCode,
                        "country" to mappedLocation.address.country
                    ),
                "itemIds" to mappedLocation.itemIds,
                "itemExpectations" to
                    mappedLocation.itemExpectations.map { expectation ->
                        mapOf(
                            "itemId" to expectation.itemId,
                            "label" to expectation.label,
                            "required" to expectation.required,
                            "enabled" to expectation.enabled,
                            "instruction" to expectation.instruction
                        )
                    },
                "rackIds" to mappedLocation.rackIds,
                "coordinates" to
                    mappedLocation.coordinates?.let {
                        // A null coordinates value is written as a stored null field rather than
                        // omitting the key; mapInfo behaves the same.
                        mapOf("latitude" to it.latitude, "longitude" to it.longitude)
                    },
                "notes" to mappedLocation.notes,
                "companyId" to company.id,
                "companyName" to company.name,
                "mapInfo" to
                    mappedLocation.mapInfo?.let { info ->
                        mapOf(
                            "name" to info.name,
                            "phoneNumber" to info.phoneNumber,
                            "url" to info.url,
                            "placemark" to info.placemark
                        )
                    },
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }

    suspend fun updateLocation(
        id: String,
        location: LocationDraft
    ): Result<Unit> = runCatching {
        // Same fallback as in createLocation: a failed enrichment keeps the caller's draft
        // unchanged.
        val mappedLocation = enrichLocation(location).getOrDefault(location)
        val company = currentCompanyScope()
        // SetOptions.merge() leaves fields not listed here untouched, so createdAt written by
        // createLocation survives an update; without merge it would be dropped. Nested maps such
        // as address are merged key by key.
        firestore.collection("trackedLocations").document(id).set(
            mapOf(
                "name" to mappedLocation.name,
                "address" to
                    mapOf(
                        "line1" to mappedLocation.address.line1,
                        "city" to mappedLocation.address.city,
                        "state" to mappedLocation.address.state,
                        "postalCode" to mappedLocation.address.postalCode,
                        "country" to mappedLocation.address.country
                    ),
                "itemIds" to mappedLocation.itemIds,
                "itemExpectations" to
                    mappedLocation.itemExpectations.map { expectation ->
                        mapOf(
                            "itemId" to expectation.itemId,
                            "label" to expectation.label,
                            "required" to expectation.required,
                            "enabled" to expectation.enabled,
                            "instruction" to expectation.instruction
                        )
                    },
                "rackIds" to mappedLocation.rackIds,
                "coordinates" to
                    mappedLocation.coordinates?.let {
                        // With merge, a null here sets the field to null and clears any earlier
                        // coordinates.
                        mapOf("latitude" to it.latitude, "longitude" to it.longitude)
                    },
                "notes" to mappedLocation.notes,
                "companyId" to company.id,
                "companyName" to company.name,
                "mapInfo" to
                    mappedLocation.mapInfo?.let { info ->
                        mapOf(
                            "name" to info.name,
                            "phoneNumber" to info.phoneNumber,
                            "url" to info.url,
                            "placemark" to info.placemark
                        )
                    },
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).await()
    }

}
