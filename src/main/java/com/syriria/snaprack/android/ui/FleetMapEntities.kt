/*
 * Turns company memberships, driver activity, presence pings, locations and rack snapshots into
 * one sorted list of driver and location map entities. It also provides helpers that search,
 * filter and label those entities. buildFleetMapEntities first indexes presence by user, and
 * snapshots and locations by id and by normalized name. It then builds one driver entity per
 * active membership in the active company, and groups those drivers under location keys so each
 * location can derive its freshness and status from the drivers seen there. Presence freshness
 * sets driver status, and driver status feeds location status, so the thresholds at the top shape
 * both entity kinds. Viewers without a managing role see only their own driver entity and the
 * locations it is attached to.
 */
package com.syriria.snaprack.android.ui

import com.syriria.snaprack.android.data.CompanyMembership
import com.syriria.snaprack.android.data.DriverActivitySummary
import com.syriria.snaprack.android.data.FleetPresenceRecord
import com.syriria.snaprack.android.data.GeoPointValue
import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.RackSnapshot
import java.util.Locale

/**
 * Presence no older than 300,000 ms counts as Live and no older than 3,600,000 ms as Recent; both
 * comparisons are inclusive, and anything older is Stale.
 */
private const val FLEET_PRESENCE_LIVE_THRESHOLD_MS = 5 * 60 * 1000L
private const val FLEET_PRESENCE_RECENT_THRESHOLD_MS = 60 * 60 * 1000L

/**
 * Common key for matching locations by name across snapshots, presence, activity and locations:
 * null becomes an empty key, and " Main Depot " and "main depot" produce the same key.
 */
private fun normalizeLocationKey(value: String?): String = value.orEmpty().trim().lowercase(Locale.US)

/**
 * Case-insensitive and false for a null role; this gates full fleet visibility in
 * buildFleetMapEntities.
 */
fun canManageFleetOperators(role: String?): Boolean =
    role?.lowercase(Locale.US) in setOf("owner", "manager", "supervisor")

/**
 * Blank parts are dropped, so a location with only city and state yields "City, ST" with no empty
 * separators.
 */
fun formatFleetLocationAddress(location: Location): String = listOf(
    location.address.line1,
    location.address.city,
    location.address.state,
    location.address.postalCode
).filter(String::isNotBlank).joinToString(", ")

private fun hasPresenceCoordinates(record: FleetPresenceRecord?): Boolean {
    // Both latitude and longitude must be present; a null record gives false.
    return record?.latitude != null && record.longitude != null
}

/**
 * Missing updatedAt or missing coordinates yields Unlocated whatever the age. The age is clamped
 * at zero, so a future timestamp counts as Live. Example: an update 600,000 ms ago exceeds 300,000
 * but not 3,600,000, so it is Recent.
 */
private fun deriveFleetPresenceFreshness(record: FleetPresenceRecord?, referenceTimeMs: Long = System.currentTimeMillis()): FleetMapFreshness {
    val updatedAt = record?.updatedAt ?: return FleetMapFreshness.Unlocated
    if (!hasPresenceCoordinates(record)) {
        return FleetMapFreshness.Unlocated
    }
    val ageMs = (referenceTimeMs - updatedAt.time).coerceAtLeast(0L)
    return when {
        ageMs <= FLEET_PRESENCE_LIVE_THRESHOLD_MS -> FleetMapFreshness.Live
        ageMs <= FLEET_PRESENCE_RECENT_THRESHOLD_MS -> FleetMapFreshness.Recent
        else -> FleetMapFreshness.Stale
    }
}

private fun deriveFleetPresenceCoordinateSource(
    record: FleetPresenceRecord?,
    referenceTimeMs: Long = System.currentTimeMillis()
): FleetMapCoordinateSource {
    if (!hasPresenceCoordinates(record)) {
        return FleetMapCoordinateSource.Unknown
    }
    // Only a "foreground_gps" record that is still Live reports a Live source; the same record
    // after five minutes, and any other or null sourceType, reports ConfirmedStop.
    return when (record?.sourceType) {
        "foreground_gps" -> if (deriveFleetPresenceFreshness(record, referenceTimeMs) == FleetMapFreshness.Live) {
            FleetMapCoordinateSource.Live
        } else {
            FleetMapCoordinateSource.ConfirmedStop
        }
        else -> FleetMapCoordinateSource.ConfirmedStop
    }
}

/**
 * Recent still maps to Stable, so a driver needs attention only after an hour without an update,
 * and is Offline when there is no located presence.
 */
private fun deriveDriverStatus(freshness: FleetMapFreshness): FleetMapEntityStatus = when (freshness) {
    FleetMapFreshness.Live, FleetMapFreshness.Recent -> FleetMapEntityStatus.Stable
    FleetMapFreshness.Stale -> FleetMapEntityStatus.Attention
    FleetMapFreshness.Unlocated -> FleetMapEntityStatus.Offline
}

