/*
 * Immutable license state whose defaults describe a non-pro user without any key.
 */
package com.lanvovia.scanner.data.license

data class LicenseInfo(
    val isPro: Boolean = false,
    val licenseKey: String = "",
    val activationDate: Long = 0L,
    val maxFreeScans: Int = 3,
    val recoveryCode: String? = null
)
