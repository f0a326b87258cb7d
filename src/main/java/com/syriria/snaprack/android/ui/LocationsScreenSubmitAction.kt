package com.syriria.snaprack.android.ui

import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.Location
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
        // Each call reads the MutableState values at click time, not when the lambda was built, so
        // the latest typed input is submitted. The locations list, by contrast, is the one
        // captured when this action was created. Every argument is passed by name because several
        // share the MutableState<String> type and would silently swap if reordered.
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
