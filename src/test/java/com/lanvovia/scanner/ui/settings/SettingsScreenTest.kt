package com.lanvovia.scanner.ui.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.settings.AutoCapturePreference
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun freePlanCardSavedAutoCaptureKeyEntryAndBack() {
        val app = ApplicationProvider.getApplicationContext<ScannerApplication>()
        var back = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            SettingsScreen(SettingsViewModel(app), onNavigateBack = { back = true })
        }
        rule.onNodeWithText("FREE STARTER (3 SCANS)").assertExists()

        rule.onNodeWithText("Auto-capture").performClick()
        assertFalse(AutoCapturePreference(app).enabled.value)

        rule.onNodeWithText("Activate Pro Key").performClick()
        rule.onNodeWithText("Activate ScanMatrix Pro").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()

        rule.onNodeWithContentDescription("Back").performClick()
        assertTrue(back)
    }
}
