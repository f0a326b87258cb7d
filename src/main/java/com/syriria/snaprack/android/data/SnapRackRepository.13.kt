package com.syriria.snaprack.android.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.syriria.snaprack.android.runtime.FirebaseRuntimeResolver
import com.syriria.snaprack.android.runtime.RuntimeEnvironment
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class SnapRackRepository(
    private val runtimeResolver: FirebaseRuntimeResolver,
    private val defaultRolloutFlags: List<DefaultRolloutFlag>
) {
    private companion object

    // The shared QA company is never offered in production.
    private suspend fun fetchSharedQaCompanyIfAvailable(): SharedQaCompany? {
        // This check runs before any read, so production never touches the QA document.
        if (runtimeResolver.currentEnvironment() == RuntimeEnvironment.Production) {
            return null
        }

        val document = getFirestore()
            .collection("companies")
            .document("qa-company")
            .get()
            .await()

        if (!document.exists()) {
            return null
        }

        return SharedQaCompany(
            id = document.id,
            name = document.getString("name")?.takeIf(String::isNotBlank) ?: "Harborview Vending Supply"
        )
    }

    private fun shouldPreferSharedQaCompany(
        activeCompanyId: String?,
        defaultCompanyId: String?
    ): Boolean {
        val normalized = activeCompanyId?.trim()
        // A blank id, the default company, or a generated "company-" id all count as not yet
        // chosen, so the shared QA company may take their place.
        return normalized.isNullOrBlank() ||
            normalized == defaultCompanyId ||
            normalized.startsWith("company-")
    }

    private suspend fun ensureDefaultRolloutFlags(companyId: String) {
        defaultRolloutFlags.forEach { flag ->
            getFirestore()
                .collection("rolloutFlags")
                .document("${companyId}__${flag.key}")
                .set(
                    mapOf(
                        "companyId" to companyId,
                        "key" to flag.key,
                        "label" to flag.label,
                        "description" to flag.description,
                        "status" to "off",
                        "targetCompanyIds" to listOf(companyId),
                        "lineageLabel" to "seeded-default",
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                )
                .await()
        }
    }

    private fun buildDefaultCompanyName(
        displayName: String?,
        email: String,
        firstName: String?,
        lastName: String?,
        username: String?
    ): String {
        // Blank parts are dropped so a missing first or last name leaves no stray space.
        val personalName = listOf(firstName, lastName)
            .filter { !it.isNullOrBlank() }
            .joinToString(" ")
            .trim()

        val base = when {
            personalName.isNotBlank() -> personalName
            !displayName.isNullOrBlank() -> displayName.trim()
            !username.isNullOrBlank() -> username.trim()
            email.isNotBlank() -> email.substringBefore("@")
            else -> "SnapRack"
        }

        return "$base's Ops"
    }

    private fun buildCompanyCode(name: String, uid: String): String {
        // Runs of non-alphanumerics become single spaces, e.g. "Ann Lee's Ops" gives tokens Ann,
        // Lee, s, Ops and code ANNLEES.
        val slug = name.replace(Regex("[^a-zA-Z0-9]+"), " ").trim()
        val base = slug.split(Regex("\\s+"))
            .take(3)
            .joinToString("") { token -> token.take(3).uppercase(Locale.ROOT) }
        val suffix = uid.take(6).uppercase(Locale.ROOT)
        // A name with no letters or digits falls back to the first six uid characters; the result
        // never exceeds 12 characters.
        return (base.ifBlank { suffix }).take(12)
    }

    // Bumps the per-user counter and records the reserved number in one transaction.
    private suspend fun reserveInvoiceSlot(uid: String): InvoiceNumberSlot {
        val userRef = getFirestore().collection("users").document(uid)
        val counterRef = userRef.collection("invoiceNumbers")

        return getFirestore().runTransaction { transaction ->
            val userSnapshot = transaction.get(userRef)
            // A missing counter starts the sequence at zero, so the first reserved number is
            // 00000001.
            val current = userSnapshot.getLong("invoiceCounter") ?: 0L
            val next = current + 1
            // Zero-padding keeps document ids in numeric order when sorted as strings, e.g. 42
            // becomes 00000042.
            val numberSeq = next.toString().padStart(8, '0')
            val reservationRef = counterRef.document(numberSeq)
            // Reading the reservation inside the transaction makes a concurrent reservation of the
            // same number retry or fail instead of both succeeding.
            val reservationSnapshot = transaction.get(reservationRef)

            // An existing reservation means the counter fell behind the recorded numbers; failing
            // here keeps any number from being issued twice.
            if (reservationSnapshot.exists()) {
                throw IllegalStateException("Invoice number already allocated.")
            }

            transaction.set(
                userRef,
                mapOf(
                    "invoiceCounter" to next,
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )

            transaction.set(
                reservationRef,
                mapOf("createdAt" to FieldValue.serverTimestamp())
            )

            InvoiceNumberSlot(
                number = "$uid-$numberSeq",
                numberSeq = numberSeq
            )
        }.await()
    }

    private suspend fun saveLocationItemPrices(locationId: String, lines: List<InvoiceLine>) {
        val batch = getFirestore().batch()
        var touched = false

        lines.forEach { line ->
            if (line.itemId.isBlank() || !line.price.isFinite() || line.price < 0) {
                return@forEach
            }

            touched = true
            batch.set(
                getFirestore()
                    .collection("trackedLocations")
                    .document(locationId)
                    .collection("itemPrices")
                    .document(line.itemId),
                mapOf(
                    "itemId" to line.itemId,
                    "price" to line.price,
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
        }

        // An empty batch is not committed, so a call with no usable lines does no write.
        if (touched) {
            batch.commit().await()
        }
    }

    private suspend fun generateInvoicePdfUrl(
        invoiceId: String,
        number: String,
        numberSeq: String,
        createdAt: Date,
        invoice: InvoiceDraft
    ): String? {
        val response = postAuthorizedJson(
            path = "/api/invoices/output",
            payload = JSONObject()
                .put("invoiceId", invoiceId)
                .put("number", number)
                .put("numberSeq", numberSeq)
                .put("createdAt", createdAt.toInstant().toString())
                .put("locationId", invoice.locationId)
                .put("locationName", invoice.locationName)
                .put("subtotal", invoice.subtotal)
                .put("kind", invoice.kind)
                .put("format", "letter")
                .put(
                    "lines",
                    JSONArray(
                        invoice.lines.map { line ->
                            JSONObject()
                                .put("itemId", line.itemId)
                                .put("nameSnapshot", line.nameSnapshot)
                                .put("units", line.units)
                                .put("price", line.price)
                                .put(
                                    "multiplier",
                                    JSONObject()
                                        .put("baseUnit", line.multiplier.baseUnit)
                                        .put("factor", line.multiplier.factor)
                                )
                                .put("countingMode", line.countingMode)
                        }
                    )
                )
        )

        // A missing or blank pdfURL yields null rather than an empty string.
        return response.optString("pdfURL").takeIf { it.isNotBlank() }
    }

    private data class CurrentCompanyScope(
        val id: String,
        val name: String?
    )

    data class DefaultRolloutFlag(
        val key: String,
        val label: String,
        val description: String
    )

    private data class InvoiceNumberSlot(
        val number: String,
        val numberSeq: String
    )
}
