/*
 * Shows the given location's name as text inside a row scope, for use as the content of a button's
 * row.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syriria.snaprack.android.data.Location

internal class InvoicesLocationButtonText(
    private val location: Location,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(location.name)
    }
}
