package com.syriria.snaprack.android.data

import android.util.Base64
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class SnapRackRepository {
    private companion object

    suspend fun signUp(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
    ): Result<Unit> = runCatching {
        val displayName = listOf(firstName.trim(), lastName.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .ifBlank { email.trim() }
        val result = getAuth()
            .createUserWithEmailAndPassword(email.trim(), password)
            .await()
        // A null user after a successful create is turned into an exception so runCatching reports
        // it as a failure.
        val user = result.user ?: throw IllegalArgumentException("Firebase user was not created.")
        user.updateProfile(
            UserProfileChangeRequest.Builder()
                .setDisplayName(displayName)
                .build(),
        ).await()

        // The username is cut from the untrimmed email, so leading spaces stay in it; an email
        // without "@" yields the whole string.
        val username = email.substringBefore("@")
        // The profile is written after the auth account and display name exist; if this write
        // fails, the account remains without a profile document.
        getFirestore().collection("profiles").document(user.uid).set(
            mapOf(
                "email" to email.trim(),
                "username" to username,
                "firstName" to firstName.trim(),
                "lastName" to lastName.trim(),
                "bio" to "",
                "imageResource" to null,
                "phoneNumber" to null,
                "coinCount" to 0,
                "activeCompanyId" to null,
                "activeCompanyName" to null,
            ),
        ).await()

        ensureOperationalContext(
            uid = user.uid,
            email = email.trim(),
            displayName = displayName,
        )
    }

    suspend fun sendPasswordReset(email: String): Result<Unit> = runCatching {
        getAuth().sendPasswordResetEmail(email.trim()).await()
    }

    /**
     * The item is stamped with the current company scope so it is stored under the active
     * company's id and name.
     */
    suspend fun createItem(item: ItemDraft): Result<Unit> = runCatching {
        val companyScope = currentCompanyScope()
        getFirestore().collection("trackedItems").document().set(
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
                "created_at" to FieldValue.serverTimestamp(),
                "updated_at" to FieldValue.serverTimestamp(),
                "last_updated" to FieldValue.serverTimestamp(),
            ),
        ).await()
    }

    suspend fun analyzeItemImage(imageBytes: ByteArray): Result<ItemIntakeAnalysis> = runCatching {
        val payload = JSONObject()
            .put(
                "imageDataUrl",
                "data:image/jpeg;base64," + Base64.encodeToString(imageBytes, Base64.NO_WRAP),
            )
        val json = postAuthorizedJson(path = "/api/items/analyze", payload = payload)
        val detailsJson = json.getJSONObject("analysisDetails")
        // A missing "items" array gives an empty list, but a missing "analysisDetails" object
        // throws and fails the whole result.
        val itemsJson = json.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until itemsJson.length()) {
                val itemJson = itemsJson.getJSONObject(index)
                add(
                    ItemDraft(
                        name = itemJson.getString("name"),
                        gtin = itemJson.optNullableString("gtin"),
                        upc = itemJson.optNullableString("upc"),
                        internalCode = itemJson.optNullableString("internalCode"),
                        count = itemJson.optNullableLong("count"),
                        notes = itemJson.optNullableString("notes"),
                        itemImageUrl = itemJson.optNullableString("itemImageUrl"),
                    ),
                )
            }
        }
        ItemIntakeAnalysis(
            items = items,
            analysisDetails = ItemAnalysisDetails(
                imageTakenDate = detailsJson.optNullableString("imageTakenDate"),
                imageProcessedDate = detailsJson.optNullableString("imageProcessedDate"),
                comments = detailsJson.optString("comments"),
            ),
        )
    }

}
