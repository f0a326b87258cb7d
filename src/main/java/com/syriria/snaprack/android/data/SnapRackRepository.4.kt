package com.syriria.snaprack.android.data

import android.util.Base64
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class SnapRackRepository {

    suspend fun importDetectedItems(items: List<ItemDraft>): Result<ItemImportResult> {
        // Network and JSON parse errors are caught here and returned as a failure instead of being
        // thrown to the caller.
        return runCatching {
            val payloadItems = JSONArray()
            items.forEach { draft ->
                payloadItems.put(
                    JSONObject()
                        .put("name", draft.name)
                        .put("gtin", draft.gtin)
                        .put("upc", draft.upc)
                        .put("internalCode", draft.internalCode)
                        .put("count", draft.count)
                        .put("notes", draft.notes)
                        .put("itemImageUrl", draft.itemImageUrl)
                )
            }

            val response = postAuthorizedJson(
                path = "/api/items/import",
                payload = JSONObject().put("items", payloadItems),
            )
            // A missing skippedItems array is read as empty, and missing counts fall back to zero,
            // so a partial response still yields a result.
            val skippedItemsArray = response.optJSONArray("skippedItems") ?: JSONArray()
            ItemImportResult(
                createdCount = response.optInt("createdCount", 0),
                skippedCount = response.optInt("skippedCount", 0),
                skippedItems = buildList {
                    for (index in 0 until skippedItemsArray.length()) {
                        // getString throws on a non-string entry, and runCatching turns that into
                        // a failed Result for the whole import.
                        add(skippedItemsArray.getString(index))
                    }
                },
            )
        }
    }

    suspend fun analyzeLocationsFromText(text: String): Result<LocationIntakeAnalysis> {
        return runCatching {
            val response = postAuthorizedJson(
                path = "/api/locations/analyze",
                payload = JSONObject().put("text", text),
            )
            toLocationIntakeAnalysis(response)
        }
    }

    /**
     * Shares the analyze endpoint with the text variant; the server gets the file instead of a
     * "text" field.
     */
    suspend fun analyzeLocationsFromFile(
        mimeType: String,
        fileName: String,
        fileBytes: ByteArray,
    ): Result<LocationIntakeAnalysis> {
        return runCatching {
            val response = postAuthorizedJson(
                path = "/api/locations/analyze",
                payload = JSONObject()
                    .put("fileName", fileName)
                    .put("mimeType", mimeType)
                    .put("fileBase64", Base64.encodeToString(fileBytes, Base64.NO_WRAP)),
            )
            toLocationIntakeAnalysis(response)
        }
    }

    suspend fun importDetectedLocations(locations: List<LocationDraft>): Result<LocationImportResult> {
        return runCatching {
            val payloadItems = JSONArray()
            locations.forEach { draft ->
                payloadItems.put(draft.toJson())
            }

            val response = postAuthorizedJson(
                path = "/api/locations/import",
                payload = JSONObject().put("locations", payloadItems),
            )
            val skippedArray = response.optJSONArray("skippedLocations") ?: JSONArray()
            LocationImportResult(
                createdCount = response.optInt("createdCount", 0),
                skippedCount = response.optInt("skippedCount", 0),
                skippedLocations = buildList {
                    for (index in 0 until skippedArray.length()) {
                        add(skippedArray.getString(index))
                    }
                },
            )
        }
    }

    suspend fun enrichLocation(location: LocationDraft): Result<LocationDraft> {
        return runCatching {
            val response = postAuthorizedJson(
                path = "/api/locations/enrich",
                payload = JSONObject().put("location", location.toJson()),
            )
            // The response must hold a "location" object; getJSONObject throws if it is absent,
            // failing the Result.
            response.getJSONObject("location").toLocationDraft()
        }
    }

    /**
     * Unlike the import calls, this writes straight to Firestore, so any failure in the scope
     * lookup or the await surfaces as a failed Result.
     */
    suspend fun updateItem(id: String, item: ItemDraft): Result<Unit> = runCatching {
        // The company scope is resolved before the write so every update stamps the current
        // company id and name onto the item.
        val companyScope = currentCompanyScope()
        val document = getFirestore().collection("trackedItems").document(id)
        // SetOptions.merge() overwrites only the listed fields, so fields written elsewhere on the
        // document survive; without it set() would replace the whole document.
        document.set(
            mapOf(
                "name" to item.name,
                "gtin" to item.gtin,
                "upc" to item.upc,
                "internal_code" to item.internalCode,
                "count" to item.count,
                "notes" to item.notes,
                "item_image_url" to item.itemImageUrl,
                "companyId" to companyScope.id,
                "companyName" to companyScope.name,
                "updated_at" to FieldValue.serverTimestamp(),
                "last_updated" to FieldValue.serverTimestamp(),
            ),
            SetOptions.merge(),
        ).await()
    }

    private companion object

}
