package com.syriria.snaprack.android.data

import com.syriria.snaprack.android.runtime.FirebaseRuntimeResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class SnapRackRepository(
    private val runtimeResolver: FirebaseRuntimeResolver,
) {
    private companion object {
        const val SHARED_INTAKE_AUTH_REQUIRED_MESSAGE =
            "Sign in is required before using shared SnapRack intake services."
    }

    /**
     * Failures, including the in-use check, come back as Result.failure rather than being thrown.
     */
    suspend fun deleteLocation(id: String): Result<Unit> = runCatching {
        // The check stops at the first invoice that references the location. Deletion runs as a
        // separate write afterwards, so an invoice added in between is not caught.
        val rows = firestore.collection("trackedInvoices")
            .whereEqualTo("locationId", id)
            .limit(1)
            .get()
            .await()
        if (!rows.isEmpty) {
            throw IllegalArgumentException(
                "Cannot delete location that is in use by an invoice.",
            )
        }
        firestore.collection("trackedLocations").document(id).delete().await()
    }

    suspend fun fetchLocationItemPrices(locationId: String): Result<Map<String, Double>> = runCatching {
        val docs = firestore.collection("trackedLocations")
            .document(locationId)
            .collection("itemPrices")
            .get()
            .await()
        buildMap {
            docs.documents.forEach { doc ->
                val price = (doc.get("price") as? Number)?.toDouble()
                // Non-numeric, missing and negative prices are dropped, so the map keeps only
                // usable prices keyed by document id.
                if (price != null && price >= 0) {
                    put(doc.id, price)
                }
            }
        }
    }

    private suspend fun postAuthorizedJson(path: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val user = auth.currentUser ?: throw IllegalStateException(SHARED_INTAKE_AUTH_REQUIRED_MESSAGE)
        // Passing false reuses a cached ID token unless it has expired. A missing or blank token
        // is treated like being signed out.
        val token = user.getIdToken(false)?.await()?.token?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(SHARED_INTAKE_AUTH_REQUIRED_MESSAGE)
        val metadata = runtimeResolver.currentMetadata()
        val url = URL("${metadata.canonicalWebOrigin}$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            // The read timeout is long because the response is awaited in one blocking read.
            readTimeout = 90_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
        }
        connection.outputStream.use { output ->
            output.write(payload.toString().toByteArray(Charsets.UTF_8))
        }
        val status = connection.responseCode
        // A non-2xx status reads errorStream, which can be null; the body then becomes an empty
        // string rather than failing here.
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()
        // Non-2xx responses throw; the server's "error" string is used when the body parses as
        // JSON and has a non-blank value, otherwise a generic message.
        if (connection.responseCode !in 200..299) {
            // Prefer the server's "error" field when the body is JSON and carries one.
            val error = runCatching { JSONObject(body).optString("error") }
                .getOrNull()
                ?.takeIf(String::isNotBlank)
            throw IllegalStateException(error ?: "SnapRack web service request failed.")
        }
        JSONObject(body)
    }
}
