/*
 * Shows the recognized text of one document and a local analysis of it in a dialog that is nearly
 * as wide as the screen. While isExtracting is true, only a spinner is shown. Afterwards, tab 0
 * edits a local copy of the text and tab 1 analyses that same copy with DocumentAiAssistant. The
 * copy, the tab index and the Context go to the action objects that the buttons call. The three
 * helper functions at the end each start a system activity from a plain Context, so they add
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.lanvovia.scanner.ui.tools

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.lanvovia.scanner.engine.ai.ContactInfo
import com.lanvovia.scanner.engine.ai.DocumentAiAssistant
import com.lanvovia.scanner.ui.theme.RoyalBlue500
import com.lanvovia.scanner.ui.theme.TextCharcoal
import com.lanvovia.scanner.ui.theme.TextSlateMuted
import java.io.File

/**
 * Digitize dialog: the page's recognized text on the first tab (edit, copy, export, save) and its
 * local analysis on the second (summary, key points, action items, contact, draft e-mail).
 */
@Composable
fun DigitizeOcrDialog(
    extractedText: String,
    documentTitle: String,
    isExtracting: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The Context is taken here for the button actions below, which need it even though they run
    // outside composition.
    val context = LocalContext.current
    // Keyed on extractedText so the field picks up the result once extraction finishes.
    val textContent = remember(extractedText) { mutableStateOf(extractedText) }
    // Holds the tab index. Index 0 is the text tab and any other value shows the analysis. It has
    // no key, so the chosen tab stays chosen while the text changes. The state holder itself goes
    // to the tab row objects, so they can both read it and set it.
    val selectedTab = remember { mutableIntStateOf(0) }

    // Turning off the platform default width lets the 0.92 width fraction of the Surface take
    // effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f).clip(RoundedCornerShape(24.dp)),
            color = Color.White,
            tonalElevation = 6.dp
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Digitize: $documentTitle", fontWeight = FontWeight.Bold, color = TextCharcoal)
                // Tabs and buttons are hidden until extraction ends, so no action can run on text
                // that has not been filled in yet.
                if (isExtracting) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CircularProgressIndicator(color = RoyalBlue500)
                        Text("Extracting text…", color = TextSlateMuted)
                    }
                } else {
                    TabRow(
                        selectedTabIndex = selectedTab.intValue,
                        containerColor = Color.White,
                        // Called directly: the compose compiler gives these classes no lambda form.
                        indicator = { SelectedTabIndicator(selectedTab).invoke(it) },
                        tabs = { TabSelectorContent(selectedTab).invoke() }
                    )
                    if (selectedTab.intValue == 0) {
                        // Edits go to textContent only. That state is keyed on extractedText, so a
                        // new extraction result replaces anything the user typed.
                        OutlinedTextField(
                            value = textContent.value,
                            onValueChange = TextContentUpdater(textContent),
                            modifier = Modifier.fillMaxWidth().height(260.dp)
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = CopyTextAction(context, textContent)) { Text("Copy") }
                            OutlinedButton(onClick = ExportTextAction(context, documentTitle, textContent)) { Text("Export") }
                            // Save receives onConfirm and onDismiss along with the text state, so
                            // one tap can both hand over the text and close the dialog.
                            Button(onClick = SaveTextAction(onConfirm, context, onDismiss, textContent)) { Text("Save") }
                        }
                    } else {
                        // The analysis runs synchronously during composition. It runs again only
                        // when the edited text or the title changes, and not on every
                        // recomposition or tab switch.
                        val aiAnalysis = remember(textContent.value, documentTitle) {
                            DocumentAiAssistant.analyzeText(textContent.value, documentTitle)
                        }
                        Column(
                            Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // AnalysisSection skips empty lists, so empty key points or action
                            // items leave no heading. Summary always passes one line, so its
                            // heading always appears, even for an empty summary.
                            AnalysisSection("Summary", listOf(aiAnalysis.summary))
                            AnalysisSection("Key Points", aiAnalysis.keyPoints.map { "• $it" })
                            AnalysisSection("Action Items", aiAnalysis.actionItems.map { "☐ $it" })
                            // The contact block and its button appear only when a contact was
                            // found. Lines run name, company, website, then every phone and every
                            // email. Null fields are dropped, so a contact with only two phones
                            // shows just those two lines.
                            aiAnalysis.contactInfo?.let { contact ->
                                AnalysisSection(
                                    "Contact",
                                    listOfNotNull(contact.name, contact.company, contact.website) + contact.phones + contact.emails
                                )
                                OutlinedButton(onClick = SaveContactAction(context, contact)) { Text("Save Contact") }
                            }
                            // The draft e-mail block and its two buttons appear only for a
                            // non-empty draft.
                            if (aiAnalysis.draftEmail.isNotEmpty()) {
                                AnalysisSection("Draft Email", listOf(aiAnalysis.draftEmail))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    OutlinedButton(onClick = CopyDraftEmailAction(context, aiAnalysis)) { Text("Copy Email") }
                                    Button(onClick = ShareDraftEmailAction(context, documentTitle, aiAnalysis)) { Text("Share Email") }
                                }
                            }
                        }
                    }
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Close") }
            }
        }
    }
}

