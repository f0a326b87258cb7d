package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class DeleteButtonLabel(
    private val mutationBusy: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override operator fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C2959@135496L51:RuntimeScaffold.kt#sw6vwm")
        // The parameters are stable and unchanged, so the label is skipped. mutationBusy is
        // captured in the instance, so a new instance is needed to change the label.
        if ((changed and 0b0001_0001) == 0b0001_0000 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1632219981,
                changed,
                -1,
                "com.syriria.snaprack.android.ui.LocationsScreen.<anonymous>.<anonymous> (RuntimeScaffold.kt:2959)",
            )
        }
        Text(
            if (mutationBusy) "Deleting..." else "Delete",
            null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
            composer,
            0,
            0,
            262142,
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}
