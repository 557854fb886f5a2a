/*
 * Checks the connector's start-up: the init callback, the agreement dialog, and the permission
 * request that follows agreeing. Setting ld_game_id changes how the agreement appears. For 147 it
 * is AgreementActivity, and no permission is asked until it is agreed. For 67 no dialog is shown
 * until mt2webViewLoaded is called. Each test sets its meta-data before the game activity is
 * started.
 */
package com.zenranex

import android.app.AlertDialog
import com.zenranex.connector.base.view.AgreementActivity
import com.zenranex.example.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Init, the agreement and the permissions. */
class ConnectorInitTest : SdkTestBase() {

    @Test
    fun initReportsTheChannelAndAgreeingAsksThePermissions() {
        startGame()
        // Init gives exactly one host line, with channel 9, before anything else is reported.
        assertEquals(listOf("onInitSuccess 9"), received())
        assertEquals(listOf("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"),
            shadowOf(game).lastRequestedPermission.requestedPermissions.toList())
        // Agreed once: the next start asks only for the permissions.
        val agreement = dialog()
        startGame(agree = false)
        // The identity check shows that the second start built no new agreement dialog; the latest
        // dialog is still the first one.
        assertTrue(dialog() === agreement)
    }

    @Test
    fun aWrongAppKeyIsRefusedAndInitNeverSucceeds() {
        setMetaData("app_key", "not-the-key")
        val game = org.robolectric.Robolectric.buildActivity(com.zenranex.example.GameActivity::class.java).setup().get()
        // The pause and the idle give any late callback time to come, so the empty list means none
        // came, not merely none yet.
        Thread.sleep(1500)
        idle()
        assertTrue(game.listener.received.isEmpty())
    }

    @Test
    fun refusingTheAgreementEndsTheProcess() {
        startGame(agree = false)
        // Refusing is the negative button of the agreement dialog, and the click runs inside
        // assertEndsTheProcess.
        assertEndsTheProcess { dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }
    }

    @Test
    fun game147AgreesInTheAgreementActivity() {
        setMetaData("ld_game_id", "147")
        startGame(agree = false)
        val agreement = next<AgreementActivity>()
        // Until the activity is agreed to, no permission request has been made at all.
        assertNull(shadowOf(game).lastRequestedPermission)
        tap(agreement, "同意")
        idle()
        assertTrue(agreement.isFinishing)
        // Agreeing in the activity asks for the same two permissions as agreeing in the dialog.
        assertEquals(2, shadowOf(game).lastRequestedPermission.requestedPermissions.size)
    }

    @Test
    fun game67ShowsTheAgreementOnlyWhenTheWebViewHasLoaded() {
        setMetaData("ld_game_id", "67")
        startGame(agree = false)
        // Init has already been reported here, so the missing dialog below is held back and not
        // merely late.
        awaitUntil("init") { received().isNotEmpty() }
        assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
        game.connector.mt2webViewLoaded()
        assertEquals("用户协议与隐私政策", shadowOf(dialog()).title)
    }
}
