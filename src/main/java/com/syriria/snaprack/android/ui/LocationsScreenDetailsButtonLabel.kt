/*
 * Shows the details button label: "Hide details" while the section is expanded, "Details"
 * otherwise.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.locationsScreenDetailsButtonLabel(isExpanded: Boolean) {
    Text(if (isExpanded) "Hide details" else "Details")
}
