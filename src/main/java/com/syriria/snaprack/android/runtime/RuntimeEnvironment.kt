/*
 * Lists the runtime environments the app can target, each with a wire value and a display label.
 */
package com.syriria.snaprack.android.runtime

enum class RuntimeEnvironment(
    val wireValue: String,
    val label: String
) {
    Dev("dev", "Development"),
    Staging("staging", "Staging"),
    Production("production", "Production");

    companion object {
        fun fromWireValue(value: String?): RuntimeEnvironment {
            // Accepts aliases: sandbox maps to Dev, and qa and testing map to Staging; anything
            // else, including null, gives Production.
            return when (value?.trim()?.lowercase()) {
                "dev", "sandbox" -> Dev
                "staging", "qa", "testing" -> Staging
                else -> Production
            }
        }
    }
}