/**
 * Builds two indexes of the newest snapshot per location, one by id and one by normalized name,
 * and a single snapshot can enter both. Blank ids and names are skipped. The strict less-than
 * keeps the first-seen snapshot when capturedAt values tie.
 */
private fun buildLatestSnapshotByLocation(
    rackSnapshots: List<RackSnapshot>
): Pair<Map<String, RackSnapshot>, Map<String, RackSnapshot>> {
    val byId = mutableMapOf<String, RackSnapshot>()
    val byName = mutableMapOf<String, RackSnapshot>()
    rackSnapshots.forEach { snapshot ->
        snapshot.locationId?.takeIf { it.isNotBlank() }?.let { locationId ->
            val current = byId[locationId]
            if (current == null || current.capturedAt < snapshot.capturedAt) {
                byId[locationId] = snapshot
            }
        }
        val normalizedName = normalizeLocationKey(snapshot.locationName)
        if (normalizedName.isNotBlank()) {
            val current = byName[normalizedName]
            if (current == null || current.capturedAt < snapshot.capturedAt) {
                byName[normalizedName] = snapshot
            }
        }
    }
    return byId to byName
}

/**
 * Copies only display fields, so a location lists its drivers without holding the full driver
 * entities.
 */
private fun buildLocationDriverSummary(driver: FleetMapDriverEntity): FleetMapLocationDriverSummary = FleetMapLocationDriverSummary(
    userId = driver.userId,
    label = driver.label,
    role = driver.role,
    freshness = driver.freshness,
    status = driver.status,
    locationName = driver.locationName,
    updatedAt = driver.updatedAt
)

/**
 * Checks run in this order: no coordinates gives Unmapped, any non-Stable driver gives Attention,
 * and a missing snapshot is Stable only if at least one driver is present. Otherwise the snapshot
 * signals decide. Example: aiConfidence 0.7 with aiStatus "live" and no pending review still gives
 * Attention, because 0.7 < 0.75.
 */
private fun deriveLocationStatus(
    location: Location,
    latestSnapshot: RackSnapshot?,
    activeDrivers: List<FleetMapDriverEntity>
): FleetMapEntityStatus {
    if (location.coordinates == null) {
        return FleetMapEntityStatus.Unmapped
    }
    if (activeDrivers.any { it.status != FleetMapEntityStatus.Stable }) {
        return FleetMapEntityStatus.Attention
    }
    if (latestSnapshot == null) {
        return if (activeDrivers.isNotEmpty()) FleetMapEntityStatus.Stable else FleetMapEntityStatus.Attention
    }
    return when {
        latestSnapshot.repeatMissingAttention?.active == true -> FleetMapEntityStatus.Attention
        latestSnapshot.reviewDisposition == "pending" && latestSnapshot.aiSuggestionStatus == "ready" -> FleetMapEntityStatus.Attention
        latestSnapshot.aiConfidence < 0.75 -> FleetMapEntityStatus.Attention
        // The comparison is case-insensitive, so "LIVE" passes.
        latestSnapshot.aiStatus.lowercase(Locale.US) != "live" -> FleetMapEntityStatus.Attention
        else -> FleetMapEntityStatus.Stable
    }
}

/**
 * The best freshness among the location's drivers wins; with no drivers the location is Unlocated.
 */
private fun deriveLocationFreshness(activeDrivers: List<FleetMapDriverEntity>): FleetMapFreshness = when {
    activeDrivers.any { it.freshness == FleetMapFreshness.Live } -> FleetMapFreshness.Live
    activeDrivers.any { it.freshness == FleetMapFreshness.Recent } -> FleetMapFreshness.Recent
    activeDrivers.any { it.freshness == FleetMapFreshness.Stale } -> FleetMapFreshness.Stale
    else -> FleetMapFreshness.Unlocated
}

