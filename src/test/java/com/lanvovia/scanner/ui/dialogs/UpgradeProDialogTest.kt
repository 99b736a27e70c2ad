package com.lanvovia.scanner.ui.dialogs

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.scanner.data.license.LicenseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradeProDialogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun show() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { UpgradeProDialog(onDismiss = {}) }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun buyOpensThePurchasePage() {
        show()
        rule.onNodeWithText("Upgrade to Pro").performClick()
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data?.scheme)
    }

    @Test
    fun activationShowsTheEmptyKeyMessageThenTheRefusal() {
        show()
        rule.onNodeWithText("Activate Pro Key").performClick()
        rule.onNodeWithText("Activate Key").performClick()
        waitForText("Please enter your license key.")

        rule.onNodeWithText("License Key").performTextInput("ABCD-1234-EFGH")
        rule.onNodeWithText("Activate Key").performClick()
        waitForText("Activation could not be completed")
        rule.onNodeWithText("License Key").performTextReplacement("MCH1-ABCD")
        rule.onNodeWithText("Recovery Code").performTextInput("SMR1-XYZ")
        rule.onNodeWithText("Activate Key").performClick()
        rule.waitForIdle()
        Thread.sleep(2000)
        rule.waitForIdle()
        println(rule.onAllNodes(androidx.compose.ui.test.isRoot())[1].printToString())
        assertFalse(LicenseManager.licenseState.value.isPro)
    }
}
