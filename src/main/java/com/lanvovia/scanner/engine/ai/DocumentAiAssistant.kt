/*
 * Turns raw scanned text into a rule-based analysis made of a summary, key points, action items,
 * contact details and a draft e-mail. analyzeText splits the text into trimmed non-blank lines and
 * pulls contact details by regex and header heuristics. It then sorts each line by keyword and
 * bullet rules. Those results feed the summary builder, and the summary in turn feeds the e-mail
 * builder. The object keeps no mutable state; its compiled patterns and keyword list are shared
 * read-only across calls.
 */
package com.lanvovia.scanner.engine.ai

import java.util.regex.Pattern

object DocumentAiAssistant {
    private val EMAIL_REGEX = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}", Pattern.CASE_INSENSITIVE)
    private val PHONE_REGEX = Pattern.compile("(?:\\+?\\d{1,3}[-.\\s]?)?(?:\\(?\\d{3}\\)?[-.\\s]?)\\d{3}[-.\\s]?\\d{4}")
    private val URL_REGEX = Pattern.compile("(?:https?://)?(?:www\\.)?[a-zA-Z0-9-]+\\.(?:com|org|net|io|co|ca|edu|gov|app)(?:/[^\\s]*)?", Pattern.CASE_INSENSITIVE)
    
    private val ACTION_KEYWORDS = listOf(
        "due", "deadline", "pay", "payment", "must", "action", "review", "submit", "sign", 
        "signature", "send", "call", "deliver", "urgent", "complete", "schedule", "follow up",
        "expires", "renewal"
    )

    /**
     * Blank input returns early with a fixed message and empty lists, so every helper below gets
     * at least one non-blank line.
     */
    fun analyzeText(rawText: String, documentTitle: String): DocumentAiAnalysis {
        val cleanText = rawText.trim()
        if (cleanText.isBlank()) {
            return DocumentAiAnalysis(
                summary = "No readable text detected in this scan. Use the camera to capture high-contrast documents or handwritten notes.",
                keyPoints = emptyList(),
                actionItems = emptyList(),
                contactInfo = null,
                draftEmail = ""
            )
        }

        val lines = cleanText.lines().map { it.trim() }.filter { it.isNotBlank() }
        // Regex matching runs over the whole text, while name and company come from the line list.
        val contactInfo = extractContactInfo(lines, cleanText)
        val keyPoints = mutableListOf<String>()
        val actionItems = mutableListOf<String>()

        // Simple extraction rules
        for (line in lines) {
            val lower = line.lowercase()
            // Keywords match as substrings, so "payday" counts as an action because it contains
            // "pay".
            val isAction = ACTION_KEYWORDS.any { lower.contains(it) }
            
            // Action items are capped at six. Leading bullet markers are stripped, results under
            // six characters are dropped and exact duplicates are skipped.
            if (isAction && actionItems.size < 6) {
                val cleanAction = line.removePrefix("-").removePrefix("•").removePrefix("*").trim()
                if (cleanAction.length >= 6 && !actionItems.contains(cleanAction)) {
                    actionItems.add(cleanAction)
                }
            }

            // Heuristic for key points: sentences that are informative, or bullet points
            if (line.startsWith("•") || line.startsWith("-") || line.startsWith("*") || line.matches(Regex("^\\d+[.)].*"))) {
                val cleanKey = line.replaceFirst(Regex("^[-•*\\d.)\\s]+"), "").trim()
                if (cleanKey.isNotBlank() && keyPoints.size < 6) {
                    keyPoints.add(cleanKey)
                }
            } else if (line.length in 25..160 && keyPoints.size < 4 && !isAction) {
                keyPoints.add(line)
            }
        }

        val executiveSummary = buildExecutiveSummary(lines, actionItems, contactInfo)
        val draftEmail = buildDraftEmail(documentTitle, executiveSummary, keyPoints, actionItems, contactInfo)

        // When no key point was found, the first three lines stand in for them.
        return DocumentAiAnalysis(
            summary = executiveSummary,
            keyPoints = keyPoints.ifEmpty { lines.take(3) },
            actionItems = actionItems,
            contactInfo = contactInfo.takeIf { it.hasContactDetails },
            draftEmail = draftEmail
        )
    }

    /**
     * Emails and phones are kept in first-seen order without duplicates.
     */
    private fun extractContactInfo(lines: List<String>, fullText: String): ContactInfo {
        val emailMatcher = EMAIL_REGEX.matcher(fullText)
        val emails = mutableListOf<String>()
        while (emailMatcher.find()) {
            val e = emailMatcher.group().trim()
            if (e !in emails) emails.add(e)
        }

        val phoneMatcher = PHONE_REGEX.matcher(fullText)
        val phones = mutableListOf<String>()
        while (phoneMatcher.find()) {
            val p = phoneMatcher.group().trim()
            if (p !in phones) phones.add(p)
        }

        val urlMatcher = URL_REGEX.matcher(fullText)
        var website: String? = null
        while (urlMatcher.find()) {
            val w = urlMatcher.group().trim()
            // The first URL-pattern match without an @ becomes the website, and the loop stops
            // there.
            if (!w.contains("@")) { // exclude accidental e-mail domains capture
                website = w
                break
            }
        }

        // Try to extract name & company from leading lines
        var extractedName: String? = null
        var extractedCompany: String? = null
        
        val leadingLines = lines.take(5)
        val headerKeywords = listOf("invoice", "receipt", "total", "page", "date", "contract", "agreement", "phone", "email", "tel")
        
        for (line in leadingLines) {
            if (headerKeywords.any { line.lowercase().contains(it) }) continue
            // The name is the first of the first five lines that has no header keyword and is two
            // or three capitalised words of 2 to 21 letters each, such as "Sales Office".
            if (line.matches(Regex("^[A-Z][a-zA-Z]{1,20}\\s+[A-Z][a-zA-Z]{1,20}(?:\\s+[A-Z][a-zA-Z]{1,20})?$"))) {
                extractedName = line
                break
            }
        }

        // Only the first four lines are searched, case-insensitively, skipping the name line. Any
        // line containing a marker inside a word qualifies, so "Since" matches "inc".
        for (line in lines.take(4)) {
            if (line == extractedName) continue
            if (listOf("Inc", "LLC", "Corp", "Ltd", "Studio", "Technologies").any { line.contains(it, ignoreCase = true) }) {
                extractedCompany = line
                break
            }
        }

        return ContactInfo(
            name = extractedName,
            phones = phones,
            emails = emails,
            company = extractedCompany,
            website = website
        )
    }

    /**
     * The summary opens with name and company joined by " · " when either is known. Next come up
     * to two lines over 20 characters that have no @ and don't start with http, or else the first
     * line. An action-item count closes it.
     */
    private fun buildExecutiveSummary(lines: List<String>, actionItems: List<String>, contact: ContactInfo): String {
        val summaryBuilder = StringBuilder()
        if (contact.name != null || contact.company != null) {
            summaryBuilder.append("Document identified from ${listOfNotNull(contact.name, contact.company).joinToString(" · ")}. ")
        }
        
        // Take up to first 2 descriptive lines
        val descriptiveLines = lines.filter { it.length > 20 && !it.contains("@") && !it.startsWith("http") }.take(2)
        if (descriptiveLines.isNotEmpty()) {
            summaryBuilder.append(descriptiveLines.joinToString(" "))
        } else if (lines.isNotEmpty()) {
            summaryBuilder.append(lines.first())
        }

        if (actionItems.isNotEmpty()) {
            summaryBuilder.append(" Highlights include ${actionItems.size} pending action item(s) or deadline(s).")
        }

        return summaryBuilder.toString().trim()
    }

    /**
     * Greets by the extracted name when there is one, otherwise the team. The key-point and action
     * sections appear only when non-empty, with entries marked by a bullet or a checkbox. The text
     * ends at the sign-off with no sender name.
     */
    private fun buildDraftEmail(title: String, summary: String, keyPoints: List<String>, actionItems: List<String>, contact: ContactInfo): String {
        val greeting = if (contact.name != null) "Hi ${contact.name}," else "Hi Team,"
        val builder = StringBuilder()
        builder.append("Subject: Scanned Document: $title\n\n")
        builder.append("$greeting\n\n")
        builder.append("Here is the executive summary and key points extracted from the scanned document ($title):\n\n")
        builder.append("Summary:\n$summary\n\n")
        
        if (keyPoints.isNotEmpty()) {
            builder.append("Key Points:\n")
            keyPoints.forEach { point ->
                builder.append("• $point\n")
            }
            builder.append("\n")
        }

        if (actionItems.isNotEmpty()) {
            builder.append("Action Items & Deadlines:\n")
            actionItems.forEach { item ->
                builder.append("☐ $item\n")
            }
            builder.append("\n")
        }

        builder.append("Please review and let me know if you have any questions.\n\nBest regards,")
        return builder.toString()
    }
}
