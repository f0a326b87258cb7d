/*
 * Draws one lazy-list entry per index: the key and draft for that index go into a card whose row
 * shares the selection state and edit callback.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.LocationDraft

class LocationIntakeItemContent(
    private val items: List<Pair<String, LocationDraft>>,
    private val selectedKeys: MutableState<List<String>>,
    private val onLoadCandidate: (LocationDraft) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside the list throws, so callers must pass indices below items.size.
        val (key, candidate) = items[index]
        Card(content = {
            LocationIntakeCardItemContent(key, selectedKeys, candidate, onLoadCandidate)
        })
    }
}

/** One candidate row: a selection checkbox, the name and address, and Edit to load it into the form. */
@Composable
internal fun LocationIntakeCardItemContent(
    key: String,
    selectedKeys: MutableState<List<String>>,
    candidate: LocationDraft,
    onLoadCandidate: (LocationDraft) -> Unit,
) {
    IntakeCandidateRow(key, selectedKeys, onEdit = { onLoadCandidate(candidate) }) {
        Text(candidate.name)
        // Blank address parts are dropped and the rest joined with commas, e.g. empty line1, city
        // Austin and state TX give "Austin, TX"; no address text appears when every part is blank.
        with(candidate.address) { listOf(line1, city, state, postalCode, country) }
            .filter(String::isNotBlank)
            .takeIf { it.isNotEmpty() }
            ?.let { Text(it.joinToString(", ")) }
    }
}
