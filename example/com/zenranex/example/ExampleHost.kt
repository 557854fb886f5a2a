/*
 * Runs an end-to-end check under Robolectric. A local server is started with one app id and key,
 * and GameActivity is built so the connector initialises. The test accepts the latest dialog,
 * calls login, builds the activity that login started, taps quick login, declines a later dialog,
 * and reads the listener for each callback. Each step waits for the dialog or listener entry the
 * step before it caused, so the order matters.
 */
package com.zenranex.example

import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import com.zenranex.zhuoyue.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StandInServer

/**
 * The start: runs the example host under Robolectric against the stand-in server, as a game would use it
 * (init, the agreement, a guest login), printing what the SDK shows and what the game receives.
 * Run by `mvn test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val server = StandInServer(PORT, mapOf(APP_ID to APP_KEY)).apply { start() }
        try {
            // setup() takes the activity through create, start and resume, so onCreate's
            // connector.init() has already run before the first wait.
            val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
            awaitUntil("onInitSuccess") { game.listener.received.isNotEmpty() }
            val agreement = ShadowAlertDialog.getLatestAlertDialog()
            println("shown: ${shadowOf(agreement).title} / ${shadowOf(agreement).message}")
            agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            println("permissions asked: ${shadowOf(game).lastRequestedPermission?.requestedPermissions?.toList()}")

            game.connector.login()
            // The intent that login started is taken from the shadow, and the activity it names is
            // loaded by class name and built.
            val login = Robolectric.buildActivity(Class.forName(
                shadowOf(game).nextStartedActivity.component!!.className) as Class<android.app.Activity>).setup().get()
            println("shown: ${login.javaClass.simpleName}")
            login.findViewById<Button>(R.id.zhuoyue_notlogin_btn_quick_login).performClick()
            // identity "on": the SDK asks whether to verify the real name; the example declines.
            awaitUntil("the real-name question") { ShadowAlertDialog.getLatestAlertDialog() != agreement && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title != null }
            val question = ShadowAlertDialog.getLatestAlertDialog()
            println("shown: ${shadowOf(question).title}")
            question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            // The count must pass one because the first entry arrived during init.
            awaitUntil("onLoginSuccess") { game.listener.received.size > 1 }
        } finally {
            // The server is stopped in finally, so a wait that times out does not leave the port
            // held.
            server.stop()
        }
    }

    companion object {
        // The settings in src/main/AndroidManifest.xml point the SDK and the connector at this server.
        const val PORT = 18080
        const val APP_ID = "1001"
        const val APP_KEY = "standin-app-key"
    }
}

/** Runs the main looper until the condition holds: the servers answer on okhttp's threads. */
fun awaitUntil(what: String, seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // Idling runs the callbacks that replies posted to the main looper, which is what lets the
        // condition become true.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Past the deadline, check throws IllegalStateException naming what was awaited. With the
        // default 10 seconds, end is now plus 10000 ms.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}