fun buildFleetMapEntities(
    viewerUserId: String,
    viewerRole: String?,
    companyMemberships: List<CompanyMembership>,
    driverActivity: List<DriverActivitySummary>,
    fleetPresence: List<FleetPresenceRecord>,
    locations: List<Location>,
    rackSnapshots: List<RackSnapshot>,
    activeCompanyId: String
): List<FleetMapEntity> {
    // A single timestamp is shared so every driver is judged against the same instant, and
    // freshness and coordinate source cannot disagree at the five-minute boundary.
    val now = System.currentTimeMillis()
    val (latestSnapshotByLocationId, latestSnapshotByLocationName) = buildLatestSnapshotByLocation(rackSnapshots)
    val canManage = canManageFleetOperators(viewerRole)
    // If a userId repeats, the last activity entry wins; presence records without updatedAt sort
    // as 0 and lose to any timestamped record.
    val driverActivityByUserId = driverActivity.associateBy { it.userId }
    // Newest presence record per user wins.
    val presenceByUserId = fleetPresence
        .filter { it.companyId == activeCompanyId }
        .sortedByDescending { it.updatedAt?.time ?: 0L }
        .distinctBy(FleetPresenceRecord::userId)
        .associateBy(FleetPresenceRecord::userId)
    val locationById = locations.associateBy(Location::id)
    // When two locations normalize to the same name, the later one overwrites the earlier.
    val locationByName = locations.associateBy { normalizeLocationKey(it.name) }

    // Only active memberships of the active company become drivers. The viewer filter at the end
    // runs after the entities are built, so non-managers keep only their own entity.
    val operators = companyMemberships
        .filter { it.companyId == activeCompanyId && it.status == "active" }
        .map { membership ->
            val activity = driverActivityByUserId[membership.userId]
            val presence = presenceByUserId[membership.userId]
            val freshness = deriveFleetPresenceFreshness(presence, referenceTimeMs = now)
            val presenceCoordinateSource = deriveFleetPresenceCoordinateSource(presence, referenceTimeMs = now)
            // Location resolution order: the presence locationId, then the presence locationName,
            // then the activity's lastLocationName, and the first hit wins. An id not found among
            // locations falls through to the name lookups.
            val mappedLocation = presence?.locationId?.let(locationById::get)
                ?: presence?.locationName?.let { locationByName[normalizeLocationKey(it)] }
                ?: activity?.lastLocationName?.let { locationByName[normalizeLocationKey(it)] }
            FleetMapDriverEntity(
                id = "driver:${membership.userId}",
                userId = membership.userId,
                label = activity?.userName?.takeIf(String::isNotBlank) ?: membership.userEmail,
                role = membership.role,
                companyId = membership.companyId,
                companyName = membership.companyName,
                coordinates = if (hasPresenceCoordinates(presence)) {
                    // Presence coordinates are preferred. Otherwise the driver takes the resolved
                    // location's static point, while coordinateSource still reflects the presence
                    // record and is Unknown in that case.
                    GeoPointValue(
                        latitude = requireNotNull(presence?.latitude),
                        longitude = requireNotNull(presence?.longitude)
                    )
                } else {
                    mappedLocation?.coordinates
                },
                coordinateSource = presenceCoordinateSource,
                freshness = freshness,
                status = deriveDriverStatus(freshness),
                updatedAt = presence?.updatedAt ?: activity?.lastInvoiceAt,
                locationId = presence?.locationId ?: mappedLocation?.id,
                locationName = presence?.locationName ?: mappedLocation?.name ?: activity?.lastLocationName,
                accuracyM = presence?.accuracyM,
                sourceType = presence?.sourceType,
                platform = presence?.platform,
                heading = presence?.heading,
                speed = presence?.speed,
                invoiceCount = activity?.invoiceCount ?: 0,
                totalSales = activity?.totalSales ?: 0.0,
                lastInvoiceAt = activity?.lastInvoiceAt,
                membershipStatus = membership.status,
                resolvedLocation = mappedLocation
            )
        }
        .filter { canManage || it.userId == viewerUserId }

    // Drivers indexed under "id:<locationId>" and "name:<normalized name>" keys.
    val activeDriversByLocationId = operators
        .flatMap { driver ->
            buildSet {
                // A driver can be indexed under both an id key and a name key; the set prevents a
                // duplicate key for the same driver.
                driver.locationId?.takeIf(String::isNotBlank)?.let { add("id:$it") }
                driver.locationName?.takeIf(String::isNotBlank)?.let { add("name:${normalizeLocationKey(it)}") }
            }.map { key -> key to driver }
        }
        .groupBy({ it.first }, { it.second })

    // Can return the same driver twice when both the id and the name match. The visibility check
    // only uses any, and the location builder removes duplicates with distinctBy.
    fun driversForLocation(location: Location): List<FleetMapDriverEntity> =
        activeDriversByLocationId["id:${location.id}"].orEmpty() +
            activeDriversByLocationId["name:${normalizeLocationKey(location.name)}"].orEmpty()

    // Non-managers see only locations where their own driver entity is attached.
    val mappedLocations = locations
        .filter { location ->
            canManage || driversForLocation(location).any { it.userId == viewerUserId }
        }
        .map { location ->
        val latestSnapshot = latestSnapshotByLocationId[location.id]
            ?: latestSnapshotByLocationName[normalizeLocationKey(location.name)]
        val activeDrivers = driversForLocation(location)
            .distinctBy(FleetMapDriverEntity::userId)
        // The coordinate source is StaticLocation whenever the location has coordinates,
        // independent of its drivers.
        FleetMapLocationEntity(
            id = "location:${location.id}",
            locationId = location.id,
            label = location.name,
            address = formatFleetLocationAddress(location),
            coordinates = location.coordinates,
            coordinateSource = if (location.coordinates != null) FleetMapCoordinateSource.StaticLocation else FleetMapCoordinateSource.Unknown,
            freshness = deriveLocationFreshness(activeDrivers),
            status = deriveLocationStatus(location, latestSnapshot, activeDrivers),
            itemCount = location.itemIds.size,
            rackCount = location.rackIds.size,
            notes = location.notes,
            location = location,
            latestSnapshot = latestSnapshot,
            activeDrivers = activeDrivers.map(::buildLocationDriverSummary)
        )
    }

    // Drivers come first, then locations, each group ordered by case-insensitive label.
    return (operators + mappedLocations).sortedWith(
        compareBy<FleetMapEntity>(
            { if (it is FleetMapDriverEntity) 0 else 1 },
            { it.label.lowercase(Locale.US) }
        )
    )
}

