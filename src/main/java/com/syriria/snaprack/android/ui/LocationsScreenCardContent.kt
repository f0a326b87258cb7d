/*
 * Renders the create-or-edit form for a location as a column of text fields bound to caller-owned
 * MutableState holders, then an optional error line and a Cancel/Save row. Each field writes
 * keystrokes straight into its own state, so the caller keeps the draft and the form only reflects
 * it. Cancel hands all field states to resetLocationForm and then hides the form. Save hands the
 * same states, the current locations list and both callbacks to locationsScreenSubmitAction.
 * Whether the form edits or creates is read from editingLocationIdState being non-null.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.LocationDraft

/**
 * Mixes state holders with plain values. locations, the two callbacks and mutationBusy are fixed
 * at construction, so a new instance must be built before changes to them show. Writes to the
 * MutableState fields recompose on their own.
 */
@Suppress("LongParameterList")
internal class LocationsScreenCardContent(

    private val nameState: MutableState<String>,

    private val line1State: MutableState<String>,

    private val cityState: MutableState<String>,

    private val regionState: MutableState<String>,

    private val postalCodeState: MutableState<String>,

    private val countryState: MutableState<String>,

    private val latitudeState: MutableState<String>,

    private val longitudeState: MutableState<String>,

    private val notesState: MutableState<String>,

    private val editingLocationIdState: MutableState<String?>,

    private val formErrorState: MutableState<String?>,

    private val showCreateFormState: MutableState<Boolean>,

    private val locations: List<Location>,

    private val onUpdateLocation: (String, LocationDraft) -> Unit,

    private val onCreateLocation: (LocationDraft) -> Unit,

    private val mutationBusy: Boolean,

) {

    /**
     * Draws the whole card. The title, field values and error line are read from state during
     * composition, so a write to any of those states from elsewhere updates the card.
     */
    @Composable

    operator fun invoke(columnScope: ColumnScope) {

        Column(

            modifier = Modifier.fillMaxWidth().padding(16.dp),

            verticalArrangement = Arrangement.spacedBy(10.dp),

        ) {

            // Any non-null id, even an empty string, switches the title to edit mode; null means a
            // new location.
            Text(

                text = if (editingLocationIdState.value != null) "Edit location" else "Create location",

                fontWeight = FontWeight.SemiBold,

            )

            // Each onValueChange lambda is remembered with its state holder as key, so it is
            // rebuilt only when a different holder is passed in, not on every keystroke.
            OutlinedTextField(

                value = nameState.value,

                onValueChange = remember(nameState) { { text -> nameState.value = text } },

                modifier = Modifier.fillMaxWidth(),

                label = { nameLabel() },

                singleLine = true,

            )

            OutlinedTextField(

                value = line1State.value,

                onValueChange = remember(line1State) { { text -> line1State.value = text } },

                modifier = Modifier.fillMaxWidth(),

                label = { line1Label() },

                singleLine = false,

            )

            OutlinedTextField(

                value = cityState.value,

                onValueChange = remember(cityState) { { text -> cityState.value = text } },

                modifier = Modifier.fillMaxWidth(),

                label = { cityLabel() },

                singleLine = true,

            )

            OutlinedTextField(

                value = regionState.value,

                onValueChange = remember(regionState) { { text -> regionState.value = text } },

                modifier = Modifier.fillMaxWidth(),

                label = { regionLabel() },

                singleLine = true,

            )

            OutlinedTextField(

                value = postalCodeState.value,

                onValueChange = remember(postalCodeState) { { text -> postalCodeState.value = text } },

                modifier = Modifier.fillMaxWidth(),

                label = { postalCodeLabel() },

                singleLine = true,

            )

            OutlinedTextField(

                value = countryState.value,

                onValueChange = remember(countryState) { { text -> countryState.value = text } },

                modifier = Modifier.fillMaxWidth(),

                label = { countryLabel() },

                singleLine = true,

            )

            // Latitude and longitude are kept as raw text, and the field accepts any characters.
            // Any parsing or range check is left to the submit action.
            OutlinedTextField(

                value = latitudeState.value,

                onValueChange = remember(latitudeState) { { text -> latitudeState.value = text } },

                modifier = Modifier.fillMaxWidth(),

                label = { latitudeLabel() },

                singleLine = true,

            )

            OutlinedTextField(

                value = longitudeState.value,

                onValueChange = remember(longitudeState) { { text -> longitudeState.value = text } },

                modifier = Modifier.fillMaxWidth(),

                label = { longitudeLabel() },

                singleLine = true,

            )

            // Notes is multi-line and, as its label says, optional.
            OutlinedTextField(

                value = notesState.value,

                onValueChange = remember(notesState) { { text -> notesState.value = text } },

                modifier = Modifier.fillMaxWidth(),

                label = { notesLabel() },

                singleLine = false,

            )

            // Read once into a local so the null check and the Text see the same value, and so the
            // smart cast to String applies.
            val formError = formErrorState.value

            // While the error is null no error line is laid out, so the Cancel/Save row sits
            // directly under the notes field.
            if (formError != null) {

                Text(

                    text = formError,

                    color = MaterialTheme.colorScheme.error,

                    style = MaterialTheme.typography.bodySmall,

                )

            }

            // Top alignment keeps both buttons level at their upper edge if one grows taller than
            // the other.
            Row(

                horizontalArrangement = Arrangement.spacedBy(8.dp),

                verticalAlignment = Alignment.Top,

            ) {

                // Keyed on every holder the lambda touches. If any holder is swapped for a new
                // object, a new lambda is built that writes to the new holder rather than the old
                // one.
                val onCancel = remember(

                    editingLocationIdState,

                    nameState,

                    line1State,

                    cityState,

                    regionState,

                    postalCodeState,

                    countryState,

                    notesState,

                    latitudeState,

                    longitudeState,

                    formErrorState,

                    showCreateFormState,

                ) {

                    {

                        // Receives every field holder plus the editing id and error, but not
                        // showCreateFormState, so hiding the form is done separately below.
                        resetLocationForm(

                            editingLocationIdState,

                            nameState,

                            line1State,

                            cityState,

                            regionState,

                            postalCodeState,

                            countryState,

                            notesState,

                            latitudeState,

                            longitudeState,

                            formErrorState,

                        )

                        // Set after the reset, which closes the form in both create and edit mode.
                        showCreateFormState.value = false

                    }

                }

                TextButton(onClick = onCancel) { cancelButtonLabel() }

                // Besides the holders, the keys include the locations list and both callbacks. A
                // new list or callback instance therefore recomputes the value instead of keeping
                // the old ones.
                val onSaveClick = remember(

                    nameState,

                    latitudeState,

                    longitudeState,

                    line1State,

                    cityState,

                    regionState,

                    postalCodeState,

                    countryState,

                    notesState,

                    formErrorState,

                    editingLocationIdState,

                    locations,

                    onUpdateLocation,

                    onCreateLocation,

                    showCreateFormState,

                ) {

                    // The remembered value is the result of this call, and that result is passed
                    // as the Button's onClick. The call itself runs during composition whenever a
                    // key changes. The region field is handed over as the state argument.
                    locationsScreenSubmitAction(

                        name = nameState,

                        line1 = line1State,

                        city = cityState,

                        state = regionState,

                        postalCode = postalCodeState,

                        country = countryState,

                        notes = notesState,

                        latitude = latitudeState,

                        longitude = longitudeState,

                        formError = formErrorState,

                        editingLocationId = editingLocationIdState,

                        locations = locations,

                        onUpdateLocation = onUpdateLocation,

                        onCreateLocation = onCreateLocation,

                        showCreateForm = showCreateFormState,

                    )

                }

                // Disabled while mutationBusy is true, which blocks repeat submits. Because
                // mutationBusy is not a remember key, flipping it does not recompute the click
                // value.
                Button(

                    onClick = onSaveClick,

                    enabled = !mutationBusy,

                ) {

                    // The button text depends on both the busy flag and whether an edit id is set.
                    locationsScreenSaveButtonLabel(mutationBusy, editingLocationIdState)

                }

            }

        }

    }

}

/**
 * The field labels and the Cancel text are fixed English strings, each in its own small composable
 * so the label slots and button content above can call them.
 */
@Composable
private fun nameLabel() = Text("Location name")

@Composable
private fun line1Label() = Text("Address line 1")

@Composable
private fun cityLabel() = Text("City")

@Composable
private fun regionLabel() = Text("State / region")

@Composable
private fun postalCodeLabel() = Text("Postal code")

@Composable
private fun countryLabel() = Text("Country")

@Composable
private fun latitudeLabel() = Text("Latitude (optional)")

@Composable
private fun longitudeLabel() = Text("Longitude (optional)")

@Composable
private fun notesLabel() = Text("Notes (optional)")

@Composable
private fun cancelButtonLabel() = Text("Cancel")
