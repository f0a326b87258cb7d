/*
 * Orders rollout flag settings alphabetically by label, regardless of case.
 */
package com.syriria.snaprack.android.data

import java.util.Comparator

private class RolloutFlagLabelComparator : Comparator<RolloutFlagSetting> {
    override fun compare(
        first: RolloutFlagSetting,
        second: RolloutFlagSetting,
    ): Int {
        // Lowercasing first puts "alpha" before "Beta", which a raw comparison would reverse.
        return first.label.lowercase().compareTo(second.label.lowercase())
    }
}
