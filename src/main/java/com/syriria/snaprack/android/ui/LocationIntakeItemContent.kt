package com.syriria.snaprack.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.LocationDraft
import kotlin.Pair
import kotlin.Unit

/**
 * Each row unpacks its key and draft and wraps them in a card; selection state is shared across
 * rows through one mutable list.
 */
class LocationIntakeItemContent(
    private val items: List<Pair<String, LocationDraft>>,
    private val selectedKeys: MutableState<List<String>>,
    private val onLoadCandidate: (LocationDraft) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (key, candidate) = items[index]
        Card(content = {
            LocationIntakeCardItemContent(key, selectedKeys, candidate, onLoadCandidate)
        })
    }
}
