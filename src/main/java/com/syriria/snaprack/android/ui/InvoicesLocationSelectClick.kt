/*
 * Click handler for one location row: stores that location's id as the selection, clears any form
 * error and closes the location picker, all through the state holders it was given.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.Location

internal class InvoicesLocationSelectClick(
    private val location: Location,
    private val selectedLocationIdState: MutableState<String?>,
    private val formErrorState: MutableState<String?>,
    private val showLocationPickerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedLocationIdState.value = location.id
        formErrorState.value = null
        showLocationPickerState.value = false
    }
}
