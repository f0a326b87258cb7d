/*
 * Turns the location form's text fields into a LocationDraft and passes it to a create or update
 * callback. locationsScreenSubmitAction wraps submitLocation in a no-argument closure; the field
 * holders are read only when the closure runs, while the locations list is the one given when the
 * closure was built. submitLocation clears the error, parses through parseLocationDraft, and on
 * success routes by the editing id, then resets the fields and hides the form. A failed parse
 * writes the error message and leaves the fields and form as they were.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.GeoPointValue
import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.LocationAddress
import com.syriria.snaprack.android.data.LocationDraft

// Binds the form state to submitLocation so it can be used as a click handler.
internal fun locationsScreenSubmitAction(
    onCreateLocation: (LocationDraft) -> Unit,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    name: MutableState<String>,
    line1: MutableState<String>,
    city: MutableState<String>,
    state: MutableState<String>,
    postalCode: MutableState<String>,
    country: MutableState<String>,
    formError: MutableState<String?>,
    editingLocationId: MutableState<String?>,
    locations: List<Location>,
    notes: MutableState<String>,
    onUpdateLocation: (String, LocationDraft) -> Unit,
    showCreateForm: MutableState<Boolean>,
): () -> Unit =
    fun() {
        submitLocation(
            onCreate = onCreateLocation,
            latitude = latitude,
            longitude = longitude,
            name = name,
            line1 = line1,
            city = city,
            state = state,
            postalCode = postalCode,
            country = country,
            formError = formError,
            editingLocationId = editingLocationId,
            locations = locations,
            notes = notes,
            onUpdate = onUpdateLocation,
            showCreateForm = showCreateForm,
        )
    }

/**
 * Validates the form into a draft, saves it through onUpdate (edit) or onCreate (new), then clears
 * and hides the form. A parse failure only sets formError.
 */
private fun submitLocation(
    onCreate: (LocationDraft) -> Unit,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    name: MutableState<String>,
    line1: MutableState<String>,
    city: MutableState<String>,
    state: MutableState<String>,
    postalCode: MutableState<String>,
    country: MutableState<String>,
    formError: MutableState<String?>,
    editingLocationId: MutableState<String?>,
    locations: List<Location>,
    notes: MutableState<String>,
    onUpdate: (String, LocationDraft) -> Unit,
    showCreateForm: MutableState<Boolean>,
) {
    formError.value = null
    // Read once so the previous-location lookup and the choice between update and create use the
    // same id.
    val key = editingLocationId.value
    // The previous location supplies the links an edit keeps; if the editing id matches no entry
    // in locations, previous is null and the update carries empty links.
    val draft = parseLocationDraft(
        name = name.value,
        line1 = line1.value,
        city = city.value,
        state = state.value,
        postalCode = postalCode.value,
        country = country.value,
        latitude = latitude.value,
        longitude = longitude.value,
        notes = notes.value,
        previous = locations.firstOrNull { it.id == key },
    ).getOrElse { error: Throwable ->
        formError.value = error.message
        // getOrElse is inline, so this returns from submitLocation itself, skipping both callbacks
        // and the reset.
        return
    }
    if (key != null) {
        onUpdate(key, draft)
    } else {
        onCreate(draft)
    }
    // Only reached after a callback has received the draft, whose values were already copied out
    // of the fields.
    resetLocationForm(editingLocationId, name, line1, city, state, postalCode, country, notes, latitude, longitude, formError)
    showCreateForm.value = false
}

/**
 * The name is required; latitude and longitude are both blank (no coordinates) or both numbers in
 * range. An edit keeps the previous location's item, expectation and rack links and map info.
 */
private fun parseLocationDraft(
    name: String,
    line1: String,
    city: String,
    state: String,
    postalCode: String,
    country: String,
    latitude: String,
    longitude: String,
    notes: String,
    previous: Location?,
): Result<LocationDraft> = runCatching {
    require(name.isNotBlank()) { "Location name is required." }
    // Only both blank means no coordinates; one filled and one blank fails, e.g. latitude "45"
    // with longitude "" gives lng null and the longitude error.
    val coordinates = if (latitude.isBlank() && longitude.isBlank()) {
        null
    } else {
        val lat = latitude.trim().toDoubleOrNull()
        val lng = longitude.trim().toDoubleOrNull()
        // Bounds are inclusive, so 90 and -180 pass while 90.5 fails; latitude is checked first,
        // so its message wins when both are bad.
        require(lat != null && lat in -90.0..90.0) { "Latitude must be a number between -90 and 90." }
        require(lng != null && lng in -180.0..180.0) { "Longitude must be a number between -180 and 180." }
        GeoPointValue(lat, lng)
    }
    LocationDraft(
        name = name.trim(),
        address = LocationAddress(line1.trim(), city.trim(), state.trim(), postalCode.trim(), country.trim()),
        itemIds = previous?.itemIds.orEmpty(),
        itemExpectations = previous?.itemExpectations.orEmpty(),
        rackIds = previous?.rackIds.orEmpty(),
        coordinates = coordinates,
        notes = notes.trim().ifBlank { null },
        mapInfo = previous?.mapInfo,
    )
}
