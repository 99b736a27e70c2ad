/*
 * Carries optional contact fields that default to null or empty lists.
 */
package com.lanvovia.scanner.engine.ai

import kotlin.text.isNullOrBlank

data class ContactInfo(
    val name: String? = null,
    val phones: List<String> = emptyList(),
    val emails: List<String> = emptyList(),
    val company: String? = null,
    val website: String? = null
) {
    /**
     * Company and website alone never make this true, and a blank name counts as absent.
     */
    val hasContactDetails: Boolean
        get() = !name.isNullOrBlank() || phones.isNotEmpty() || emails.isNotEmpty()
}
