package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Toggle button label: "Hide" while expanded, otherwise the badge (or "Show" when there is none).
@Composable
internal fun RowScope.ExpandableSectionBadge(
    badge: String?,
    expanded: MutableState<Boolean>,
) {
    Text(
        text = when {
            // Expanded wins over any badge, so the label always offers to collapse; reading
            // expanded.value here recomposes the label when the state flips.
            expanded.value -> "Hide"
            // An empty badge string is not null, so it is shown as-is instead of falling back to
            // "Show".
            badge != null -> badge
            else -> "Show"
        },
    )
}
