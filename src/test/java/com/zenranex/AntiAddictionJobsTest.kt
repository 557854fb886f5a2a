/*
 * Tests the online and offline reports and remaining-time checks the SDK sends after a login, read
 * back from its logged requests. sent() rebuilds each request from its logged JSON, while timer()
 * and answered() reach private fields by reflection to see the check thread and to wait for
 * pending HTTP calls. Each test compares the sent sequence once the answers are handled.
 */
package com.zenranex

import android.app.AlertDialog
import android.view.View
import com.google.gson.JsonParser
import com.zenranex.example.awaitUntil
import com.zenranex.zhuoyue.ZySDK
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Online and offline reports, the remaining-time timer and the rest dialog. */
class AntiAddictionJobsTest : SdkTestBase() {
    /**
     * The eight digits in the middle are the date ten years before today, so the number stays a
     * minor's on any run day.
     */
    private val minor = "110101" + LocalDate.now().minusYears(10).format(DateTimeFormatter.BASIC_ISO_DATE) + "0012"
    private val adult = "110101199003070011"

    @Before
    fun longInterval() {
        // The timer's second round falls after the run; only its first, at once, is seen.
        server.fcm["fcm_interval"] = "600"
    }

    /** The reports (203) and checks (204) the SDK sent: "method action uid identity idnum". */
    private fun sent() = ShadowLog.getLogsForTag("zhuoyue").map { it.msg }.filter { "/client/entrance" in it }
        .map { JsonParser.parseString(it.substringAfter(" data ").substringBefore(" appId ")).asJsonObject }
        .filter { it["method"].asString != "200" }
        .map { j -> listOf("method", "action", "uid", "identity", "idnum").mapNotNull { j[it]?.asString }.joinToString(" ") }

    /**
     * Null means no check timer was started.
     */
    private fun timer() = ZySDK::class.java.getDeclaredField("loopThread").apply { isAccessible = true }.get(ZySDK) as Thread?

    /** Waits until the server has answered every request the SDK sent, and the answers are handled. */
    private fun answered() {
        val http = ZySDK.zyPresenter!!.javaClass.getDeclaredField("okHttpClient").apply { isAccessible = true }
            .get(ZySDK.zyPresenter) as OkHttpClient
        // The running count drops to zero only once every call is done; idle then lets the queued
        // handling of the answers run.
        awaitUntil("the answers") { http.dispatcher.runningCallsCount() == 0 }
        idle()
    }

    @Test
    fun onResumeAndOnPauseReportOnlineAndOfflineOnlyAfterALogin() {
        server.fcmMinutes = 0
        startGame()
        // Pausing and resuming before a login sends nothing.
        game.connector.onPause()
        game.connector.onResume()
        assertEquals(listOf<String>(), sent())
        guestLogin(adult)
        game.connector.onPause()
        game.connector.onResume()
        answered()
        // Identity "0" from the ld server: no timer, no check.
        val report = " ld100001 0 $adult"
        // One online report at login, then offline on pause and online again on resume.
        assertEquals(listOf("203 i$report", "203 o$report", "203 i$report"), sent())
        assertNull(timer())
    }

    @Test
    fun aMinorWithNoTimeLeftGetsTheRestDialogWhichOnlyEndsTheProcess() {
        server.fcmMinutes = 0
        guestLogin(minor)
        // With no minutes left, the login report and one check come before the rest dialog.
        awaitUntil("the rest dialog") { shadowOf(dialog()).title == "为了您的健康，请您立即下线休息。" }
        assertEquals(listOf("203 i ld100001 1 $minor", "204 ld100001"), sent())
        val rest = dialog()
        // The dialog can't be dismissed and offers only the positive button, which ends the
        // process.
        assertFalse(shadowOf(rest).isCancelable)
        assertEquals(View.GONE, rest.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertEquals(View.GONE, rest.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
        assertEndsTheProcess { rest.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
    }

    @Test
    fun withTimeLeftOneTimerRunsOnAndNoDialogShows() {
        guestLogin(minor)
        // TIMED_WAITING means the timer thread is in a timed pause after its first round.
        awaitUntil("the first check") { timer()?.state == Thread.State.TIMED_WAITING }
        answered()
        val first = timer()
        game.connector.onPause()
        game.connector.onResume()
        answered()
        // Pause and resume keep the same live timer rather than starting another.
        assertTrue(first === timer() && first!!.isAlive)
        assertFalse(dialog().isShowing)
        val report = " ld100001 1 $minor"
        assertEquals(listOf("203 i$report", "204 ld100001", "203 o$report", "203 i$report"), sent())
    }

    @Test
    fun withFcmOffNothingIsReported() {
        // With fcm_enable 0 no reports or checks go out and no timer starts.
        server.fcm["fcm_enable"] = "0"
        server.fcmMinutes = 0
        guestLogin(minor)
        game.connector.onPause()
        game.connector.onResume()
        answered()
        assertEquals(listOf<String>(), sent())
        assertNull(timer())
    }
}
