package com.syriria.snaprack.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

/**
 * Map controls over the company's drivers and places, the map panel and the roster. While location
 * permission is granted and the map is on screen, device GPS fixes are shared as the user's fleet
 * presence; without permission the share state stays at confirmed stops.
 */
@Composable
internal fun MapScreen(model: SnapRackAppViewModel) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val profile by model.profile.collectAsStateWithLifecycle()

    val searchQuery = remember { mutableStateOf("") }
    val showRoster = remember { mutableStateOf(false) }
    val filter = remember { mutableStateOf(FleetMapFilter.All) }
    val selectedEntityId = remember { mutableStateOf<String?>(null) }
    val shareState = remember { mutableStateOf(MapShareState.Blocked) }
    // Checked once at first composition. Either fine or coarse permission counts.
    val hasLocationPermission = remember {
        mutableStateOf(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        )
    }
    // Any single grant counts, so a coarse-only grant is treated as permitted.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        hasLocationPermission.value = grants.values.any { it }
    }

    // Blank when there is no profile or no active company, and that blocks sharing below.
    val activeCompanyId = profile?.activeCompanyId.orEmpty()
    // Registered while the map is composed with permission and a company; leaving the map removes
    // the updates.
    DisposableEffect(hasLocationPermission.value, activeCompanyId) {
        // When the keys change, the previous registration is disposed before this block runs
        // again.
        val locationManager = context.getSystemService(LocationManager::class.java)
        when {
            !hasLocationPermission.value || activeCompanyId.isBlank() -> {
                shareState.value = MapShareState.Blocked
                MapScreenBlockedDisposable()
            }
            // Only the GPS provider is used. Without it the state is Unsupported even when other
            // providers exist.
            locationManager == null || LocationManager.GPS_PROVIDER !in locationManager.allProviders -> {
                shareState.value = MapShareState.Unsupported
                MapScreenUnsupportedDisposable()
            }
            else -> {
                val listener = MapScreenLocationListener(model::updateForegroundFleetPresence, activeCompanyId, shareState)
                shareState.value = MapShareState.Starting
                // The builder's argument is the update interval in milliseconds, so fixes are
                // asked for every 5 seconds. They are delivered on the main looper, the thread
                // that writes shareState.
                LocationManagerCompat.requestLocationUpdates(
                    locationManager,
                    LocationManager.GPS_PROVIDER,
                    LocationRequestCompat.Builder(5_000L).build(),
                    listener,
                    Looper.getMainLooper(),
                )
                MapScreenLocationDisposable(locationManager, listener)
            }
        }
    }

    val entities = rememberFleetMapEntities(model)
    // Lowercasing with Locale.US keeps the device locale's case rules out of matching.
    val normalizedQuery = searchQuery.value.trim().lowercase(Locale.US)
    val visibleEntities = entities.filter {
        matchesFleetMapFilter(it, filter.value) && matchesFleetMapSearch(it, normalizedQuery)
    }

    MapScreenContent(
        emptyMessage = fleetMapResultsMessage(
            filter = filter.value,
            hasSearch = normalizedQuery.isNotBlank(),
            visibleCount = visibleEntities.size,
            mappedCount = entities.count { it.coordinates != null },
        ),
        searchQuery = searchQuery,
        showRoster = showRoster,
        visibleEntities = visibleEntities,
        locationPermissionLauncher = locationPermissionLauncher,
        filter = filter,
        shareState = shareState,
        hasLocationPermission = hasLocationPermission,
    )
    // Pins use the filtered list, so entities hidden by the filter or the search are also off the
    // panel.
    MapPanel(visibleEntities, selectedEntityId.value, shareState.value)
    if (showRoster.value) {
        visibleEntities.forEach { entity ->
            Card(modifier = Modifier.fillMaxWidth()) {
                when (entity) {
                    is FleetMapDriverEntity ->
                        with(MapEntityCardContent(entity, selectedEntityId, searchQuery, focusManager, context)) { invoke() }
                    is FleetMapLocationEntity ->
                        with(EntityCardContent(entity, selectedEntityId, searchQuery, focusManager, context)) { Content() }
                }
            }
        }
    }
}

