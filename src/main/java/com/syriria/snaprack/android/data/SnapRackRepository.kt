/*
 * Connects the app to Firebase Auth, Firestore and an authorized JSON web service for the SnapRack
 * domain: accounts, companies, memberships, invites, rollout flags, items, locations, invoices,
 * rack snapshots, fleet presence and action timelines. Every sign-in path (email, Google,
 * Microsoft) ends in ensureOperationalContext, which writes the personal company, owner
 * membership, accepted invites and the chosen active company to both the users and profiles
 * documents. Company-scoped writes later read that active company back through
 * currentCompanyScope, so sign-in must have completed first. The observe methods wrap Firestore
 * snapshot listeners in callbackFlow and map documents through the DocumentSnapshot extensions at
 * the end of the file, which fill in defaults instead of failing. Most suspend methods wrap their
 * work in runCatching, so errors reach callers as a failed Result rather than as a thrown
 * exception.
 */
package com.syriria.snaprack.android.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.SetOptions
import com.syriria.snaprack.android.runtime.FirebaseRuntimeResolver
import com.syriria.snaprack.android.runtime.RuntimeEnvironment
import com.syriria.snaprack.android.runtime.RuntimeEnvironmentStore
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own. FirebaseAuth and Firestore are requested from runtimeResolver
 * on each access, so every call goes through whatever the resolver returns at that moment.
 */
