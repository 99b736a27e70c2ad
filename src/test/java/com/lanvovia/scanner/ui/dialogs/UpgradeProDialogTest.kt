/*
 * Drives the Pro upgrade dialog, reached from the Settings screen of the real activity under
 * Robolectric. Each test starts on Settings through the @Before step. It then checks either the
 * purchase link the dialog launches or how activation answers keys it refuses. Every activation
 * test ends with the license state still not Pro.
 */
package com.lanvovia.scanner.ui.dialogs

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lanvovia.scanner.MainActivity
import com.lanvovia.scanner.data.license.LicenseManager
import com.lanvovia.scanner.shadows.AndroidKeyStoreStandIn
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradeProDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openSettings() {
        rule.onNodeWithText("Settings").performClick()
    }

    /**
     * Polls for up to 20 seconds for any node whose text contains the given text, because
     * activation answers arrive asynchronously. A substring match lets a message be found inside a
     * longer one.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun buyOpensThePurchasePage() {
        rule.onNodeWithText("Upgrade to Pro").performClick()
        // Robolectric records started activities instead of launching them. The next one is the
        // purchase page's intent, checked only for its action and its scheme.
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data?.scheme)
    }

    @Test
    fun activationShowsTheEmptyKeyMessageThenTheRefusal() {
        rule.onNodeWithText("Activate Pro Key").performClick()
        rule.onNodeWithText("Activate Key").performClick()
        // Activating with the field still empty must give the empty-key message before a typed key
        // is tried.
        waitForText("Please enter your license key.")

        rule.onNodeWithText("License Key").performTextReplacement("ABCD-1234-EFGH")
        rule.onNodeWithText("Activate Key").performClick()
        waitForText("Activation could not be completed")

        assertFalse(LicenseManager.licenseState.value.isPro)
    }

    @Test
    fun aManagedKeyAsksForARecoveryCodeOfTheRightForm() {
        // Robolectric has neither a device id nor the Android Keystore that managed activation uses.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Security's provider list is shared by the whole JVM. Removing the provider in finally
        // keeps it from staying registered for later tests when an assertion fails.
        Security.addProvider(AndroidKeyStoreStandIn())
        try {
            rule.onNodeWithText("Activate Pro Key").performClick()
            rule.onNodeWithText("License Key").performTextReplacement("MCH1-ABCD")
            rule.onNodeWithText("Recovery Code").performTextReplacement("SMR1-XYZ")
            rule.onNodeWithText("Activate Key").performClick()
            waitForText("Enter the complete recovery code shown when this device was activated.")
            assertFalse(LicenseManager.licenseState.value.isPro)
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
    }
}
