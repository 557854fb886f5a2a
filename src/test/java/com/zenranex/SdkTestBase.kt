/*
 * Gives Robolectric tests a shared harness. Before each test it starts an in-memory HTTP server on
 * a free loopback port, points the app's zy_server and ld_server meta-data at it, clears ZySDK's
 * process-wide fields and installs a security manager that turns exitProcess into an ExitTrapped
 * throw. Tests then drive the example host through startGame, guestLogin and next, which build
 * activities as the system would and wait on the server's answers with awaitUntil. The idle and
 * later helpers run the main looper, so work posted by taps is done before assertions.
 */
package com.zenranex

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.zenranex.example.GameActivity
import com.zenranex.example.awaitUntil
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.view.helper.FloatBarHelper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import java.security.Permission

/** Thrown instead of ending the test JVM when the code under test calls exitProcess. */
class ExitTrapped(val status: Int) : SecurityException("exit $status")

/**
 * Each job runs from its start, the example host's GameActivity, against a fresh stand-in server on a free
 * loopback port; the settings are pointed at it as the host's manifest points them at 18080.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var server: StandInServer
    lateinit var game: GameActivity

    @Before
    fun startServer() {
        // Port 0 asks the system for any free port, which server.port reports afterwards. The
        // server refuses with code 0 any request whose appid is not APP_ID, or whose sign was not
        // made with APP_KEY.
        server = StandInServer(0, mapOf(APP_ID to APP_KEY)).apply { start() }
        // Both keys get the same base URL because one server answers the backend, the
        // anti-addiction and the /ld/ paths.
        setMetaData("zy_server", "http://127.0.0.1:${server.port}")
        setMetaData("ld_server", "http://127.0.0.1:${server.port}")
        // A new process: the SDK's process-wide state starts empty.
        ZySDK.loginUser = null
        ZySDK.antiAddiction = null
        ZySDK.initData = null
        ZySDK.coinRate = null
        ZySDK.bindInfo = null
        ZySDK.closeByUser = true
        ZySDK.isLoop = true
        ZySDK::class.java.getDeclaredField("loopThread").apply { isAccessible = true }.set(ZySDK, null)
        // exitProcess goes through System.exit to checkExit, which throws ExitTrapped in the
        // calling thread instead of stopping the JVM. The empty checkPermission lets every other
        // check pass, including the setSecurityManager(null) in stopServer.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw ExitTrapped(status)
            override fun checkPermission(perm: Permission) {}
        })
    }

    @After
    fun stopServer() {
        // Runs after every test, passed or failed, so neither the exit trap nor the bound port
        // carries into the next test.
        System.setSecurityManager(null)
        server.stop()
    }

    fun setMetaData(key: String, value: String) {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        // Changes the package info that the shadow package manager holds, so later GET_META_DATA
        // lookups return the new value.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString(key, value)
    }

    /** Init from the host: the game starts, init answers, the agreement is accepted. */
    fun startGame(agree: Boolean = true): GameActivity {
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The float bar helper is built once a process, for the game activity of that process.
        val lazy = ZySDK::class.java.getDeclaredField("floatBarHelper\$delegate").apply { isAccessible = true }.get(ZySDK)
        // Kotlin's lazy counts itself built once _value holds a value, so writing it binds
        // floatBarHelper to this test's game without building another.
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, FloatBarHelper(game))
        awaitUntil("init") { ZySDK.initData != null && ZySDK.antiAddiction != null }
        if (agree) dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return game
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [ms] pass on the main looper: ClickProxy drops a second tap within 500 ms. */
    fun later(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun received() = game.listener.received

    /** The [tap] ends the process with status 0, trapped, once the main looper has run. */
    fun assertEndsTheProcess(tap: () -> Unit) {
        // exit stays null when neither the tap nor the looper called exitProcess, so the assertion
        // then fails on null against 0. A trapped status 1 also fails, and any other exception
        // propagates.
        val exit = try {
            tap()
            idle()
            null
        } catch (e: ExitTrapped) {
            e
        }
        org.junit.Assert.assertEquals("exit status", 0, exit?.status)
    }

    /** Taps the view that shows [text], for screens whose views have no id. */
    fun tap(activity: Activity, text: String) {
        val found = ArrayList<android.view.View>()
        activity.window.decorView.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches case-insensitive substrings, so the exact text is checked
        // again. first throws when nothing matches, and the cast throws on a match that is not a
        // TextView.
        found.first { (it as android.widget.TextView).text.toString() == text }.performClick()
    }

    /** Builds the activity that [from] started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(from: Activity = game): T {
        // The permission request the agreement started is an intent without a component: passed over.
        val intent: Intent = generateSequence { shadowOf(from).nextStartedActivity }.first { it.component != null }
        // nextStartedActivity removes each intent it returns, so skipped intents are gone, and
        // first throws once the sequence reaches null. The intent is passed on so the new activity
        // sees its starter's extras.
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The connector's login as a guest; with identity "on" the real-name question is declined, [idNumber] the account's id record then. */
    fun guestLogin(idNumber: String = ""): GameActivity {
        if (!::game.isInitialized) startGame()
        game.connector.login()
        next<Activity>().findViewById<android.view.View>(com.zenranex.zhuoyue.R.id.zhuoyue_notlogin_btn_quick_login)
            .performClick()
        if (server.settings["identity"] == "on") {
            awaitUntil("the real-name question") { shadowOf(dialog()).title == "是否去实名?" }
            // Written before declining, so the isidverify and ld identity that the server sends
            // from then on follow this record. The empty default leaves the account without one.
            account().idNumber = idNumber
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        }
        awaitUntil("onLoginSuccess") { received().any { it.startsWith("onLoginSuccess") } }
        return game
    }

    /** The stand-in server's record of the account logged in. */
    fun account() = server.account(ZySDK.loginUser!!.accountid)!!

    companion object {
        const val APP_ID = "1001"
        const val APP_KEY = "standin-app-key"
    }
}