/**
 * Writes into the caller's Column with no layout of its own. For an empty list it returns before
 * the heading, so a section with no lines leaves no trace.
 */
@Composable
private fun AnalysisSection(title: String, lines: List<String>) {
    if (lines.isEmpty()) return
    Text(title, fontWeight = FontWeight.Bold, color = RoyalBlue500)
    lines.forEach { Text(it, color = TextCharcoal) }
}

/** Writes the text to "<title>.txt" in the shared scans cache and offers it through a share sheet. */
internal fun exportTextFile(context: Context, documentTitle: String, text: String) {
    // The directory is created when it is missing. The share URI is built with the authority
    // "<package>.fileprovider".
    val dir = File(context.cacheDir, "scans").apply { mkdirs() }
    // Each character other than a letter, digit, dot, underscore, space or hyphen becomes an
    // underscore. For example, "Q3/Report: v2" becomes "Q3_Report_ v2.txt". Two titles that reduce
    // to the same name write to the same file.
    val file = File(dir, documentTitle.replace(Regex("[^A-Za-z0-9._ -]"), "_") + ".txt")
    // writeText writes UTF-8 and replaces any earlier file of the same name.
    file.writeText(text)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, documentTitle)
        // The read grant lets the receiving app open the content URI, which it could not read
        // otherwise.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser lets the user pick the app each time. NEW_TASK is needed because the Context may
    // not be an Activity.
    context.startActivity(Intent.createChooser(sendIntent, "Export Text").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Opens the contacts app's insert screen filled with the contact's fields. */
internal fun saveContactToPhone(context: Context, contact: ContactInfo) {
    // The insert action opens the contacts editor with the fields filled in; the user still
    // confirms the save in that app.
    val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
        type = ContactsContract.RawContacts.CONTENT_TYPE
        contact.name?.let { putExtra(ContactsContract.Intents.Insert.NAME, it) }
        contact.company?.let { putExtra(ContactsContract.Intents.Insert.COMPANY, it) }
        // Only the first two phones and the first two emails have insert extras. With three
        // phones, the third is not passed on.
        contact.phones.getOrNull(0)?.let { putExtra(ContactsContract.Intents.Insert.PHONE, it) }
        contact.phones.getOrNull(1)?.let { putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, it) }
        contact.emails.getOrNull(0)?.let { putExtra(ContactsContract.Intents.Insert.EMAIL, it) }
        contact.emails.getOrNull(1)?.let { putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, it) }
        // There is no insert extra for a website, so it goes in as one data row with the website
        // MIME type inside the DATA list.
        contact.website?.let { site ->
            val row = ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                put(ContactsContract.CommonDataKinds.Website.URL, site)
            }
            putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, arrayListOf(row))
        }
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/** Offers the draft e-mail to a mail app, with the document title in the subject. */
internal fun shareEmailIntent(context: Context, documentTitle: String, draftEmail: String) {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        // The message/rfc822 type limits the chooser to apps that handle e-mail messages.
        type = "message/rfc822"
        putExtra(Intent.EXTRA_SUBJECT, "Scanned Document: $documentTitle")
        putExtra(Intent.EXTRA_TEXT, draftEmail)
    }
    // A chooser with NEW_TASK, for the same reason as in exportTextFile.
    context.startActivity(Intent.createChooser(sendIntent, "Share Draft Email").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