/**
 * A plain panel, not a map: each entity with coordinates is a pin placed by its longitude (across)
 * and latitude (up) within the span of all pins. The selected pin is larger and ringed, and drawn
 * last so it stays on top.
 */
@Composable
private fun MapPanel(entities: List<FleetMapEntity>, selectedEntityId: String?, shareState: MapShareState) {
    // Sorting by a boolean puts false first, so the selected pin comes last and is drawn on top.
    // The sort is stable, so all other pins keep their order.
    val pins = entities.mapNotNull { entity -> entity.coordinates?.let { entity to it } }
        .sortedBy { it.first.id == selectedEntityId }
    // min() and max() on these lists would throw when empty, but they are only reached inside
    // pins.forEach, which never runs for an empty list.
    val latitudes = pins.map { it.second.latitude }
    val longitudes = pins.map { it.second.longitude }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // The share pill keeps the top strip; pins sit inside the rest, clear of the edges.
        val inset = 24.dp
        val top = 48.dp
        pins.forEach { (entity, point) ->
            val selected = entity.id == selectedEntityId
            val pinSize = if (selected) 28.dp else 18.dp
            // Example: at 300dp width, an unselected pin at fraction 0.5 sits at 24 + 252 × 0.5 −
            // 9 = 141dp. Equal bounds give 0.5 from mapPanelFraction, so a lone pin is centred.
            val x = mapPanelFraction(point.longitude, longitudes.min(), longitudes.max())
            // Inverted because screen y grows downward while latitude grows north. Latitudes 10 to
            // 20 with a point at 20 give y 0, the top of the pin area.
            val y = 1f - mapPanelFraction(point.latitude, latitudes.min(), latitudes.max())
            Box(
                modifier = Modifier
                    .offset(
                        x = inset + (maxWidth - inset * 2) * x - pinSize / 2,
                        y = top + (maxHeight - top - inset) * y - pinSize / 2,
                    )
                    .size(pinSize)
                    .background(Color(FleetVisualTokens.pinStroke), CircleShape)
                    .then(if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier)
                    .semantics {
                        contentDescription = entity.label
                        this.selected = selected
                    },
                contentAlignment = Alignment.Center,
            ) {
                MapEntitySymbol(entity)
            }
        }
        Box(modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
            MapStatusPill(
                label = shareState.label,
                symbol = MapLegendSymbol.Driver,
                symbolColor = if (shareState == MapShareState.Sharing) FleetVisualTokens.liveGps else FleetVisualTokens.confirmedStop,
            )
        }
    }
}

/** Where the value sits between the bounds, 0 to 1; a single point sits in the middle. */
private fun mapPanelFraction(value: Double, min: Double, max: Double): Float =
    if (max > min) ((value - min) / (max - min)).toFloat() else 0.5f

/** The active company's drivers and places, derived from the ViewModel's flows (the Map and Insights tabs share it). */
@Composable
internal fun rememberFleetMapEntities(model: SnapRackAppViewModel): List<FleetMapEntity> {
    val authUser by model.authUser.collectAsStateWithLifecycle()
    val profile by model.profile.collectAsStateWithLifecycle()
    val memberships by model.memberships.collectAsStateWithLifecycle()
    val companyMemberships by model.companyMemberships.collectAsStateWithLifecycle()
    val driverActivity by model.driverActivity.collectAsStateWithLifecycle()
    val fleetPresence by model.fleetPresence.collectAsStateWithLifecycle()
    val locations by model.locations.collectAsStateWithLifecycle()
    val rackSnapshots by model.rackSnapshots.collectAsStateWithLifecycle()
    val activeCompanyId = profile?.activeCompanyId.orEmpty()
    // Rebuilt only when one of these inputs changes. viewerRole comes from the first membership in
    // the active company and is null when there is none.
    return remember(authUser, memberships, companyMemberships, driverActivity, fleetPresence, locations, rackSnapshots, activeCompanyId) {
        buildFleetMapEntities(
            viewerUserId = authUser?.uid.orEmpty(),
            viewerRole = memberships.firstOrNull { it.companyId == activeCompanyId }?.role,
            companyMemberships = companyMemberships,
            driverActivity = driverActivity,
            fleetPresence = fleetPresence,
            locations = locations,
            rackSnapshots = rackSnapshots,
            activeCompanyId = activeCompanyId,
        )
    }
}
