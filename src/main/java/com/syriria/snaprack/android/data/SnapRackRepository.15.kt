package com.syriria.snaprack.android.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.GeoPoint
import java.time.Instant
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.optNullableString(key: String): String? {
    // Blank strings are treated the same as missing or JSON null.
    return if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
}

internal fun JSONObject.optNullableLong(key: String): Long? {
    // Missing or null gives null, but a present non-numeric value gives 0 from optLong.
    return if (!has(key) || isNull(key)) null else optLong(key)
}

private fun JSONObject.optNullableDouble(key: String): Double? {
    return if (!has(key) || isNull(key)) null else optDouble(key)
}

internal fun JSONObject.toLocationDraft(): LocationDraft {
    // The address object and name are required, and a missing one throws JSONException; everything
    // else is optional.
    val addressJson = getJSONObject("address")
    val coordsJson = if (has("coordinates") && !isNull("coordinates")) getJSONObject("coordinates") else null
    val mapInfoJson = if (has("mapInfo") && !isNull("mapInfo")) getJSONObject("mapInfo") else null
    // Missing item or rack id arrays become empty lists, but a non-string element throws in
    // getString.
    val itemArray = optJSONArray("itemIds") ?: JSONArray()
    val rackArray = optJSONArray("rackIds") ?: JSONArray()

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
        rackIds = (0 until rackArray.length()).map(rackArray::getString),
        coordinates = coordsJson?.let {
            // Missing latitude or longitude inside a present coordinates object become NaN, not
            // null.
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

internal fun JSONObject.toLocationIntakeAnalysis(): LocationIntakeAnalysis {
    // analysisDetails is required; its counts default to 0 when absent.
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
 * Null notes, coordinates or mapInfo are removed by JSONObject.put rather than written as JSON
 * null, and toLocationDraft reads a missing key as null, so the round trip keeps them null.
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

internal fun com.google.firebase.firestore.DocumentSnapshot.toUserProfile(uid: String): UserProfile {
    return UserProfile(
        uid = uid,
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

internal fun com.google.firebase.firestore.DocumentSnapshot.toCompanyMembership(): CompanyMembership? {
    // Memberships without companyId or userId are discarded by returning null from inside the
    // constructor call.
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

internal fun com.google.firebase.firestore.DocumentSnapshot.toCompanyInvite(): CompanyInvite? {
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

internal fun com.google.firebase.firestore.DocumentSnapshot.toRolloutFlagSetting(): RolloutFlagSetting? {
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

internal fun com.google.firebase.firestore.DocumentSnapshot.toRackSnapshot(): RackSnapshot? {
    val companyIdValue = getString("companyId") ?: return null
    val locationNameValue = getString("locationName") ?: return null
    // A document without imageUrl is skipped entirely, even when it carries a photos list.
    val legacyImageUrl = getString("imageUrl") ?: return null
    val photosValue = get("photos") as? List<*>
    val primaryPhotoValue = get("primaryPhoto") as? Map<*, *>

    // Entries that are not maps or lack a string url are dropped, but the generated id uses the
    // original index, so ids stay tied to list position: a valid third entry without an id gets
    // "photo-3" even if earlier entries were skipped.
    var photos = photosValue?.mapIndexedNotNull { index, rawValue ->
        val photoMap = rawValue as? Map<*, *> ?: return@mapIndexedNotNull null
        val url = photoMap["url"] as? String ?: return@mapIndexedNotNull null
        RackSnapshotPhoto(
            id = photoMap["id"] as? String ?: "photo-${index + 1}",
            url = url,
            label = photoMap["label"] as? String
        )
    }.orEmpty()

    // When primaryPhoto is absent or has no url, the first parsed photo is used instead, before
    // the legacy fallback below is considered.
    var primaryPhoto = primaryPhotoValue?.let { primaryMap ->
        val url = primaryMap["url"] as? String ?: return@let null
        RackSnapshotPhoto(
            id = primaryMap["id"] as? String ?: "photo-primary",
            url = url,
            label = primaryMap["label"] as? String
        )
    } ?: photos.firstOrNull()

    // Legacy documents with only imageUrl still yield one photo, so photos is never empty in the
    // result.
    if (photos.isEmpty()) {
        photos = listOf(
            RackSnapshotPhoto(
                id = "legacy-primary",
                url = legacyImageUrl,
                label = null
            )
        )
    }

    // This only runs when both primaryPhoto and photos were unusable, so primaryPhoto is never
    // null in the result and matches the legacy photo.
    if (primaryPhoto == null) {
        primaryPhoto = RackSnapshotPhoto(
            id = "legacy-primary",
            url = legacyImageUrl,
            label = null
        )
    }

    // Suggestions without a string label are dropped; confidence defaults to 0.0.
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

    // Missing attention stays null, while a present but partial map fills defaults, including a
    // 21-day window.
    val repeatAttention = (get("repeatMissingAttention") as? Map<*, *>)?.let { rawAttention ->
        RackRepeatMissingAttention(
            active = rawAttention["active"] as? Boolean ?: false,
            repeatedLabels = (rawAttention["repeatedLabels"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
            occurrenceCount = (rawAttention["occurrenceCount"] as? Number)?.toInt() ?: 0,
            windowDays = (rawAttention["windowDays"] as? Number)?.toInt() ?: 21,
            note = rawAttention["note"] as? String ?: ""
        )
    }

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

internal fun com.google.firebase.firestore.DocumentSnapshot.toFleetPresenceRecord(): FleetPresenceRecord? {
    return FleetPresenceRecord(
        id = id,
        userId = getString("userId") ?: return null,
        companyId = getString("companyId") ?: return null,
        role = getString("role").orEmpty().ifBlank { "driver" },
        lat = getDouble("lat") ?: getDouble("latitude"),
        lng = getDouble("lng") ?: getDouble("longitude"),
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

internal fun com.google.firebase.firestore.DocumentSnapshot.toUserActionEvent(): UserActionEvent? {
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

internal fun buildDriverActivity(
    companyId: String,
    memberships: List<CompanyMembership>,
    profilesByUserId: Map<String, UserProfile>,
    invoices: List<Invoice>
): List<DriverActivitySummary> {
    // With duplicate user ids the last membership in the list wins for invoice matching and
    // company, role and status.
    val memberMap = memberships.associateBy { it.userId }
    val activityMap = linkedMapOf<String, DriverActivitySummary>()

    invoices.forEach { invoice ->
        val creatorId = invoice.createdBy ?: return@forEach
        val membership = memberMap[creatorId] ?: return@forEach
        // Invoices with no companyId are still counted; only invoices tagged with a different
        // company are excluded.
        if (!invoice.companyId.isNullOrBlank() && invoice.companyId != companyId) return@forEach

        val profile = profilesByUserId[creatorId]
        val current = activityMap[creatorId]
        // The display name is fixed by the first counted invoice for this user and is not
        // recomputed on later ones.
        val userName = when {
            current != null -> current.userName
            // Full name wins when either part is present; otherwise username, then email, then the
            // raw user id.
            !profile?.firstName.isNullOrBlank() || !profile?.lastName.isNullOrBlank() ->
                listOf(profile?.firstName, profile?.lastName).filterNot { it.isNullOrBlank() }.joinToString(" ")
            else -> profile?.username ?: membership.userEmail.ifBlank { creatorId }
        }
        val userEmail = membership.userEmail.ifBlank { profile?.email.orEmpty() }

        activityMap[creatorId] = (current ?: DriverActivitySummary(
            userId = creatorId,
            userName = userName,
            userEmail = userEmail,
            companyId = companyId,
            companyName = membership.companyName,
            role = membership.role,
            status = membership.status,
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

    // Members without any counted invoice still appear, with zero counts and no last invoice;
    // members already filled from invoices are left untouched.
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
            status = membership.status,
            invoiceCount = 0,
            totalSales = 0.0,
            lastInvoiceAt = null,
            lastLocationName = null
        )
    }

    // Most recent invoice first; members with no invoice sort as time 0 and then alphabetically by
    // name, case-insensitively.
    return activityMap.values.sortedWith(
        compareByDescending<DriverActivitySummary> { it.lastInvoiceAt?.time ?: 0L }
            .thenBy { it.userName.lowercase() }
    )
}

internal fun com.google.firebase.firestore.DocumentSnapshot.toItem(): Item {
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

internal fun com.google.firebase.firestore.DocumentSnapshot.toLocation(): Location {
    // A missing address gives empty strings for every part instead of failing.
    val addressMap = get("address") as? Map<*, *> ?: emptyMap<String, Any>()
    val coordinateValue = get("coordinates")
    val itemIds = (get("itemIds") as? List<*>)?.filterIsInstance<String>().orEmpty()
    // Expectations need both itemId and label; required and enabled default to true.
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

internal fun com.google.firebase.firestore.DocumentSnapshot.toInvoice(): Invoice {
    // Lines that are not maps are dropped, but lines with missing fields are kept with defaults.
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
        pdfURL = getString("pdfURL") ?: getString("pdfUrl"),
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

private fun Any?.toDateValue(): Date {
    return when (this) {
        is Timestamp -> toDate()
        is Date -> this
        is Number -> Date(toLong())
        is String -> runCatching { Date.from(Instant.parse(this)) }.getOrElse {
            // A string that is not ISO-8601 is retried as epoch milliseconds, and anything else
            // becomes Date(0), so a malformed value reads as the epoch instead of throwing.
            runCatching { Date(toLong()) }.getOrDefault(Date(0))
        }
        // Serialized timestamps carry seconds plus nanoseconds (or nanos)
        is Map<*, *> -> {
            val seconds = this["seconds"] as? Number
            val nanos = this["nanoseconds"] as? Number ?: this["nanos"] as? Number
            if (seconds != null) {
                // Seconds become milliseconds and nanoseconds are truncated to whole milliseconds:
                // seconds=1, nanoseconds=2_500_000 gives Date(1002).
                Date(seconds.toLong() * 1000 + ((nanos?.toLong() ?: 0L) / 1_000_000))
            } else {
                // A map without "seconds" yields the epoch even if nanoseconds are present.
                Date(0)
            }
        }
        else -> Date(0)
    }
}

/**
 * Only a missing or null field gives null; a present but unparseable value still becomes Date(0),
 * not null.
 */
private fun Any?.toDateValueOrNull(): Date? = this?.toDateValue()

private fun Any?.toGeoPointValue(): GeoPointValue? {
    return when (this) {
        is GeoPoint -> GeoPointValue(latitude = latitude, longitude = longitude)
        is Map<*, *> -> {
            // A map coordinate needs both numeric latitude and longitude, otherwise the location
            // has no coordinates.
            val latitude = this["latitude"] as? Number ?: return null
            val longitude = this["longitude"] as? Number ?: return null
            GeoPointValue(latitude = latitude.toDouble(), longitude = longitude.toDouble())
        }
        else -> null
    }
}
