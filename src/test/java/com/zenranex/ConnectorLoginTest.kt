/*
 * Drives login, account switching, logout and exit through the game's connector. It checks the
 * host's callback lines, the floating toolbar added to the activity content, and the log lines of
 * the ld round trip. A quick login goes through the SDK login screen and then the ld server. Only
 * a session the ld server accepts leads to the float bar, the entrance report and onLoginSuccess.
 * A refused session leaves only the init line.
 */
package com.zenranex

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import com.zenranex.example.awaitUntil
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.view.activity.MyHomeActivity
import com.zenranex.zhuoyue.view.widget.FloatToolBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** Login, logout and exit through the connector. */
class ConnectorLoginTest : LoginTestBase() {
    /**
     * Only direct children of the content view are searched; null means no FloatToolBar is
     * attached.
     */
    private fun floatBar(): View? {
        val content = game.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.firstOrNull { it is FloatToolBar }
    }

    /**
     * True when one log line of the tag contains every part, in any order; the JSON fragments are
     * matched as plain substrings.
     */
    private fun logged(tag: String, vararg parts: String) =
        ShadowLog.getLogsForTag(tag).any { log -> parts.all { it in log.msg } }

    @Test
    fun theLdServerVerifiesTheLoginThenFloatBarReportAndCallbackFollow() {
        start()
        tap(R.id.zhuoyue_notlogin_btn_quick_login)
        loggedInAs("zy100001")
        assertTrue(floatBar() != null)
        // The entrance report carries the ld uid, ld100001 for the first account, and action i.
        assertTrue(logged("zhuoyue", "/client/entrance", "\"uid\":\"ld100001\"", "\"action\":\"i\""))
    }

    @Test
    fun aSessionTheLdServerRefusesGivesNoLogin() {
        start("on")
        tap(R.id.zhuoyue_notlogin_btn_quick_login)
        val question = asked("是否去实名?")
        // The stored token is changed while the real-name question is still open, so the session
        // that follows the declined question is one the ld server refuses.
        server.account("zy100001")!!.token = "signed-in-elsewhere"
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        awaitUntil("the ld answer") { logged("ldConnector", "onLoginResponse code 0") }
        // The ld answer came with code 0, yet the host still has only the init line and no login.
        assertEquals(listOf("onInitSuccess 9"), received())
        assertNull(floatBar())
    }

    @Test
    fun switchAccountReportsLogoutAndLogoutRemovesTheFloatBar() {
        start()
        tap(R.id.zhuoyue_notlogin_btn_quick_login)
        loggedIn()
        // Clicking the float bar opens MyHomeActivity, where zhuoyue_tv_right asks whether to
        // switch account.
        floatBar()!!.performClick()
        val home = next<MyHomeActivity>()
        home.findViewById<View>(R.id.zhuoyue_tv_right).performClick()
        asked("是否确定切换账户?").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(home.isFinishing)
        assertEquals("onLogoutSuccess", received().last())
        assertNull(floatBar())
        // After the switch the token screen logs the same account in again, so logout from the
        // connector can be checked on a fresh float bar.
        open()
        tap(R.id.zhuoyue_token_btn_login)
        loggedInAs("zy100001")
        game.connector.logout()
        assertNull(floatBar())
    }

    @Test
    fun exitAsksAndConfirmingEndsTheProcess() {
        startGame()
        game.connector.exit()
        // Exit asks first; only the positive button of that question ends the process.
        assertEndsTheProcess { asked("确定要退出吗?").getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
    }
}
