/*
 * Lists the three build channels, each with a wire string and a display label.
 */
package com.syriria.snaprack.android.runtime

enum class BuildChannel(
    val wireValue: String,
    val label: String
) {
    Dev("dev", "Dev"),
    Staging("staging", "Staging"),
    Production("production", "Production");

    companion object {
        fun fromWireValue(value: String?): BuildChannel {
            // Trims and lowercases before matching, so " Dev " gives Dev; null, blank or
            // unrecognized values all become Production.
            return when (value?.trim()?.lowercase()) {
                "dev" -> Dev
                "staging" -> Staging
                else -> Production
            }
        }
    }
}