/**
 * Only the haystack is lowercased here, so the caller must pass an already lowercased query; a
 * blank query matches everything.
 */
fun matchesFleetMapSearch(entity: FleetMapEntity, normalizedQuery: String): Boolean {
    if (normalizedQuery.isBlank()) return true
    // Email-style driver labels are also added with dots and "@" replaced by spaces, so a query
    // like "first last" matches "first.last@host".
    val haystack = when (entity) {
        is FleetMapDriverEntity -> listOfNotNull(
            entity.label,
            entity.label.replace(".", " ").replace("@", " "),
            entity.role,
            entity.locationName,
            entity.companyName,
            entity.platform
        )
        is FleetMapLocationEntity -> buildList {
            add(entity.label)
            add(entity.address)
            entity.notes?.let(::add)
            entity.latestSnapshot?.aiSummary?.let(::add)
            // A location also matches on the labels of drivers currently attached to it.
            entity.activeDrivers.forEach { add(it.label) }
        }
    }.joinToString(" ").lowercase(Locale.US)
    // This is a substring test over space-joined fields, so a query can span the end of one field
    // and the start of the next.
    return haystack.contains(normalizedQuery)
}

fun matchesFleetMapFilter(entity: FleetMapEntity, filter: FleetMapFilter): Boolean = when (filter) {
    FleetMapFilter.All -> true
    FleetMapFilter.Drivers -> entity is FleetMapDriverEntity
    FleetMapFilter.Locations -> entity is FleetMapLocationEntity
    // Any non-Stable status qualifies, so Offline drivers and Unmapped locations appear here too.
    FleetMapFilter.Attention -> entity.status != FleetMapEntityStatus.Stable
}

fun fleetMapResultsMessage(
    filter: FleetMapFilter,
    hasSearch: Boolean,
    visibleCount: Int,
    mappedCount: Int
): String? = when {
    // Precedence matters: a search explanation beats the filter message. Example: Attention
    // filter, no search and zero visible gives the follow-up message even when mappedCount is 0.
    visibleCount > 0 -> null
    hasSearch -> "No drivers or places match this search."
    filter == FleetMapFilter.Attention -> "No fleet follow-up is waiting right now."
    mappedCount == 0 -> "No mapped drivers or places are visible yet."
    else -> "No entities match this view."
}

fun fleetMapEntityStatusLabel(entity: FleetMapEntity): String = when (entity.status) {
    // Only Live drivers show "Live"; Recent drivers and Stable locations fall back to the Stable
    // label.
    FleetMapEntityStatus.Stable -> if (entity is FleetMapDriverEntity && entity.freshness == FleetMapFreshness.Live) {
        "Live"
    } else {
        FleetMapEntityStatus.Stable.label
    }
    else -> entity.status.label
}

fun fleetMapDriverSourceLabel(entity: FleetMapDriverEntity): String = entity.coordinateSource.label

fun fleetMapLocationSignalSummary(snapshot: RackSnapshot): String {
    // Takes the first non-blank value among the reviewed comment, the suggested comment and the AI
    // summary.
    val reviewSuggestion = snapshot.reviewedComment
        ?.takeIf(String::isNotBlank)
        ?: snapshot.suggestedComment?.takeIf(String::isNotBlank)
        ?: snapshot.aiSummary.takeIf(String::isNotBlank)
    // Joins up to three lines with newlines after dropping nulls, and yields an empty string when
    // none apply.
    return listOf(
        reviewSuggestion,
        if (snapshot.reviewDisposition == "pending" && snapshot.aiSuggestionStatus == "ready") {
            "Review pending before this stop is considered stable."
        } else {
            null
        },
        snapshot.repeatMissingAttention?.takeIf { it.active }?.note?.takeIf(String::isNotBlank)
    )
        .filterNotNull()
        .joinToString("\n")
}