class SnapRackRepository(
    context: Context,
    runtimeEnvironmentStore: RuntimeEnvironmentStore,
) {
    /**
     * Only the application context is kept, so the repository never holds on to an Activity passed
     * in as context.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Supplies FirebaseAuth, Firestore, the current RuntimeEnvironment and metadata. The metadata
     * provides the web origin for postAuthorizedJson, the Google web client id and the install
     * identifier used in log messages.
     */
    private val runtimeResolver = FirebaseRuntimeResolver(appContext, runtimeEnvironmentStore)

    /**
     * ensureDefaultRolloutFlags seeds these for each company under the document id
     * "<companyId>__<key>", with status "off" and lineage "seeded-default".
     */
    private val defaultRolloutFlags = listOf(
        DefaultRolloutFlag(
            "ai-rack-summary",
            "AI Rack Summary",
            "Generates timeline summaries for captured rack snapshots.",
        ),
        DefaultRolloutFlag(
            "ai-rack-recommendations",
            "AI Rack Recommendations",
            "Surfaces experimental AI recommendations next to rack history.",
        ),
    )

    /**
     * The listener is registered only once a collector starts, and each collector gets its own
     * listener. It emits an AuthUser for the current Firebase user, or null after sign-out.
     * FirebaseAuth also calls a newly added listener with the current state, so a collector
     * receives a value at once. Because auth is a getter with no backing field, reading it here is
     * not affected by declaration order.
     */
    val authState: Flow<AuthUser?> = callbackFlow {
        val listener = FirebaseAuth.AuthStateListener { auth ->
            trySend(
                auth.currentUser?.let { user ->
                    AuthUser(
                        uid = user.uid,
                        email = user.email,
                        displayName = user.displayName,
                        photoUrl = user.photoUrl?.toString(),
                    )
                },
            )
        }
        auth.addAuthStateListener(listener)
        // awaitClose suspends the producer until the collector cancels and then removes the
        // listener. callbackFlow requires this call; without it the builder would fail when its
        // block returns.
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    /**
     * The value is resolved on every read and not cached here. Code that calls it twice may
     * receive two different instances if the resolver switches environments.
     */
    private val auth: FirebaseAuth
        get() = runtimeResolver.auth()

    /**
     * Internal rather than private, so the observe…Into and …Producer helpers in this module can
     * reach Firestore through the repository instance passed to them.
     */
    internal val firestore: FirebaseFirestore
        get() = runtimeResolver.firestore()

    /**
     * When the profile document does not exist, Firestore still delivers a snapshot. toUserProfile
     * then produces a profile with empty strings and a coinCount of 0, so null is emitted only if
     * the snapshot itself is null.
     */
    fun observeProfile(uid: String): Flow<UserProfile?> = callbackFlow {
        val document = firestore
            .collection(COLLECTION_PROFILES)
            .document(uid)
        val registration = document.addSnapshotListener { snapshot, error ->
            if (error != null) {
                // Closing with the error ends the flow exceptionally, so collectors see the
                // Firestore failure. The return keeps the callback from also sending a value.
                close(error)
                return@addSnapshotListener
            }
            trySend(snapshot?.toUserProfile(uid = uid))
        }
        awaitClose { registration.remove() }
    }

    /**
     * Returns every membership of the user whatever its status, including inactive ones. Documents
     * that lack companyId or userId are dropped by toCompanyMembership. The rest are sorted by
     * companyName, which defaults to "SnapRack Ops" when blank.
     */
    fun observeMemberships(uid: String): Flow<List<CompanyMembership>> = callbackFlow {
        val query = firestore
            .collection(COLLECTION_MEMBERSHIPS)
            .whereEqualTo("userId", uid)
        val registration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            trySend((snapshot?.documents.orEmpty()).mapNotNull { it.toCompanyMembership() }
                .sortedBy { it.companyName })
        }
        awaitClose { registration.remove() }
    }

    /**
     * Listener setup is delegated to observeCompanyMembershipsInto, which receives the repository
     * so it can use the internal firestore property. The producer's lifetime is governed by that
     * helper.
     */
    fun observeCompanyMemberships(companyId: String): Flow<List<CompanyMembership>> = callbackFlow {
        observeCompanyMembershipsInto(companyId, this@SnapRackRepository)
    }

    /**
     * As with the membership observer, the producer body lives in observePendingInvitesProducer,
     * which receives this repository.
     */
    fun observePendingInvites(companyId: String): Flow<List<CompanyInvite>> = callbackFlow {
        observePendingInvitesProducer(companyId, this@SnapRackRepository)
    }

    /**
     * Emits the company's flags sorted by key. Documents without companyId or key are skipped.
     * Default flags appear only after ensureDefaultRolloutFlags has seeded them.
     */
    fun observeRolloutFlags(companyId: String): Flow<List<RolloutFlagSetting>> = callbackFlow {
        val query = firestore
            .collection(COLLECTION_ROLLOUT_FLAGS)
            .whereEqualTo("companyId", companyId)
        val registration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            trySend(
                (snapshot?.documents.orEmpty())
                    .mapNotNull { it.toRolloutFlagSetting() }
                    .sortedBy { it.key },
            )
        }
        awaitClose { registration.remove() }
    }

    /**
     * Snapshots without companyId, locationName or imageUrl are dropped by toRackSnapshot. A
     * missing capturedAt becomes the epoch, so such snapshots sort last.
     */
    fun observeRackSnapshots(companyId: String): Flow<List<RackSnapshot>> = callbackFlow {
        val query = firestore
            .collection(COLLECTION_RACK_SNAPSHOTS)
            .whereEqualTo("companyId", companyId)
        val registration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            // Newest snapshots first
            trySend(
                (snapshot?.documents.orEmpty())
                    .mapNotNull { it.toRackSnapshot() }
                    .sortedByDescending { it.capturedAt },
            )
        }
        awaitClose { registration.remove() }
    }

    /**
     * Both equality filters narrow the query to one user within one company. Documents missing
     * companyId, userId or actionType are left out by toUserActionEvent.
     */
    fun observeUserActionTimeline(companyId: String, userId: String): Flow<List<UserActionEvent>> = callbackFlow {
        val registration = firestore
            .collection(COLLECTION_USER_ACTION_EVENTS)
            .whereEqualTo("companyId", companyId)
            .whereEqualTo("userId", userId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                // A null snapshot or document list falls through the safe calls to orEmpty, so an
                // empty list is sent rather than null.
                trySend(
                    snapshot
                        ?.documents
                        ?.mapNotNull { document -> document.toUserActionEvent() }
                        ?.sortedByDescending { event -> event.createdAt }
                        .orEmpty(),
                )
            }
        awaitClose { registration.remove() }
    }

    /**
     * Same mapping as the per-user timeline, but for every user in the company.
     */
    fun observeCompanyActionTimeline(companyId: String): Flow<List<UserActionEvent>> = callbackFlow {
        val registration = firestore
            .collection(COLLECTION_USER_ACTION_EVENTS)
            .whereEqualTo("companyId", companyId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    close(error)
                    return@addSnapshotListener
                }

                trySend(
                    snapshot
                        ?.documents
                        ?.mapNotNull { document -> document.toUserActionEvent() }
                        ?.sortedByDescending { event -> event.createdAt }
                        .orEmpty(),
                )
            }
        awaitClose { registration.remove() }
    }

    /**
     * The listener watches the entire invoices collection with no company filter. Company scoping
     * happens later in buildDriverActivity, which drops invoices whose creator is not an active
     * member or whose companyId belongs to another company. Each invoice change starts two
     * one-shot reads: the company's memberships, then all profiles. Only when both succeed is a
     * summary list sent.
     */
    fun observeDriverActivity(companyId: String): Flow<List<DriverActivitySummary>> = callbackFlow {
        val registration = firestore
            .collection(COLLECTION_INVOICES)
            .addSnapshotListener { trackedInvoicesSnapshot, trackedInvoicesError ->
                if (trackedInvoicesError != null) {
                    // A listener error, or a failure in either follow-up read, closes the whole
                    // flow with that error.
                    close(trackedInvoicesError)
                    return@addSnapshotListener
                }

                // toInvoice never returns null, so every invoice document is mapped. Memberships
                // are filtered to status "active" before aggregation, and profiles are keyed by
                // document id, which is the uid.
                val invoices = trackedInvoicesSnapshot?.documents?.map { document -> document.toInvoice() }
                    .orEmpty()
                // Memberships and profiles are fetched again on every invoice change.
                firestore
                    .collection(COLLECTION_MEMBERSHIPS)
                    .whereEqualTo("companyId", companyId)
                    .get()
                    .addOnSuccessListener { membershipSnapshot ->
                        firestore
                            .collection(COLLECTION_PROFILES)
                            .get()
                            .addOnSuccessListener { profileSnapshot ->
                                trySend(
                                    buildDriverActivity(
                                        companyId = companyId,
                                        memberships = membershipSnapshot.documents.mapNotNull { document -> document.toCompanyMembership() }.filter { membership -> membership.status == "active" },
                                        profilesByUserId = profileSnapshot.documents.associate { document -> document.id to document.toUserProfile(document.id) },
                                        invoices = invoices,
                                    ),
                                )
                            }
                            .addOnFailureListener { error -> close(error) }
                    }
                    .addOnFailureListener { error -> close(error) }
            }
        awaitClose { registration.remove() }
    }

    /**
     * Emits the company's presence documents, latest update first. Records without userId or
     * companyId are skipped by toFleetPresenceRecord.
     */
    fun observeFleetPresence(companyId: String): Flow<List<FleetPresenceRecord>> = callbackFlow {
        val registration = firestore
            .collection(COLLECTION_FLEET_PRESENCE)
            .whereEqualTo("companyId", companyId)
            .addSnapshotListener { presenceSnapshot, presenceError ->
                if (presenceError != null) {
                    close(presenceError)
                    return@addSnapshotListener
                }
                trySend(
                    presenceSnapshot?.documents
                        ?.mapNotNull { document -> document.toFleetPresenceRecord() }
                        ?.sortedByDescending { record -> record.updatedAt }
                        .orEmpty(),
                )
            }
        awaitClose { registration.remove() }
    }

    /**
     * Listener setup for items, locations and invoices is delegated to helpers that receive this
     * repository. They share the same close-on-error and remove-on-cancel pattern as the other
     * observers.
     */
    fun observeItems(companyId: String): Flow<List<Item>> = callbackFlow {
        observeItemsInto(companyId, this@SnapRackRepository)
    }

    fun observeLocations(companyId: String): Flow<List<Location>> = callbackFlow {
        observeLocationsProducer(companyId, this@SnapRackRepository)
    }

    fun observeInvoices(companyId: String): Flow<List<Invoice>> = callbackFlow {
        observeInvoicesInto(companyId, this@SnapRackRepository)
    }

    /**
     * Only the email is trimmed; the password is sent as entered. After Firebase sign-in succeeds,
     * ensureOperationalContext runs on every sign-in. If that step fails, the Result is a failure
     * while the Firebase session stays signed in.
     */
    suspend fun signIn(email: String, password: String): Result<Unit> = runCatching {
        val result = auth.signInWithEmailAndPassword(email.trim(), password).await()
        val user = result.user ?: throw IllegalArgumentException("Firebase user could not be resolved after sign-in.")
        // When Firebase has no email for the user, the trimmed address typed by the user is used
        // instead.
        ensureOperationalContext(
            uid = user.uid,
            email = user.email ?: email.trim(),
            displayName = user.displayName,
        )
    }

    /**
     * Order matters. The auth account is created first, then the display name is set, then the
     * profile document is written, and ensureOperationalContext runs last, so it reads a profile
     * that already has a first name, last name and username.
     */
    suspend fun signUp(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
    ): Result<Unit> = runCatching {
        // Blank name parts are dropped before joining. For example, " Ada " and "" give "Ada", and
        // two blank parts fall back to the trimmed email.
        val displayName = listOf(firstName.trim(), lastName.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .ifBlank { email.trim() }
        val result = auth
            .createUserWithEmailAndPassword(email.trim(), password)
            .await()
        val user = result.user ?: throw IllegalArgumentException("Firebase user was not created.")
        user.updateProfile(
            UserProfileChangeRequest.Builder()
                .setDisplayName(displayName)
                .build(),
        ).await()

        val username = email.substringBefore("@")
        // A plain set without merge replaces any existing profile document. The active company
        // fields start out null, which lets ensureOperationalContext choose an invited, shared or
        // default company.
        firestore.collection(COLLECTION_PROFILES).document(user.uid).set(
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
        auth.sendPasswordResetEmail(email.trim()).await()
    }

    /**
     * currentCompanyScope throws when no user is signed in or the profile has no active company,
     * and runCatching turns that into a failed Result. document() creates an auto id. Field names
     * are snake_case, and toItem reads them with camelCase fallbacks.
     */
    suspend fun createItem(item: ItemDraft): Result<Unit> = runCatching {
        val companyScope = currentCompanyScope()
        firestore.collection(COLLECTION_ITEMS).document().set(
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

    /**
     * The image is sent as a base64 data URL labelled JPEG, without line breaks. The response must
     * contain an analysisDetails object and each item must have a name, or parsing throws and the
     * Result fails. A missing items array yields an empty list.
     */
    suspend fun analyzeItemImage(imageBytes: ByteArray): Result<ItemIntakeAnalysis> = runCatching {
        val payload = JSONObject()
            .put(
                "imageDataUrl",
                "data:image/jpeg;base64," + Base64.encodeToString(imageBytes, Base64.NO_WRAP),
            )
        val json = postAuthorizedJson(path = "/api/items/analyze", payload = payload)
        val detailsJson = json.getJSONObject("analysisDetails")
        val itemsJson = json.optJSONArray("items") ?: JSONArray()
        // Optional item fields become null when they are absent, JSON null or blank (see
        // optNullableString).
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

    /**
     * Android's JSONObject.put with a null value removes the key, so null draft fields are left
     * out of the request rather than sent as JSON null.
     */
    suspend fun importDetectedItems(items: List<ItemDraft>): Result<ItemImportResult> {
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
            // Missing counts default to 0. A missing skippedItems array gives an empty list, and
            // each entry is read as a string.
            val skippedItemsArray = response.optJSONArray("skippedItems") ?: JSONArray()
            ItemImportResult(
                createdCount = response.optInt("createdCount", 0),
                skippedCount = response.optInt("skippedCount", 0),
                skippedItems = buildList {
                    for (index in 0 until skippedItemsArray.length()) {
                        add(skippedItemsArray.getString(index))
                    }
                },
            )
        }
    }

    /**
     * Text intake and file intake post to the same path and differ only in the payload keys.
     */
    suspend fun analyzeLocationsFromText(text: String): Result<LocationIntakeAnalysis> {
        return runCatching {
            val response = postAuthorizedJson(
                path = "/api/locations/analyze",
                payload = JSONObject().put("text", text),
            )
            response.toLocationIntakeAnalysis()
        }
    }

    /**
     * The file is base64-encoded without line breaks and sent with its name and MIME type. The
     * response is parsed by toLocationIntakeAnalysis, which needs an analysisDetails object.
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
            response.toLocationIntakeAnalysis()
        }
    }

    /**
     * Each draft is serialized with toJson, so null optional fields are omitted. Missing counts in
     * the response default to 0.
     */
    suspend fun importDetectedLocations(locations: List<LocationDraft>): Result<LocationImportResult> {
        return runCatching {
            val payloadLocations = JSONArray()
            locations.forEach { draft ->
                payloadLocations.put(draft.toJson())
            }

            val response = postAuthorizedJson(
                path = "/api/locations/import",
                payload = JSONObject().put("locations", payloadLocations),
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

    /**
     * The response must contain a location object with a name and an address, or toLocationDraft
     * throws and the Result fails. createLocation and updateLocation call this and fall back to
     * the original draft on any failure.
     */
    suspend fun enrichLocation(location: LocationDraft): Result<LocationDraft> {
        return runCatching {
            val response = postAuthorizedJson(
                path = "/api/locations/enrich",
                payload = JSONObject().put("location", location.toJson()),
            )
            response.getJSONObject("location").toLocationDraft()
        }
    }

    /**
     * The merge keeps fields this map leaves out, such as created_at, category or org fields.
     * companyId and companyName are rewritten to the caller's current active company, not to the
     * item's original one.
     */
    suspend fun updateItem(id: String, item: ItemDraft): Result<Unit> = runCatching {
        val companyScope = currentCompanyScope()
        val document = firestore.collection(COLLECTION_ITEMS).document(id)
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

    /**
     * The steps are not atomic. Each location is updated in turn and the item is deleted last, so
     * a failure partway through leaves the earlier locations detached while the item still exists.
     */
    suspend fun deleteItem(id: String): Result<Unit> = runCatching {
        // Detach the item from every location that references it before deleting the item itself.
        val locations =
            firestore.collection(COLLECTION_LOCATIONS).whereArrayContains("itemIds", id).get().await()
        for (snapshot in locations.documents) {
            // Keeps every expectation whose itemId differs from the deleted id and drops entries
            // that are not maps. When the field is missing or not a list, an empty list is
            // written. For example, expectations for items "a" and "b" with id "a" leave only "b".
            val remainingExpectations =
                (snapshot.get("itemExpectations") as? List<*>)
                    ?.mapNotNull { it as? Map<*, *> }
                    ?.filter { (it["itemId"] as? String) != id }
                    ?: emptyList()
            // arrayRemove deletes every occurrence of the id from itemIds. The filtered
            // expectation list replaces the stored one as a whole.
            snapshot.reference.update(
                mapOf(
                    "itemIds" to FieldValue.arrayRemove(id),
                    "itemExpectations" to remainingExpectations,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
        }
        firestore.collection(COLLECTION_ITEMS).document(id).delete().await()
    }

    /**
     * Enrichment runs through the web service first. If it fails, getOrDefault falls back to the
     * caller's draft, so a service outage does not block creation. After that, currentCompanyScope
     * must succeed.
     */
    suspend fun createLocation(location: LocationDraft): Result<Unit> = runCatching {
        val mappedLocation = enrichLocation(location).getOrDefault(location)
        val company = currentCompanyScope()
        val docRef = firestore.collection(COLLECTION_LOCATIONS).document()
        // Stores coordinates as a plain latitude/longitude map rather than a GeoPoint.
        // toGeoPointValue accepts both forms when reading.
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

    /**
     * Same field mapping as createLocation, but without createdAt and with a merge, so unlisted
     * fields survive. List fields such as itemIds, rackIds and itemExpectations are replaced
     * wholesale.
     */
    suspend fun updateLocation(
        id: String,
        location: LocationDraft
    ): Result<Unit> = runCatching {
        val mappedLocation = enrichLocation(location).getOrDefault(location)
        val company = currentCompanyScope()
        firestore.collection(COLLECTION_LOCATIONS).document(id).set(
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

    /**
     * One invoice that references the location is enough to refuse deletion, so limit(1) keeps the
     * check to a single read. The check and the delete are separate calls, and the invoice query
     * is not limited to one company.
     */
    suspend fun deleteLocation(id: String): Result<Unit> = runCatching {
        val rows = firestore.collection(COLLECTION_INVOICES)
            .whereEqualTo("locationId", id)
            .limit(1)
            .get()
            .await()
        if (!rows.isEmpty) {
            throw IllegalArgumentException(
                "Cannot delete location that is in use by an invoice.",
            )
        }
        firestore.collection(COLLECTION_LOCATIONS).document(id).delete().await()
    }

    /**
     * Price documents are keyed by item id, as saveLocationItemPrices writes them. Only numeric,
     * non-negative prices are returned: a stored 2 becomes 2.0, while -1 or the string "3" is
     * skipped.
     */
    suspend fun fetchLocationItemPrices(locationId: String): Result<Map<String, Double>> = runCatching {
        val docs = firestore.collection(COLLECTION_LOCATIONS)
            .document(locationId)
            .collection(SUBCOLLECTION_ITEM_PRICES)
            .get()
            .await()
        buildMap {
            docs.documents.forEach { doc ->
                val price = (doc.get("price") as? Number)?.toDouble()
                if (price != null && price >= 0) {
                    put(doc.id, price)
                }
            }
        }
    }

    /**
     * Runs the blocking HTTP call on the IO dispatcher. It requires a signed-in user with a
     * non-blank ID token. getIdToken(false) reuses Firebase's cached token unless it has expired.
     * The URL is the runtime's canonical web origin plus the given path.
     */
    private suspend fun postAuthorizedJson(path: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val user = auth.currentUser ?: throw IllegalStateException(SHARED_INTAKE_AUTH_REQUIRED_MESSAGE)
        val token = user.getIdToken(false)?.await()?.token?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(SHARED_INTAKE_AUTH_REQUIRED_MESSAGE)
        val metadata = runtimeResolver.currentMetadata()
        val url = URL("${metadata.canonicalWebOrigin}$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Timeouts are in milliseconds: 20 seconds to connect and 90 seconds to read a
            // response.
            connectTimeout = 20_000
            readTimeout = 90_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
        }
        // The JSON payload is written as UTF-8, matching the Content-Type header. use closes the
        // output stream once the body is sent.
        connection.outputStream.use { output ->
            output.write(payload.toString().toByteArray(Charsets.UTF_8))
        }
        val status = connection.responseCode
        // Error responses are read from errorStream, which can be null. In that case the body
        // becomes an empty string.
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()
        if (connection.responseCode !in 200..299) {
            // Prefer the server's "error" field when the body is JSON and carries one.
            val error = runCatching { JSONObject(body).optString("error") }
                .getOrNull()
                ?.takeIf(String::isNotBlank)
            // An empty or non-JSON body, or a blank "error" field, falls back to the generic
            // message.
            throw IllegalStateException(error ?: "SnapRack web service request failed.")
        }
        // A successful response must be a JSON object. An empty body throws JSONException, which
        // reaches the caller's runCatching.
        JSONObject(body)
    }

    /**
     * Steps run in this order: read the profile, reserve an invoice number, request a PDF URL,
     * write the invoice, save location prices, then update fleet presence. Steps after the
     * reservation do not undo it, so a later failure leaves that number consumed. A presence
     * failure makes the Result fail even though the invoice has already been written.
     */
    suspend fun createInvoice(invoice: InvoiceDraft): Result<Unit> = runCatching {
        val currentUser = auth.currentUser ?: error("Sign in is required before creating invoices.")
        val profileSnap = firestore.collection(COLLECTION_PROFILES).document(currentUser.uid).get().await()
        val companyId = profileSnap.getString("activeCompanyId")
        val companyName = profileSnap.getString("activeCompanyName")
        // The transaction bumps the user's counter and records the reservation before the invoice
        // exists, so the number is fixed before any network call to the web service.
        val slot = reserveInvoiceSlot(currentUser.uid)
        val invoiceRef = firestore.collection(COLLECTION_INVOICES).document()
        // The client time is sent only to the PDF service. The stored createdAt is a server
        // timestamp, so the two can differ slightly.
        val createdAt = Date()
        // Any exception from the PDF request is swallowed here, so PDF trouble never blocks saving
        // the invoice.
        val generatedPdfUrl = runCatching {
            generateInvoicePdfUrl(
                invoiceId = invoiceRef.id,
                number = slot.number,
                numberSeq = slot.numberSeq,
                createdAt = createdAt,
                invoice = invoice,
            )
        }.getOrNull()
        // A failed PDF generation falls back to the draft's own URL, then to a placeholder.
        val resolvedPdfUrl = generatedPdfUrl ?: invoice.pdfUrl ?: "#"
        val lines = invoice.lines.map { line ->
            mapOf(
                "itemId" to line.itemId,
                "nameSnapshot" to line.nameSnapshot,
                "units" to line.units,
                "price" to line.price,
                "multiplier" to mapOf(
                    "baseUnit" to line.multiplier.baseUnit,
                    "factor" to line.multiplier.factor,
                ),
                "countingMode" to line.countingMode,
            )
        }
        // companyId and companyName are copied from the profile as they are and may be null. The
        // PDF URL is written under the key "pdfURL", which toInvoice reads first.
        invoiceRef.set(
            mapOf(
                "locationId" to invoice.locationId,
                "locationName" to invoice.locationName,
                "subtotal" to invoice.subtotal,
                "pdfURL" to resolvedPdfUrl,
                "kind" to invoice.kind,
                "lines" to lines,
                "number" to slot.number,
                "numberSeq" to slot.numberSeq,
                "createdBy" to currentUser.uid,
                "companyId" to companyId,
                "companyName" to companyName,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
        ).await()
        // Only lines with a non-blank itemId and a finite, non-negative price update the
        // location's price list.
        saveLocationItemPrices(invoice.locationId, invoice.lines)
        // Presence is updated only when the profile has a non-blank active company. getOrThrow
        // rethrows a presence failure into the surrounding runCatching.
        companyId?.takeIf { it.isNotBlank() }?.let { resolvedCompanyId ->
            upsertFleetPresenceFromLocation(
                uid = currentUser.uid,
                companyId = resolvedCompanyId,
                locationId = invoice.locationId,
                locationName = invoice.locationName,
                sourceType = "invoice_checkin",
                platform = PLATFORM_ANDROID,
            ).getOrThrow()
        }
    }

    /**
     * Firebase sign-out happens first and always. Clearing the Google client state and the
     * credential provider state is best effort: failures are logged and never thrown, so callers
     * cannot tell whether those steps worked.
     */
    suspend fun signOut() {
        auth.signOut()

        // The Google client is signed out only when the runtime metadata supplies a non-blank web
        // client id, because the same id is needed to build matching sign-in options.
        val webClientId = resolveDefaultWebClientId(appContext)
        if (!webClientId.isNullOrBlank()) {
            runCatching {
                GoogleSignIn.getClient(appContext, buildGoogleSignInOptions(webClientId))
                    .signOut()
                    .await()
            }.onFailure { error ->
                Log.w(TAG, "Failed to clear Google sign-in state after sign-out.", error)
            }
        }

        runCatching {
            CredentialManager.create(appContext)
                .clearCredentialState(ClearCredentialStateRequest())
        }.onFailure { error ->
            Log.w(TAG, "Failed to clear credential provider state after sign-out.", error)
        }
    }

    /**
     * Reads the profile document on every call, so a company switch takes effect on the next write
     * without any cached state. A blank activeCompanyId counts as missing and raises
     * IllegalStateException through error().
     */
    private suspend fun currentCompanyScope(): CurrentCompanyScope {
        val currentUser = auth.currentUser ?: error("Sign in is required before using company-scoped data.")
        val profileSnap = firestore.collection(COLLECTION_PROFILES).document(currentUser.uid).get().await()
        val companyId = profileSnap.getString("activeCompanyId")?.takeIf { it.isNotBlank() }
            ?: error("An active company is required before editing records.")
        return CurrentCompanyScope(
            id = companyId,
            name = profileSnap.getString("activeCompanyName"),
        )
    }

    /**
     * Not a suspend function and does no network work. It only builds the Google Sign-In activity
     * intent. A missing web client id, or any exception while building, is logged with the install
     * identifier and returned as a failure with a user-facing message.
     */
    fun buildGoogleSignInIntent(activity: Activity): Result<Intent> {
        val webClientId = resolveDefaultWebClientId(activity)
        if (webClientId == null) {
            Log.e(
                TAG,
                "Google sign-in is unavailable because default_web_client_id is missing for ${runtimeResolver.currentMetadata().installIdentifier}.",
            )
            return Result.failure(
                IllegalStateException("Google sign-in is not available in this build right now."),
            )
        }

        return try {
            Result.success(
                GoogleSignIn.getClient(activity, buildGoogleSignInOptions(webClientId))
                    .signInIntent,
            )
        } catch (error: Throwable) {
            Log.e(
                TAG,
                "Failed to build Google sign-in intent for ${runtimeResolver.currentMetadata().installIdentifier}: ${error.message}",
                error,
            )
            Result.failure(
                IllegalStateException("Google sign-in could not be started on this device. Please try again.", error),
            )
        }
    }

    /**
     * A null result intent is reported as cancellation. Otherwise the Google account's ID token is
     * exchanged for a Firebase credential, and ensureOperationalContext runs as with the other
     * sign-in paths.
     */
    suspend fun completeGoogleSignIn(data: Intent?): Result<Unit> {
        if (data == null) {
            return Result.failure(
                IllegalStateException("Google sign-in was canceled before the account response returned."),
            )
        }

        return runCatching {
            // getResult throws ApiException when Google Sign-In failed. recoverCatching below
            // turns its status code into a message.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)
            val idToken = account.idToken
                ?: error("Google sign-in did not return an ID token for Firebase.")
            // Only the ID token is passed; no access token is needed for the Firebase Google
            // credential.
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            val authResult = auth.signInWithCredential(credential).await()
            val user = requireNotNull(authResult.user) { "Google sign-in did not return a Firebase user." }

            ensureOperationalContext(user.uid, user.email, user.displayName)
        }.recoverCatching { error ->
            when (error) {
                is ApiException -> {
                    // Known status codes map to specific messages and anything else gets a generic
                    // one. The original ApiException stays attached as the cause. Non-ApiException
                    // errors are rethrown unchanged.
                    val detail = when (error.statusCode) {
                        GoogleSignInStatusCodes.DEVELOPER_ERROR ->
                            "Google sign-in is not configured correctly for this build."
                        GoogleSignInStatusCodes.NETWORK_ERROR ->
                            "Google sign-in needs a network connection. Check connectivity and try again."
                        GoogleSignInStatusCodes.SIGN_IN_CANCELLED ->
                            "Google sign-in was canceled."
                        GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS ->
                            "Google sign-in is already in progress."
                        GoogleSignInStatusCodes.INTERNAL_ERROR ->
                            "Google sign-in could not be completed right now. Please try again."
                        else -> "Google sign-in could not be completed. Please try again."
                    }
                    Log.e(
                        TAG,
                        "Google sign-in failed for ${runtimeResolver.currentMetadata().installIdentifier} with status ${error.statusCode}: ${error.message}",
                        error,
                    )
                    throw IllegalStateException(detail, error)
                }
                else -> throw error
            }
        }
    }

    /**
     * requestIdToken is required so that the returned account carries the ID token
     * completeGoogleSignIn needs. Sign-in and sign-out both build their options here so they refer
     * to the same configuration.
     */
    private fun buildGoogleSignInOptions(webClientId: String): GoogleSignInOptions {
        return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(webClientId)
            .build()
    }

    suspend fun signInWithMicrosoft(activity: Activity): Result<Unit> {
        // Asks the Microsoft provider for OpenID profile and email scopes. The "select_account"
        // prompt makes the provider show its account chooser instead of silently reusing a
        // session.
        val provider = OAuthProvider.newBuilder("microsoft.com").apply {
            scopes = listOf("openid", "profile", "email")
            addCustomParameter("prompt", "select_account")
        }.build()

        return runCatching {
            // Reuse a pending provider sign-in before starting a new one.
            val authResult = (auth.pendingAuthResult
                ?: auth.startActivityForSignInWithProvider(activity, provider)).await()
            // A missing user becomes IllegalArgumentException via requireNotNull, and
            // recoverCatching below then wraps it in IllegalStateException.
            val user = requireNotNull(authResult.user) { "Microsoft sign-in did not return a Firebase user." }
            ensureOperationalContext(user.uid, user.email, user.displayName)
        }.recoverCatching { error ->
            val message = error.message?.lowercase().orEmpty()
            if (message.contains("provider") &&
                (message.contains("disabled") || message.contains("not enabled") || message.contains("not configured"))
            ) {
                throw IllegalStateException("Microsoft sign-in is unavailable.", error)
            }
            throw IllegalStateException(error.message ?: "Microsoft sign-in failed.", error)
        }
    }

    /**
     * Looks up the user's membership for the target company and uses its companyName. Default
     * flags are seeded before the active company changes. The users and profiles documents are
     * then written in two separate merges, so a failure between them can leave the two
     * disagreeing.
     */
    suspend fun switchActiveCompany(companyId: String): Result<Unit> {
        return runCatching {
            val uid = auth.currentUser?.uid ?: error("Sign in is required before switching companies.")
            val membership = firestore
                .collection(COLLECTION_MEMBERSHIPS)
                .whereEqualTo("userId", uid)
                .whereEqualTo("companyId", companyId)
                .limit(1)
                .get()
                .await()
                .documents
                .firstOrNull()
                ?.toCompanyMembership()
                ?: error("No active membership exists for the selected company.")

            ensureDefaultRolloutFlags(companyId)
            firestore
                .collection(COLLECTION_USERS)
                .document(uid)
                .set(
                    mapOf(
                        "activeCompanyId" to membership.companyId,
                        "activeCompanyName" to membership.companyName,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                    SetOptions.merge(),
                )
                .await()
            firestore
                .collection(COLLECTION_PROFILES)
                .document(uid)
                .set(
                    mapOf(
                        "activeCompanyId" to membership.companyId,
                        "activeCompanyName" to membership.companyName,
                        "updatedTimestamp" to FieldValue.serverTimestamp(),
                    ),
                    SetOptions.merge(),
                )
                .await()
        }
    }

    /**
     * The invite document id is derived from the company and the normalized email, so inviting the
     * same address again updates one document and resets its status to "pending". The company
     * document must exist and have a name.
     */
    suspend fun createCompanyInvite(
        companyId: String,
        invitedEmail: String,
        role: String,
    ): Result<Unit> {
        return runCatching {
            val user = auth.currentUser ?: error("Sign in is required before inviting teammates.")
            val company = firestore.collection(COLLECTION_COMPANIES).document(companyId).get().await()
            val companyName = company.getString("name") ?: error("Active company could not be resolved.")
            val normalizedEmail = invitedEmail.trim().lowercase()
            val inviteDocumentId = "${companyId}_${normalizedEmail.replace(Regex("[^a-z0-9]+"), "-")}"
            val inviteRef = firestore.collection(COLLECTION_COMPANY_INVITES).document(inviteDocumentId)
            inviteRef.set(
                mapOf(
                    "companyId" to companyId,
                    "companyName" to companyName,
                    "invitedEmail" to normalizedEmail,
                    "role" to role,
                    "status" to "pending",
                    "invitedBy" to user.uid,
                    "invitedByEmail" to (user.email ?: ""),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            ).await()

            // Matches profiles by exact email equality against the trimmed, lowercased address.
            // Only the first match is used.
            val existingProfile = firestore.collection(COLLECTION_PROFILES)
                .whereEqualTo("email", normalizedEmail)
                .limit(1)
                .get()
                .await()
                .documents
                .firstOrNull()

            // An invitee who already has a profile gets an active membership and the invite is accepted at once.
            if (existingProfile != null) {
                // Uses the same "<companyId>_<userId>" membership id that ensureOperationalContext
                // writes when it accepts invites, so both paths update one document.
                val membershipId = "${companyId}_${existingProfile.id}"
                firestore.collection(COLLECTION_MEMBERSHIPS).document(membershipId).set(
                    mapOf(
                        "companyId" to companyId,
                        "companyName" to companyName,
                        "userId" to existingProfile.id,
                        "userEmail" to normalizedEmail,
                        "role" to role,
                        "status" to "active",
                        "invitedBy" to user.uid,
                        "invitedByEmail" to (user.email ?: ""),
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                    SetOptions.merge(),
                ).await()
                inviteRef.set(
                    mapOf(
                        "status" to "accepted",
                        "acceptedAt" to FieldValue.serverTimestamp(),
                        "acceptedBy" to existingProfile.id,
                    ),
                    SetOptions.merge(),
                ).await()
            }
        }
    }

    /**
     * Default flags are seeded first so a default key already has a document before it is read.
     * The previous status defaults to "off" when the flag document is missing. The status is not
     * validated. The flag update and the appended audit event are separate writes.
     */
    suspend fun updateRolloutFlag(
        companyId: String,
        key: String,
        status: String,
    ): Result<Unit> {
        return runCatching {
            val uid = auth.currentUser?.uid ?: error("Sign in is required before updating rollout flags.")
            ensureDefaultRolloutFlags(companyId)
            // Flag ids use a double underscore between company and key, the same format
            // ensureDefaultRolloutFlags uses.
            val flagRef = firestore.collection(COLLECTION_ROLLOUT_FLAGS).document("${companyId}__$key")
            val previous = flagRef.get().await()
            val previousStatus = previous.getString("status") ?: "off"

            flagRef.set(
                mapOf(
                    "companyId" to companyId,
                    "key" to key,
                    "status" to status,
                    "targetCompanyIds" to listOf(companyId),
                    "lineageLabel" to "updated-by-$uid",
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            ).await()

            firestore.collection(COLLECTION_ROLLOUT_EVENTS).document().set(
                mapOf(
                    "companyId" to companyId,
                    "key" to key,
                    "fromStatus" to previousStatus,
                    "toStatus" to status,
                    "updatedBy" to uid,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
        }
    }

    /**
     * The first photo becomes both primaryPhoto and imageUrl. toRackSnapshot skips documents
     * without imageUrl, so a snapshot written with an empty photo list is not emitted by
     * observeRackSnapshots. After the write, fleet presence is set from the location, and a
     * failure there fails the Result.
     */
    suspend fun createRackSnapshot(
        companyId: String,
        locationId: String,
        locationName: String,
        photos: List<RackSnapshotPhoto>,
        operatorNote: String?,
        aiSummary: String?,
        aiStatus: String?,
        aiConfidence: Double,
        lineageLabel: String?,
        aiSuggestionStatus: String?,
        suggestedMissingItems: List<RackMissingItemSuggestion>,
        suggestedComment: String?,
        reviewDisposition: String?
    ): Result<Unit> = runCatching {
        val uid = auth.currentUser?.uid ?: error("Sign in is required before capturing rack history.")
        val ref = firestore.collection(COLLECTION_RACK_SNAPSHOTS).document()
        val leadPhoto = photos.firstOrNull()
        // operatorNote is stored under both "operatorNote" and "note". Readers that only know
        // "note" still see it, and toRackSnapshot prefers "operatorNote".
        val payload = mapOf(
            "companyId" to companyId,
            "locationId" to locationId,
            "locationName" to locationName,
            "photos" to photos.map { photo ->
                mapOf(
                    "id" to photo.id,
                    "url" to photo.url,
                    "label" to photo.label
                )
            },
            "primaryPhoto" to leadPhoto?.let { primaryPhoto ->
                mapOf(
                    "id" to primaryPhoto.id,
                    "url" to primaryPhoto.url,
                    "label" to primaryPhoto.label
                )
            },
            "imageUrl" to leadPhoto?.url,
            "operatorNote" to operatorNote,
            "note" to operatorNote,
            "aiSummary" to aiSummary,
            "aiStatus" to aiStatus,
            "aiConfidence" to aiConfidence,
            "aiSuggestionStatus" to aiSuggestionStatus,
            "lineageLabel" to lineageLabel,
            "suggestedMissingItems" to suggestedMissingItems.map { item ->
                mapOf(
                    "itemId" to item.itemId,
                    "label" to item.label,
                    "confidence" to item.confidence,
                    "source" to item.source,
                    "instruction" to item.instruction
                )
            },
            "suggestedComment" to suggestedComment,
            "reviewDisposition" to reviewDisposition,
            "capturedBy" to uid,
            "capturedAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        ref.set(payload).await()
        upsertFleetPresenceFromLocation(
            uid = uid,
            companyId = companyId,
            sourceType = PRESENCE_SOURCE_EVIDENCE,
            platform = PLATFORM_ANDROID,
            locationId = locationId,
            locationName = locationName
        ).getOrThrow()
    }

    /**
     * Requires an active membership in the company, and the membership's role is copied into the
     * record. Null coordinates, heading or speed are written as nulls and overwrite any earlier
     * values, even under the merge.
     */
    suspend fun upsertFleetPresence(
        companyId: String,
        latitude: Double?,
        longitude: Double?,
        accuracyM: Double?,
        sourceType: String,
        platform: String,
        locationId: String,
        locationName: String,
        heading: Double?,
        speed: Double?
    ): Result<Unit> = runCatching {
        val uid = auth.currentUser?.uid ?: error("Sign in is required before sharing fleet presence.")
        val membership = resolveCompanyMembership(uid, companyId)
        val payload = mapOf(
            "userId" to uid,
            "companyId" to companyId,
            "role" to membership.role,
            "lat" to latitude,
            "lng" to longitude,
            "accuracyM" to accuracyM,
            "sourceType" to sourceType,
            "locationId" to locationId,
            "locationName" to locationName,
            "updatedAt" to FieldValue.serverTimestamp(),
            "platform" to platform,
            "heading" to heading,
            "speed" to speed,
            "schemaVersion" to 1
        )
        // One presence document per company and user, merged on each update.
        firestore.collection(COLLECTION_FLEET_PRESENCE)
            .document("${companyId}_$uid")
            .set(payload, SetOptions.merge())
            .await()
    }

    /**
     * Takes the first membership matching user and company and insists on status "active".
     * toCompanyMembership treats a blank or missing status as "active".
     */
    private suspend fun resolveCompanyMembership(uid: String, companyId: String): CompanyMembership {
        return firestore.collection(COLLECTION_MEMBERSHIPS)
            .whereEqualTo("userId", uid)
            .whereEqualTo("companyId", companyId)
            .limit(1)
            .get()
            .await()
            .documents
            .firstOrNull()
            ?.toCompanyMembership()
            ?.takeIf { it.status == "active" }
            ?: error("No active membership exists for company $companyId.")
    }

    /**
     * The defaults are empty strings, which isNullOrBlank treats the same as null. When an id is
     * given, only the id lookup runs: an id with no document gives no location even if a name was
     * passed.
     */
    private suspend fun upsertFleetPresenceFromLocation(
        uid: String,
        companyId: String,
        sourceType: String,
        platform: String,
        locationId: String? = "",
        locationName: String? = "",
    ): Result<Unit> = runCatching {
        // Look the location up by id first, then by name within the company.
        val resolvedLocation = when {
            !locationId.isNullOrBlank() ->
                firestore.collection(COLLECTION_LOCATIONS)
                    .document(locationId)
                    .get()
                    .await()
                    .takeIf { it.exists() }
                    ?.toLocation()
            !locationName.isNullOrBlank() ->
                firestore.collection(COLLECTION_LOCATIONS)
                    .whereEqualTo("companyId", companyId)
                    .whereEqualTo("name", locationName)
                    .limit(1)
                    .get()
                    .await()
                    .documents
                    .firstOrNull()
                    ?.toLocation()
            else -> null
        }
        // The membership check runs after the location lookup. The caller must be an active
        // member, or the presence write is refused.
        val membership = resolveCompanyMembership(uid = uid, companyId = companyId)
        val coordinates = resolvedLocation?.coordinates

        // Shares its document id with upsertFleetPresence, so the most recent call of either kind
        // wins. Accuracy, heading and speed are always cleared, and coordinates come only from the
        // stored location, becoming null when it has none.
        firestore.collection(COLLECTION_FLEET_PRESENCE)
            .document("${companyId}_${uid}")
            .set(
                mapOf(
                    "userId" to uid,
                    "companyId" to companyId,
                    "role" to membership.role,
                    "lat" to coordinates?.latitude,
                    "lng" to coordinates?.longitude,
                    "accuracyM" to null,
                    "sourceType" to sourceType,
                    "locationId" to (resolvedLocation?.id ?: locationId),
                    "locationName" to (resolvedLocation?.name ?: locationName),
                    "updatedAt" to FieldValue.serverTimestamp(),
                    "platform" to platform,
                    "heading" to null,
                    "speed" to null,
                    "schemaVersion" to 1,
                ),
                SetOptions.merge(),
            )
            .await()
    }

    /**
     * The metadata map is stored as given. toUserActionEvent later turns each value into a string
     * and drops null values.
     */
    suspend fun recordUserAction(
        companyId: String,
        draft: UserActionEventDraft,
    ): Result<Unit> = runCatching {
        val uid = auth.currentUser?.uid
            ?: throw IllegalStateException("Sign in is required before recording timeline events.")
        val actionRef = firestore.collection(COLLECTION_USER_ACTION_EVENTS).document()
        actionRef.set(
            mapOf(
                "companyId" to companyId,
                "userId" to uid,
                "userDisplayName" to draft.userDisplayName,
                "userEmail" to draft.userEmail,
                "actionType" to draft.actionType,
                "locationId" to draft.locationId,
                "locationName" to draft.locationName,
                "surface" to draft.surface,
                "metadata" to draft.metadata,
                "occurredAt" to FieldValue.serverTimestamp(),
            ),
        ).await()
    }

    /**
     * Reads the Google web client id from the current runtime metadata. A null result disables
     * Google sign-in in buildGoogleSignInIntent and skips the Google sign-out step.
     */
    private fun resolveDefaultWebClientId(context: Context): String? = runtimeResolver.currentMetadata().googleWebClientId

    // Ensures the signed-in user's operational context: profile lookup, company and
    // membership records, pending invite acceptance, and active company selection.
    private suspend fun ensureOperationalContext(
        uid: String,
        email: String?,
        displayName: String?
    ) {
        // The profile is read once before any writes. Its stored activeCompanyId, not the values
        // this method writes, decides the company-selection rules below.
        val profileSnapshot = firestore.collection(COLLECTION_PROFILES).document(uid).get().await()
        // A null email becomes an empty string, which also skips the pending-invite query further
        // down.
        val normalizedEmail = email.orEmpty().trim().lowercase(Locale.ROOT)
        // Every user owns a personal company "company-<uid>" with membership id
        // "company-<uid>_<uid>". shouldPreferSharedQaCompany relies on the "company-" prefix.
        val defaultCompanyId = "company-$uid"
        val defaultCompanyName = buildDefaultCompanyName(
            displayName = displayName,
            email = normalizedEmail,
            firstName = profileSnapshot.getString("firstName"),
            lastName = profileSnapshot.getString("lastName"),
            username = profileSnapshot.getString("username")
        )
        val defaultCompanyCode = buildCompanyCode(defaultCompanyName, uid)
        val defaultMembershipId = "${defaultCompanyId}_$uid"
        // Fetched before any writes. It is null in production or when the shared company document
        // does not exist.
        val sharedQaCompany = fetchSharedQaCompanyIfAvailable()

        // Merged on every sign-in, so the name and code follow the user's current profile and
        // display name.
        firestore.collection(COLLECTION_COMPANIES).document(defaultCompanyId).set(
            mapOf(
                "name" to defaultCompanyName,
                "code" to defaultCompanyCode,
                "description" to "Active route company for SnapRack DSD work.",
                "createdBy" to uid,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).await()

        firestore.collection(COLLECTION_MEMBERSHIPS).document(defaultMembershipId).set(
            mapOf(
                "companyId" to defaultCompanyId,
                "companyName" to defaultCompanyName,
                "userId" to uid,
                "userEmail" to normalizedEmail,
                "role" to "owner",
                "status" to "active",
                "invitedBy" to uid,
                "invitedByEmail" to normalizedEmail,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).await()

        val pendingInvitesSnapshot = if (normalizedEmail.isBlank()) {
            null
        } else {
            firestore.collection(COLLECTION_COMPANY_INVITES)
                .whereEqualTo("invitedEmail", normalizedEmail)
                .whereEqualTo("status", "pending")
                .get()
                .await()
        }

        // The stored active company is kept when present. Otherwise the personal company is the
        // starting choice.
        var activeCompanyId = profileSnapshot.getString("activeCompanyId") ?: defaultCompanyId
        var activeCompanyName = profileSnapshot.getString("activeCompanyName") ?: defaultCompanyName

        // Each pending invite for this email becomes an active membership and is marked accepted.
        // Invites without companyId are skipped, and a missing role defaults to "driver".
        pendingInvitesSnapshot?.documents.orEmpty().forEach { inviteDocument ->
            val companyId = inviteDocument.getString("companyId") ?: return@forEach

            val companyName = inviteDocument.getString("companyName") ?: "SnapRack Ops"
            firestore.collection(COLLECTION_MEMBERSHIPS).document("${companyId}_$uid").set(
                mapOf(
                    "companyId" to companyId,
                    "companyName" to companyName,
                    "userId" to uid,
                    "userEmail" to normalizedEmail,
                    "role" to (inviteDocument.getString("role") ?: "driver"),
                    "status" to "active",
                    "invitedBy" to inviteDocument.getString("invitedBy").orEmpty(),
                    "invitedByEmail" to inviteDocument.getString("invitedByEmail").orEmpty(),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).await()

            inviteDocument.reference.set(
                mapOf(
                    "status" to "accepted",
                    "acceptedAt" to FieldValue.serverTimestamp(),
                    "acceptedBy" to uid
                ),
                SetOptions.merge()
            ).await()

            // Switches only when the stored profile had no active company. With several invites,
            // the last one processed wins.
            if (profileSnapshot.getString("activeCompanyId").isNullOrBlank()) {
                activeCompanyId = companyId
                activeCompanyName = companyName
            }
        }

        // Grants a manager membership in the shared QA company every time this runs outside
        // production.
        if (sharedQaCompany != null) {
            firestore.collection(COLLECTION_MEMBERSHIPS).document("${sharedQaCompany.id}_$uid").set(
                mapOf(
                    "companyId" to sharedQaCompany.id,
                    "companyName" to sharedQaCompany.name,
                    "userId" to uid,
                    "userEmail" to normalizedEmail,
                    "role" to "manager",
                    "status" to "active",
                    "invitedBy" to SHARED_QA_MANAGER_UID,
                    "invitedByEmail" to "qa-manager@demo.example",
                    "rootOrgId" to sharedQaCompany.id,
                    "orgId" to sharedQaCompany.id,
                    "orgPath" to listOf(sharedQaCompany.id),
                    "schemaVersion" to 1,
                    "isDeleted" to false,
                    "deletedAt" to null,
                    "deletedBy" to null,
                    "createdBy" to SHARED_QA_MANAGER_UID,
                    "updatedBy" to uid,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).await()

            // Decided from the stored profile value, not from the local variable. A user with no
            // stored company who just accepted an invite therefore still ends up on the shared QA
            // company.
            val shouldUseSharedQaCompany = shouldPreferSharedQaCompany(
                activeCompanyId = profileSnapshot.getString("activeCompanyId"),
                defaultCompanyId = defaultCompanyId
            )
            if (shouldUseSharedQaCompany) {
                activeCompanyId = sharedQaCompany.id
                activeCompanyName = sharedQaCompany.name
            }
        }

        // The same active company goes to both the users and profiles documents. The profile's
        // email is also replaced with the lowercased form.
        firestore.collection(COLLECTION_USERS).document(uid).set(
            mapOf(
                "activeCompanyId" to activeCompanyId,
                "activeCompanyName" to activeCompanyName,
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).await()

        firestore.collection(COLLECTION_PROFILES).document(uid).set(
            mapOf(
                "activeCompanyId" to activeCompanyId,
                "activeCompanyName" to activeCompanyName,
                "email" to normalizedEmail,
                "updatedTimestamp" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).await()

        // Seeds default flags for whichever company ended up active, so the flags observer sees
        // them right away.
        ensureDefaultRolloutFlags(activeCompanyId)
    }

    // The shared QA company is never offered in production.
    private suspend fun fetchSharedQaCompanyIfAvailable(): SharedQaCompany? {
        // Skips the shared company entirely in production without touching Firestore.
        if (runtimeResolver.currentEnvironment() == RuntimeEnvironment.Production) {
            return null
        }

        val document = firestore
            .collection(COLLECTION_COMPANIES)
            .document(SHARED_QA_COMPANY_ID)
            .get()
            .await()

        if (!document.exists()) {
            return null
        }

        // A blank or missing company name falls back to a fixed display name.
        return SharedQaCompany(
            id = document.id,
            name = document.getString("name")?.takeIf(String::isNotBlank) ?: "Harborview Vending Supply"
        )
    }

    /**
     * Examples: null, "" or the user's own default id give true, as does "company-xyz", another
     * user's personal company. A real company id such as "acme" gives false.
     */
    private fun shouldPreferSharedQaCompany(
        activeCompanyId: String?,
        defaultCompanyId: String?
    ): Boolean {
        val normalized = activeCompanyId?.trim()
        return normalized.isNullOrBlank() ||
            normalized == defaultCompanyId ||
            normalized.startsWith("company-")
    }

    /**
     * Runs one read per default flag, in sequence, and writes only those that are missing. Once a
     * document exists, later calls leave its status untouched.
     */
    private suspend fun ensureDefaultRolloutFlags(companyId: String) {
        defaultRolloutFlags.forEach { flag ->
            val flagRef = firestore
                .collection(COLLECTION_ROLLOUT_FLAGS)
                .document("${companyId}__${flag.key}")
            // Only missing flags are seeded, so a status set earlier survives sign-ins and updates.
            if (flagRef.get().await().exists()) return@forEach
            flagRef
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

    /**
     * Picks the first non-blank source in this order: profile first and last name, display name,
     * username, email local part, then "SnapRack". For example, first name "Ada" with no last name
     * gives "Ada's Ops".
     */
    private fun buildDefaultCompanyName(
        displayName: String?,
        email: String,
        firstName: String?,
        lastName: String?,
        username: String?
    ): String {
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

    /**
     * Non-alphanumeric runs become spaces. The first three words contribute up to three uppercase
     * letters each, and the result is capped at 12 characters. For example, "Ada Lovelace's Ops"
     * becomes "Ada Lovelace s Ops" and then "ADALOVS".
     */
    private fun buildCompanyCode(name: String, uid: String): String {
        val slug = name.replace(Regex("[^a-zA-Z0-9]+"), " ").trim()
        val base = slug.split(Regex("\\s+"))
            .take(3)
            .joinToString("") { token -> token.take(3).uppercase(Locale.ROOT) }
        val suffix = uid.take(6).uppercase(Locale.ROOT)
        // The uid prefix is used only when the name yields no letters or digits at all.
        return (base.ifBlank { suffix }).take(12)
    }

    // Bumps the per-user counter and records the reserved number in one transaction.
    private suspend fun reserveInvoiceSlot(uid: String): InvoiceNumberSlot {
        val userRef = firestore.collection(COLLECTION_USERS).document(uid)
        // Each reserved sequence number becomes a document in this subcollection under the user
        // document, which marks the number as taken.
        val counterRef = userRef.collection("invoiceNumbers")

        // Firestore may run this block several times under contention, so it only reads and writes
        // through the transaction and builds the slot from what it read.
        return firestore.runTransaction { transaction ->
            val userSnapshot = transaction.get(userRef)
            // A user with no counter yet starts at 0, so the first invoice gets sequence 1.
            val current = userSnapshot.getLong("invoiceCounter") ?: 0L
            val next = current + 1
            // Zero-pads to eight digits, so counter 41 becomes 42 and then "00000042". Values past
            // eight digits are not truncated.
            val numberSeq = next.toString().padStart(8, '0')
            val reservationRef = counterRef.document(numberSeq)
            val reservationSnapshot = transaction.get(reservationRef)

            // An existing reservation aborts the transaction. The exception comes back through
            // await and fails createInvoice.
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

            // The full number is "<uid>-<numberSeq>". The sequence alone repeats across users, so
            // the uid prefix is what makes the number unique.
            InvoiceNumberSlot(
                number = "$uid-$numberSeq",
                numberSeq = numberSeq
            )
        }.await()
    }

    /**
     * Collects every valid line into one batch, so all price updates land together. The batch is
     * committed only when at least one line passed the checks.
     */
    private suspend fun saveLocationItemPrices(locationId: String, lines: List<InvoiceLine>) {
        val batch = firestore.batch()
        var touched = false

        lines.forEach { line ->
            if (line.itemId.isBlank() || !line.price.isFinite() || line.price < 0) {
                return@forEach
            }

            touched = true
            batch.set(
                firestore
                    .collection(COLLECTION_LOCATIONS)
                    .document(locationId)
                    .collection(SUBCOLLECTION_ITEM_PRICES)
                    .document(line.itemId),
                mapOf(
                    "itemId" to line.itemId,
                    "price" to line.price,
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
        }

        if (touched) {
            batch.commit().await()
        }
    }

    /**
     * The creation time is sent as an ISO-8601 instant and the page format is fixed to "letter".
     * Exceptions propagate to createInvoice, which discards them. A missing or blank pdfURL in the
     * response returns null.
     */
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

        return response.optString("pdfURL").takeIf { it.isNotBlank() }
    }

    /**
     * id is always non-blank, because currentCompanyScope rejects a blank id, while the name may
     * be null.
     */
    private data class CurrentCompanyScope(
        val id: String,
        val name: String?
    )

    /**
     * A compile-time definition of one flag that ensureDefaultRolloutFlags seeds for every
     * company.
     */
    data class DefaultRolloutFlag(
        val key: String,
        val label: String,
        val description: String
    )

    /**
     * numberSeq is the eight-digit padded counter value, and number is that value prefixed with
     * the uid.
     */
    private data class InvoiceNumberSlot(
        val number: String,
        val numberSeq: String
    )

    // Pairs a company's id with its display name.
    private data class SharedQaCompany(
        val id: String,
        val name: String
    )

    private companion object {
        private const val TAG = "SnapRackRepository"
        private const val COLLECTION_USERS = "users"
        private const val COLLECTION_PROFILES = "profiles"
        private const val COLLECTION_MEMBERSHIPS = "memberships"
        private const val COLLECTION_COMPANY_INVITES = "companyInvites"
        private const val COLLECTION_ROLLOUT_FLAGS = "rolloutFlags"
        private const val COLLECTION_ROLLOUT_EVENTS = "rolloutEvents"
        private const val COLLECTION_USER_ACTION_EVENTS = "userActionEvents"
        private const val COLLECTION_COMPANIES = "companies"
        private const val COLLECTION_COUNTERS = "counters"
        private const val COLLECTION_ITEMS = "trackedItems"
        private const val SUBCOLLECTION_ITEM_PRICES = "itemPrices"
        private const val COLLECTION_LOCATIONS = "trackedLocations"
        /**
         * Read by the driver-activity observer and the deleteLocation usage check, and written by
         * createInvoice.
         */
        private const val COLLECTION_INVOICES = "trackedInvoices"
        private const val COLLECTION_FLEET_PRESENCE = "fleetPresence"
        private const val COLLECTION_RACK_SNAPSHOTS = "rackSnapshots"
        private const val SHARED_QA_COMPANY_ID = "qa-company"
        private const val SHARED_QA_COMPANY_NAME = "Demo Vending Supply"
        private const val SHARED_QA_MANAGER_UID = "qa-manager"
        private const val SHARED_QA_MANAGER_EMAIL = "qa.manager@demo.example"
        /**
         * Used for both checks in postAuthorizedJson: no signed-in user, or no usable ID token.
         */
        const val SHARED_INTAKE_AUTH_REQUIRED_MESSAGE =
            "Sign in is required before using shared SnapRack intake services."
        /**
         * Written as the platform and source type of fleet presence records created from this app.
         */
        const val PLATFORM_ANDROID = "android"
        const val PRESENCE_SOURCE_EVIDENCE = "evidence_checkin"
    }
}

/**
 * Returns null when the key is missing, JSON null or blank. For example, {"gtin": ""} gives null.
 * Non-string values are coerced, so 123 becomes "123".
 */
internal fun JSONObject.optNullableString(key: String): String? {
    return if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
}

/**
 * Returns null only for a missing key or JSON null. A value that cannot be read as a number falls
 * back to optLong's default of 0.
 */
internal fun JSONObject.optNullableLong(key: String): Long? {
    return if (!has(key) || isNull(key)) null else optLong(key)
}

private fun JSONObject.optNullableDouble(key: String): Double? {
    return if (!has(key) || isNull(key)) null else optDouble(key)
}

/**
 * name and an address object are required and throw when missing. Arrays are optional. Each
 * expectation needs an itemId, while required and enabled default to true. Coordinates and mapInfo
 * are null when absent or JSON null.
 */
internal fun JSONObject.toLocationDraft(): LocationDraft {
    val addressJson = getJSONObject("address")
    val coordsJson = if (has("coordinates") && !isNull("coordinates")) getJSONObject("coordinates") else null
    val mapInfoJson = if (has("mapInfo") && !isNull("mapInfo")) getJSONObject("mapInfo") else null
    val itemArray = optJSONArray("itemIds") ?: JSONArray()
    val rackArray = optJSONArray("rackIds") ?: JSONArray()
    val expectationArray = optJSONArray("itemExpectations") ?: JSONArray()

    return LocationDraft(
        name = getString("name"),
        address = LocationAddress(
            line1 = addressJson.optString("line1"),
            city = addressJson.optString("city"),
            state = addressJson.optString("state"),
            postalCode = addressJson.optString("postalCode"),
            country = addressJson.optString("country")
        ),
        itemIds = (0 until itemArray.length()).map(itemArray::getString),
        itemExpectations = (0 until expectationArray.length()).map(expectationArray::getJSONObject).map {
            LocationItemExpectation(
                it.getString("itemId"), it.optString("label"), it.optBoolean("required", true),
                it.optBoolean("enabled", true), it.optNullableString("instruction"),
            )
        },
        rackIds = (0 until rackArray.length()).map(rackArray::getString),
        coordinates = coordsJson?.let {
            // A missing latitude or longitude inside a present coordinates object becomes NaN
            // through optDouble, not null.
            GeoPointValue(latitude = it.optDouble("latitude"), longitude = it.optDouble("longitude"))
        },
        notes = optNullableString("notes"),
        mapInfo = mapInfoJson?.let {
            LocationMapInfo(
                name = it.optString("name"),
                phoneNumber = it.optNullableString("phoneNumber"),
                url = it.optNullableString("url"),
                placemark = it.optString("placemark")
            )
        }
    )
}

/**
 * analysisDetails is required. Counts default to 0. One malformed location entry throws and fails
 * the whole parse, so no partial list is returned.
 */
internal fun JSONObject.toLocationIntakeAnalysis(): LocationIntakeAnalysis {
    val detailsJson = getJSONObject("analysisDetails")
    val locationsArray = optJSONArray("locations") ?: JSONArray()
    val locations = (0 until locationsArray.length()).map { idx ->
        locationsArray.getJSONObject(idx).toLocationDraft()
    }
    return LocationIntakeAnalysis(
        locations = locations,
        analysisDetails = LocationAnalysisDetails(
            sourceType = detailsJson.optString("sourceType"),
            processedAt = detailsJson.optNullableString("processedAt"),
            extractedRecordCount = detailsJson.optInt("extractedRecordCount", 0),
            geocodedCount = detailsJson.optInt("geocodedCount", 0),
            duplicateCandidateCount = detailsJson.optInt("duplicateCandidateCount", 0),
            comments = detailsJson.optString("comments")
        )
    )
}

/**
 * Null notes, coordinates, mapInfo and instructions are left out of the object, because put with a
 * null value removes the key. This is the shape toLocationDraft reads back.
 */
internal fun LocationDraft.toJson(): JSONObject {
    return JSONObject()
        .put("name", name)
        .put(
            "address",
            JSONObject()
                .put("line1", address.line1)
                .put("city", address.city)
                .put("state", address.state)
                .put("postalCode", address.postalCode)
                .put("country", address.country)
        )
        .put("itemIds", JSONArray(itemIds))
        .put(
            "itemExpectations",
            JSONArray(
                itemExpectations.map {
                    JSONObject().put("itemId", it.itemId).put("label", it.label).put("required", it.required)
                        .put("enabled", it.enabled).put("instruction", it.instruction)
                }
            )
        )
        .put("rackIds", JSONArray(rackIds))
        .put("notes", notes)
        .put(
            "coordinates",
            coordinates?.let {
                JSONObject().put("latitude", it.latitude).put("longitude", it.longitude)
            }
        )
        .put(
            "mapInfo",
            mapInfo?.let {
                JSONObject()
                    .put("name", it.name)
                    .put("phoneNumber", it.phoneNumber)
                    .put("url", it.url)
                    .put("placemark", it.placemark)
            }
        )
}

/**
 * Never returns null. Missing text fields become empty strings and a missing coinCount becomes 0.
 * The optional fields stay null.
 */
internal fun DocumentSnapshot.toUserProfile(uid: String): UserProfile {
    return UserProfile(
        id = uid,
        email = getString("email").orEmpty(),
        username = getString("username").orEmpty(),
        firstName = getString("firstName").orEmpty(),
        lastName = getString("lastName").orEmpty(),
        bio = getString("bio").orEmpty(),
        imageResource = getString("imageResource"),
        phoneNumber = getString("phoneNumber"),
        coinCount = getLong("coinCount") ?: 0L,
        activeCompanyId = getString("activeCompanyId"),
        activeCompanyName = getString("activeCompanyName")
    )
}

/**
 * The early returns inside the argument list leave the whole function with null when companyId or
 * userId is missing. Blank companyName, role and status default to "SnapRack Ops", "driver" and
 * "active". The org fields fall back to companyId.
 */
internal fun DocumentSnapshot.toCompanyMembership(): CompanyMembership? {
    return CompanyMembership(
        id = id,
        companyId = getString("companyId") ?: return null,
        companyName = getString("companyName").orEmpty().ifBlank { "SnapRack Ops" },
        userId = getString("userId") ?: return null,
        userEmail = getString("userEmail").orEmpty(),
        role = getString("role").orEmpty().ifBlank { "driver" },
        status = getString("status").orEmpty().ifBlank { "active" },
        rootOrgId = getString("rootOrgId") ?: getString("companyId").orEmpty(),
        orgId = getString("orgId") ?: getString("companyId").orEmpty(),
        orgPath = (get("orgPath") as? List<*>)?.filterIsInstance<String>() ?: listOf(getString("companyId").orEmpty()),
        schemaVersion = getLong("schemaVersion"),
        isDeleted = getBoolean("isDeleted") ?: false,
        deletedAt = get("deletedAt").toDateValueOrNull(),
        deletedBy = getString("deletedBy"),
        createdAt = get("createdAt").toDateValueOrNull(),
        updatedAt = get("updatedAt").toDateValueOrNull(),
        createdBy = getString("createdBy"),
        updatedBy = getString("updatedBy")
    )
}

/**
 * Only companyId is required. createdAt and acceptedAt use toDateValue, so a missing timestamp
 * becomes the epoch rather than null.
 */
internal fun DocumentSnapshot.toCompanyInvite(): CompanyInvite? {
    return CompanyInvite(
        id = id,
        companyId = getString("companyId") ?: return null,
        companyName = getString("companyName").orEmpty().ifBlank { "SnapRack Ops" },
        invitedEmail = getString("invitedEmail").orEmpty(),
        role = getString("role").orEmpty().ifBlank { "driver" },
        status = getString("status").orEmpty().ifBlank { "pending" },
        invitedByEmail = getString("invitedByEmail").orEmpty(),
        createdAt = get("createdAt").toDateValue(),
        acceptedAt = get("acceptedAt").toDateValue(),
        rootOrgId = getString("rootOrgId") ?: getString("companyId").orEmpty(),
        orgId = getString("orgId") ?: getString("companyId").orEmpty(),
        orgPath = (get("orgPath") as? List<*>)?.filterIsInstance<String>() ?: listOf(getString("companyId").orEmpty()),
        schemaVersion = getLong("schemaVersion"),
        isDeleted = getBoolean("isDeleted") ?: false,
        deletedAt = get("deletedAt").toDateValueOrNull(),
        deletedBy = getString("deletedBy"),
        updatedAt = get("updatedAt").toDateValueOrNull(),
        updatedBy = getString("updatedBy")
    )
}

/**
 * Requires companyId and key. A blank label shows the key instead, a blank status reads as "off",
 * and a blank lineage reads as "manual".
 */
internal fun DocumentSnapshot.toRolloutFlagSetting(): RolloutFlagSetting? {
    return RolloutFlagSetting(
        id = id,
        companyId = getString("companyId") ?: return null,
        key = getString("key") ?: return null,
        label = getString("label").orEmpty().ifBlank { getString("key").orEmpty() },
        description = getString("description").orEmpty(),
        status = getString("status").orEmpty().ifBlank { "off" },
        lineageLabel = getString("lineageLabel").orEmpty().ifBlank { "manual" },
        companyName = getString("companyName"),
        rootOrgId = getString("rootOrgId") ?: getString("companyId").orEmpty(),
        orgId = getString("orgId") ?: getString("companyId").orEmpty(),
        orgPath = (get("orgPath") as? List<*>)?.filterIsInstance<String>() ?: listOf(getString("companyId").orEmpty()),
        schemaVersion = getLong("schemaVersion"),
        isDeleted = getBoolean("isDeleted") ?: false,
        deletedAt = get("deletedAt").toDateValueOrNull(),
        deletedBy = getString("deletedBy"),
        createdAt = get("createdAt").toDateValueOrNull(),
        updatedAt = get("updatedAt").toDateValueOrNull(),
        createdBy = getString("createdBy"),
        updatedBy = getString("updatedBy")
    )
}

/**
 * companyId, locationName and imageUrl are required; without any of them the document is skipped.
 */
internal fun DocumentSnapshot.toRackSnapshot(): RackSnapshot? {
    val companyIdValue = getString("companyId") ?: return null
    val locationNameValue = getString("locationName") ?: return null
    val legacyImageUrl = getString("imageUrl") ?: return null
    val photosValue = get("photos") as? List<*>
    val primaryPhotoValue = get("primaryPhoto") as? Map<*, *>

    // Photo entries without a string url are dropped. A missing id becomes "photo-<n>", counted
    // from 1, so the second entry gets "photo-2".
    var photos = photosValue?.mapIndexedNotNull { index, rawValue ->
        val photoMap = rawValue as? Map<*, *> ?: return@mapIndexedNotNull null
        val url = photoMap["url"] as? String ?: return@mapIndexedNotNull null
        RackSnapshotPhoto(
            id = photoMap["id"] as? String ?: "photo-${index + 1}",
            url = url,
            label = photoMap["label"] as? String
        )
    }.orEmpty()

    // The primary photo comes from primaryPhoto when it has a url, otherwise from the first parsed
    // photo.
    var primaryPhoto = primaryPhotoValue?.let { primaryMap ->
        val url = primaryMap["url"] as? String ?: return@let null
        RackSnapshotPhoto(
            id = primaryMap["id"] as? String ?: "photo-primary",
            url = url,
            label = primaryMap["label"] as? String
        )
    } ?: photos.firstOrNull()

    // Documents with no usable photos get one synthetic photo built from imageUrl, so photos is
    // never empty.
    if (photos.isEmpty()) {
        photos = listOf(
            RackSnapshotPhoto(
                id = "legacy-primary",
                url = legacyImageUrl,
                label = null
            )
        )
    }

    // If there is still no primary photo, it is built from imageUrl with id "legacy-primary", so
    // primaryPhoto is never null.
    if (primaryPhoto == null) {
        primaryPhoto = RackSnapshotPhoto(
            id = "legacy-primary",
            url = legacyImageUrl,
            label = null
        )
    }

    // Suggestions need a label. A missing confidence becomes 0.0 and a missing source becomes
    // "location_expectation".
    val missingSuggestions = (get("suggestedMissingItems") as? List<*>)?.mapNotNull { rawValue ->
        val suggestionMap = rawValue as? Map<*, *> ?: return@mapNotNull null
        val label = suggestionMap["label"] as? String ?: return@mapNotNull null
        RackMissingItemSuggestion(
            itemId = suggestionMap["itemId"] as? String,
            label = label,
            confidence = (suggestionMap["confidence"] as? Number)?.toDouble() ?: 0.0,
            source = suggestionMap["source"] as? String ?: "location_expectation",
            instruction = suggestionMap["instruction"] as? String
        )
    }.orEmpty()

    val repeatAttention = (get("repeatMissingAttention") as? Map<*, *>)?.let { rawAttention ->
        RackRepeatMissingAttention(
            active = rawAttention["active"] as? Boolean ?: false,
            repeatedLabels = (rawAttention["repeatedLabels"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
            occurrenceCount = (rawAttention["occurrenceCount"] as? Number)?.toInt() ?: 0,
            windowDays = (rawAttention["windowDays"] as? Number)?.toInt() ?: 21,
            note = rawAttention["note"] as? String ?: ""
        )
    }

    // operatorNote falls back to note. reviewStatus falls back to the raw reviewDisposition, which
    // can be null, while reviewDisposition itself defaults to "pending".
    return RackSnapshot(
        id = id,
        companyId = companyIdValue,
        locationId = getString("locationId"),
        locationName = locationNameValue,
        photos = photos,
        primaryPhoto = primaryPhoto,
        imageUrl = legacyImageUrl,
        operatorNote = getString("operatorNote") ?: getString("note").orEmpty(),
        note = getString("note").orEmpty(),
        aiSummary = getString("aiSummary").orEmpty(),
        aiStatus = getString("aiStatus").orEmpty().ifBlank { "off" },
        aiConfidence = getDouble("aiConfidence") ?: 0.0,
        aiSuggestionStatus = getString("aiSuggestionStatus").orEmpty().ifBlank { "unavailable" },
        lineageLabel = getString("lineageLabel").orEmpty().ifBlank { "manual" },
        suggestedMissingItems = missingSuggestions,
        suggestedComment = getString("suggestedComment"),
        reviewDisposition = getString("reviewDisposition").orEmpty().ifBlank { "pending" },
        reviewedComment = getString("reviewedComment"),
        reviewedBy = getString("reviewedBy"),
        reviewedAt = get("reviewedAt").toDateValueOrNull(),
        repeatMissingAttention = repeatAttention,
        rackCondition = getString("rackCondition"),
        reviewStatus = getString("reviewStatus") ?: getString("reviewDisposition"),
        routeZone = getString("routeZone"),
        capturedBy = getString("capturedBy").orEmpty(),
        capturedAt = get("capturedAt").toDateValue(),
        companyName = getString("companyName"),
        rootOrgId = getString("rootOrgId") ?: getString("companyId").orEmpty(),
        orgId = getString("orgId") ?: getString("companyId").orEmpty(),
        orgPath = (get("orgPath") as? List<*>)?.filterIsInstance<String>() ?: listOf(getString("companyId").orEmpty()),
        schemaVersion = getLong("schemaVersion"),
        isDeleted = getBoolean("isDeleted") ?: false,
        deletedAt = get("deletedAt").toDateValueOrNull(),
        deletedBy = getString("deletedBy"),
        createdAt = get("createdAt").toDateValueOrNull(),
        updatedAt = get("updatedAt").toDateValueOrNull(),
        createdBy = getString("createdBy"),
        updatedBy = getString("updatedBy")
    )
}

/**
 * Requires userId and companyId. Coordinates are read from "lat"/"lng" first, then from
 * "latitude"/"longitude". Blank role, sourceType and platform get defaults.
 */
internal fun DocumentSnapshot.toFleetPresenceRecord(): FleetPresenceRecord? {
    return FleetPresenceRecord(
        id = id,
        userId = getString("userId") ?: return null,
        companyId = getString("companyId") ?: return null,
        role = getString("role").orEmpty().ifBlank { "driver" },
        latitude = getDouble("lat") ?: getDouble("latitude"),
        longitude = getDouble("lng") ?: getDouble("longitude"),
        accuracyM = getDouble("accuracyM"),
        sourceType = getString("sourceType").orEmpty().ifBlank { "manual_checkin" },
        locationId = getString("locationId"),
        locationName = getString("locationName"),
        updatedAt = get("updatedAt").toDateValueOrNull(),
        platform = getString("platform").orEmpty().ifBlank { "android" },
        heading = getDouble("heading"),
        speed = getDouble("speed"),
        companyName = getString("companyName"),
        rootOrgId = getString("rootOrgId") ?: getString("companyId").orEmpty(),
        orgId = getString("orgId") ?: getString("companyId").orEmpty(),
        orgPath = (get("orgPath") as? List<*>)?.filterIsInstance<String>() ?: listOf(getString("companyId").orEmpty()),
        schemaVersion = getLong("schemaVersion"),
        isDeleted = getBoolean("isDeleted") ?: false,
        deletedAt = get("deletedAt").toDateValueOrNull(),
        deletedBy = getString("deletedBy"),
        createdAt = get("createdAt").toDateValueOrNull(),
        updatedBy = getString("updatedBy")
    )
}

/**
 * Requires companyId, userId and actionType. Metadata keeps only string keys with non-null values
 * and stores each value as a string, so {"count": 3} becomes {"count": "3"}.
 */
internal fun DocumentSnapshot.toUserActionEvent(): UserActionEvent? {
    return UserActionEvent(
        id = id,
        companyId = getString("companyId") ?: return null,
        userId = getString("userId") ?: return null,
        userDisplayName = getString("userDisplayName"),
        userEmail = getString("userEmail"),
        actionType = getString("actionType") ?: return null,
        locationId = getString("locationId"),
        locationName = getString("locationName"),
        surface = getString("surface"),
        metadata = (get("metadata") as? Map<*, *>)?.mapNotNull { (key, value) ->
            (key as? String)?.let { name -> value?.let { name to it.toString() } }
        }?.toMap().orEmpty(),
        occurredAt = get("occurredAt").toDateValue(),
        companyName = getString("companyName"),
        rootOrgId = getString("rootOrgId") ?: getString("companyId").orEmpty(),
        orgId = getString("orgId") ?: getString("companyId").orEmpty(),
        orgPath = (get("orgPath") as? List<*>)?.filterIsInstance<String>() ?: listOf(getString("companyId").orEmpty()),
        schemaVersion = getLong("schemaVersion"),
        isDeleted = getBoolean("isDeleted") ?: false,
        deletedAt = get("deletedAt").toDateValueOrNull(),
        deletedBy = getString("deletedBy"),
        createdAt = get("createdAt").toDateValueOrNull(),
        updatedAt = get("updatedAt").toDateValueOrNull(),
        createdBy = getString("createdBy"),
        updatedBy = getString("updatedBy")
    )
}

/**
 * Aggregates one summary per member and returns the list sorted by most recent invoice. Invoices
 * are skipped when their creator is missing or not in memberships, or when they carry a different
 * non-blank companyId; a blank companyId still counts. Members without invoices are added with
 * zero totals.
 */
internal fun buildDriverActivity(
    companyId: String,
    memberships: List<CompanyMembership>,
    profilesByUserId: Map<String, UserProfile>,
    invoices: List<Invoice>
): List<DriverActivitySummary> {
    val memberMap = memberships.associateBy { it.userId }
    val activityMap = linkedMapOf<String, DriverActivitySummary>()

    invoices.forEach { invoice ->
        val creatorId = invoice.createdBy ?: return@forEach
        val membership = memberMap[creatorId] ?: return@forEach
        if (!invoice.companyId.isNullOrBlank() && invoice.companyId != companyId) return@forEach

        val profile = profilesByUserId[creatorId]
        val current = activityMap[creatorId]
        // The name is fixed from the creator's first invoice onward. It prefers first and last
        // name, then username, then the membership email, then the uid.
        val userName = when {
            current != null -> current.userName
            !profile?.firstName.isNullOrBlank() || !profile?.lastName.isNullOrBlank() ->
                listOf(profile?.firstName, profile?.lastName).filterNot { it.isNullOrBlank() }.joinToString(" ")
            else -> profile?.username ?: membership.userEmail.ifBlank { creatorId }
        }
        val userEmail = membership.userEmail.ifBlank { profile?.email.orEmpty() }

        // Accumulates the invoice count and the subtotal sum, and keeps the latest createdAt with
        // its location name. For example, 10.0 at "North" and a later 5.5 at "South" give count 2,
        // total 15.5 and location "South". lastInvoiceAt is non-null from the first invoice on.
        activityMap[creatorId] = (current ?: DriverActivitySummary(
            userId = creatorId,
            userName = userName,
            userEmail = userEmail,
            companyId = companyId,
            companyName = membership.companyName,
            role = membership.role,
            membershipStatus = membership.status,
            invoiceCount = 0,
            totalSales = 0.0,
            lastInvoiceAt = null,
            lastLocationName = null
        )).copy(
            invoiceCount = (current?.invoiceCount ?: 0) + 1,
            totalSales = (current?.totalSales ?: 0.0) + invoice.subtotal,
            lastInvoiceAt = if (current == null || invoice.createdAt.after(current.lastInvoiceAt)) invoice.createdAt else current.lastInvoiceAt,
            lastLocationName = if (current == null || invoice.createdAt.after(current.lastInvoiceAt)) invoice.locationName else current.lastLocationName
        )
    }

    // Members already added from invoices are left as they are. The rest get an entry with zero
    // invoices and no last location.
    memberships.forEach { membership ->
        if (activityMap.containsKey(membership.userId)) return@forEach
        val profile = profilesByUserId[membership.userId]
        val userName = when {
            !profile?.firstName.isNullOrBlank() || !profile?.lastName.isNullOrBlank() ->
                listOf(profile?.firstName, profile?.lastName).filterNot { it.isNullOrBlank() }.joinToString(" ")
            else -> profile?.username ?: membership.userEmail.ifBlank { membership.userId }
        }
        activityMap[membership.userId] = DriverActivitySummary(
            userId = membership.userId,
            userName = userName,
            userEmail = membership.userEmail.ifBlank { profile?.email.orEmpty() },
            companyId = companyId,
            companyName = membership.companyName,
            role = membership.role,
            membershipStatus = membership.status,
            invoiceCount = 0,
            totalSales = 0.0,
            lastInvoiceAt = null,
            lastLocationName = null
        )
    }

    // Members without invoices sort as time 0, below everyone who has one. Equal times are ordered
    // by lowercase user name.
    return activityMap.values.sortedWith(
        compareByDescending<DriverActivitySummary> { it.lastInvoiceAt?.time ?: 0L }
            .thenBy { it.userName.lowercase() }
    )
}

/**
 * Reads the snake_case fields that createItem writes, with camelCase fallbacks. createdAt and
 * updatedAt check camelCase first, then snake_case. orgPath stays null when missing.
 */
internal fun DocumentSnapshot.toItem(): Item {
    return Item(
        id = id,
        name = getString("name").orEmpty(),
        gtin = getString("gtin"),
        upc = getString("upc"),
        internalCode = getString("internal_code") ?: getString("internalCode"),
        category = getString("category"),
        casePack = getLong("casePack"),
        unitsPerCase = getLong("unitsPerCase"),
        defaultUnitPrice = getDouble("defaultUnitPrice"),
        count = getLong("count"),
        notes = getString("notes"),
        itemImageUrl = getString("item_image_url") ?: getString("itemImageUrl"),
        companyId = getString("companyId"),
        companyName = getString("companyName"),
        rootOrgId = getString("rootOrgId") ?: getString("companyId"),
        orgId = getString("orgId") ?: getString("companyId"),
        orgPath = (get("orgPath") as? List<*>)?.filterIsInstance<String>(),
        schemaVersion = getLong("schemaVersion"),
        isDeleted = getBoolean("isDeleted") ?: false,
        deletedAt = get("deletedAt").toDateValueOrNull(),
        deletedBy = getString("deletedBy"),
        createdAt = get("createdAt").toDateValueOrNull() ?: get("created_at").toDateValueOrNull(),
        updatedAt = get("updatedAt").toDateValueOrNull() ?: get("updated_at").toDateValueOrNull(),
        createdBy = getString("createdBy"),
        updatedBy = getString("updatedBy")
    )
}

/**
 * Address parts default to empty strings. Expectations need both itemId and label, which is
 * stricter than toLocationDraft. Coordinates may be stored as a GeoPoint or as a
 * latitude/longitude map.
 */
internal fun DocumentSnapshot.toLocation(): Location {
    val addressMap = get("address") as? Map<*, *> ?: emptyMap<String, Any>()
    val coordinateValue = get("coordinates")
    val itemIds = (get("itemIds") as? List<*>)?.filterIsInstance<String>().orEmpty()
    val itemExpectations = (get("itemExpectations") as? List<*>)?.mapNotNull { raw ->
        val itemMap = raw as? Map<*, *> ?: return@mapNotNull null
        val itemId = itemMap["itemId"] as? String ?: return@mapNotNull null
        val label = itemMap["label"] as? String ?: return@mapNotNull null
        LocationItemExpectation(
            itemId = itemId,
            label = label,
            required = itemMap["required"] as? Boolean ?: true,
            enabled = itemMap["enabled"] as? Boolean ?: true,
            instruction = itemMap["instruction"] as? String
        )
    }.orEmpty()
    val rackIds = (get("rackIds") as? List<*>)?.filterIsInstance<String>().orEmpty()
    val mapInfoMap = get("mapInfo") as? Map<*, *>
    return Location(
        id = id,
        name = getString("name").orEmpty(),
        address = LocationAddress(
            line1 = addressMap["line1"] as? String ?: "",
            city = addressMap["city"] as? String ?: "",
            state = addressMap["state"] as? String ?: "",
            postalCode = addressMap["postalCode"] as? String ?: "",
            country = addressMap["country"] as? String ?: ""
        ),
        itemIds = itemIds,
        itemExpectations = itemExpectations,
        rackIds = rackIds,
        coordinates = coordinateValue.toGeoPointValue(),
        notes = getString("notes"),
        mapInfo = mapInfoMap?.let {
            LocationMapInfo(
                name = it["name"] as? String ?: "",
                phoneNumber = it["phoneNumber"] as? String,
                url = it["url"] as? String,
                placemark = it["placemark"] as? String ?: ""
            )
        },
        accountType = getString("accountType"),
        routeZone = getString("routeZone"),
        deliveryWindow = getString("deliveryWindow"),
        stopSequence = getLong("stopSequence"),
        companyId = getString("companyId"),
        companyName = getString("companyName"),
        rootOrgId = getString("rootOrgId") ?: getString("companyId"),
        orgId = getString("orgId") ?: getString("companyId"),
        orgPath = (get("orgPath") as? List<*>)?.filterIsInstance<String>(),
        schemaVersion = getLong("schemaVersion"),
        isDeleted = getBoolean("isDeleted") ?: false,
        deletedAt = get("deletedAt").toDateValueOrNull(),
        deletedBy = getString("deletedBy"),
        createdAt = get("createdAt").toDateValueOrNull(),
        updatedAt = get("updatedAt").toDateValueOrNull(),
        createdBy = getString("createdBy"),
        updatedBy = getString("updatedBy")
    )
}

/**
 * units falls back to "quantity" and then 0. The multiplier defaults to base unit "each" with
 * factor 1, and countingMode defaults to "eachMode". The PDF URL is read from "pdfURL", then
 * "pdfUrl". A missing createdAt becomes the epoch.
 */
internal fun DocumentSnapshot.toInvoice(): Invoice {
    val lines = (get("lines") as? List<*>).orEmpty().mapNotNull { raw ->
        val map = raw as? Map<*, *> ?: return@mapNotNull null
        val multiplier = map["multiplier"] as? Map<*, *>
        InvoiceLine(
            itemId = map["itemId"] as? String ?: "",
            nameSnapshot = map["nameSnapshot"] as? String ?: "",
            units = (map["units"] as? Number)?.toLong() ?: (map["quantity"] as? Number)?.toLong() ?: 0L,
            price = (map["price"] as? Number)?.toDouble() ?: 0.0,
            multiplier = UnitMultiplier(
                baseUnit = multiplier?.get("baseUnit") as? String ?: "each",
                factor = (multiplier?.get("factor") as? Number)?.toLong() ?: 1L
            ),
            countingMode = map["countingMode"] as? String ?: "eachMode",
            internalCode = map["internalCode"] as? String,
            unitsPerCase = (map["unitsPerCase"] as? Number)?.toLong(),
            priceSource = map["priceSource"] as? String,
            creditReason = map["creditReason"] as? String
        )
    }
    return Invoice(
        id = id,
        number = getString("number").orEmpty(),
        numberSeq = getString("numberSeq"),
        createdAt = get("createdAt").toDateValue(),
        createdBy = getString("createdBy"),
        companyId = getString("companyId"),
        companyName = getString("companyName"),
        locationId = getString("locationId").orEmpty(),
        locationName = getString("locationName").orEmpty(),
        subtotal = getDouble("subtotal") ?: 0.0,
        pdfUrl = getString("pdfURL") ?: getString("pdfUrl"),
        kind = getString("kind") ?: "sale",
        lines = lines,
        accountType = getString("accountType"),
        routeZone = getString("routeZone"),
        stopSequence = getLong("stopSequence"),
        deliveryWindow = getString("deliveryWindow"),
        priceSource = getString("priceSource"),
        creditReason = getString("creditReason"),
        rootOrgId = getString("rootOrgId") ?: getString("companyId"),
        orgId = getString("orgId") ?: getString("companyId"),
        orgPath = (get("orgPath") as? List<*>)?.filterIsInstance<String>(),
        schemaVersion = getLong("schemaVersion"),
        isDeleted = getBoolean("isDeleted") ?: false,
        deletedAt = get("deletedAt").toDateValueOrNull(),
        deletedBy = getString("deletedBy"),
        updatedAt = get("updatedAt").toDateValueOrNull(),
        updatedBy = getString("updatedBy")
    )
}

/**
 * Never returns null. Firestore Timestamps, Dates, epoch milliseconds, ISO-8601 strings and
 * seconds/nanoseconds maps are all converted, and anything else becomes the epoch.
 */
private fun Any?.toDateValue(): Date {
    return when (this) {
        is Timestamp -> toDate()
        is Date -> this
        is Number -> Date(toLong())
        is String -> runCatching { Date.from(Instant.parse(this)) }.getOrElse {
            // A string that is not ISO-8601 is tried as epoch milliseconds, so "1500" is 1.5
            // seconds after the epoch. Text that fits neither form becomes the epoch.
            runCatching { Date(toLong()) }.getOrDefault(Date(0))
        }
        // Serialized timestamps carry seconds plus nanoseconds (or nanos)
        is Map<*, *> -> {
            val seconds = this["seconds"] as? Number
            val nanos = this["nanoseconds"] as? Number ?: this["nanos"] as? Number
            if (seconds != null) {
                // Nanoseconds are cut down to whole milliseconds. For example, {seconds: 1,
                // nanoseconds: 500000000} gives 1500 ms.
                Date(seconds.toLong() * 1000 + ((nanos?.toLong() ?: 0L) / 1_000_000))
            } else {
                Date(0)
            }
        }
        else -> Date(0)
    }
}

/**
 * Only a missing value stays null. Any non-null value, even one that cannot be read, still becomes
 * a Date.
 */
private fun Any?.toDateValueOrNull(): Date? = this?.toDateValue()

/**
 * A GeoPoint is copied as it is. A map needs numeric latitude and longitude, and if either is
 * missing the result is null.
 */
private fun Any?.toGeoPointValue(): GeoPointValue? {
    return when (this) {
        is GeoPoint -> GeoPointValue(latitude = latitude, longitude = longitude)
        is Map<*, *> -> {
            val latitude = this["latitude"] as? Number ?: return null
            val longitude = this["longitude"] as? Number ?: return null
            GeoPointValue(latitude = latitude.toDouble(), longitude = longitude.toDouble())
        }
        else -> null
    }
}
