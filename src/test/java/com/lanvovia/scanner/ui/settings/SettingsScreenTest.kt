/*
 * Checks the Settings screen of the running activity: the free plan card is shown, and switching
 * Auto-capture is written where a newly built preference reads it. It then checks that Back
 * returns to the Dashboard.
 */
package com.lanvovia.scanner.ui.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanvovia.scanner.MainActivity
import com.lanvovia.scanner.ScannerApplication
import com.lanvovia.scanner.data.settings.AutoCapturePreference
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freePlanCardSavedAutoCaptureAndBackToTheDashboard() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("FREE STARTER (3 SCANS)").assertExists()

        rule.onNodeWithText("Auto-capture").performClick()
        // A fresh preference reads what the next start will see.
        assertFalse(AutoCapturePreference(rule.activity.application as ScannerApplication).enabled.value)

        rule.onNodeWithContentDescription("Back").performClick()
        // The plan card disappearing and the Dashboard's Settings entry showing confirm that Back
        // left the screen.
        rule.onNodeWithText("FREE STARTER (3 SCANS)").assertDoesNotExist()
        rule.onNodeWithText("Settings").assertExists()
    }
}
