/*
 * Bundles a summary, key points, action items, optional contact details and a draft email.
 */
package com.lanvovia.scanner.engine.ai

data class DocumentAiAnalysis(
    val summary: String,
    val keyPoints: List<String>,
    val actionItems: List<String>,
    val contactInfo: ContactInfo?,
    val draftEmail: String
)
