/*
 * LoginTestBase opens CheckLoginActivity through the game's connector and counts logins, so each
 * wait is for a new onLoginSuccess line and not an earlier one. LoginJobsTest walks each login
 * screen against the test server: register, account and mobile-code login, guest and token login,
 * password reset, real-name checks, third-party login and the disableLogin setting. Server
 * settings are written before start, because start launches the game and then the login screen.
 * Verification codes are read back from the server with lastCode after the send is answered.
 * ZySDK.loginUserList is checked as the list of stored accounts.
 */
package com.zenranex

import android.app.AlertDialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.zenranex.example.awaitUntil
import com.zenranex.ttazy.wxapi.WXEntryActivity
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.utils.SysUtils
import com.zenranex.zhuoyue.view.activity.AgreementWebActivity
import com.zenranex.zhuoyue.view.activity.CheckLoginActivity
import com.zenranex.zhuoyue.view.activity.FeedbackActivity
import com.zenranex.zhuoyue.view.activity.ThirdLoginWebActivity
import com.zenranex.zhuoyue.view.fragment.IdCardVerifyFragment
import com.zenranex.zhuoyue.view.fragment.MobileLoginFragment
import com.zenranex.zhuoyue.view.fragment.ResetPwdFragment
import com.zenranex.zhuoyue.view.fragment.SelectLoginFragment
import com.zenranex.zhuoyue.view.fragment.ServicePhoneFragment
import com.zenranex.zhuoyue.view.fragment.TokenLoginFragment
import com.zenranex.zhuoyue.view.fragment.VerifyIsBindFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Opens the login screens from the host's connector.login() and taps through them. */
abstract class LoginTestBase : SdkTestBase() {
    /**
     * The login activity opened last; every open replaces it, so helpers always act on the current
     * screen.
     */
    lateinit var login: CheckLoginActivity
    /**
     * The number of onLoginSuccess lines already used up by loggedIn. It must grow once per login,
     * or the next wait ends at once on an old line.
     */
    var logins = 0

    /**
     * identity takes off, on or force in these tests, and disableLogin lists the third-party ways
     * to hide; both must be set before the game starts.
     */
    fun start(identity: String = "off", disabled: List<String> = listOf()) {
        server.settings["identity"] = identity
        server.settings["disableLogin"] = disabled
        startGame()
        open()
    }

    fun open() {
        game.connector.login()
        // The next started activity is taken as the login screen, so open must follow a call that
        // starts one.
        login = next()
    }

    fun tap(id: Int) {
        // later runs before the click and idle after it, so the click's queued work has run before
        // the caller checks the screen.
        later(1000)
        login.findViewById<View>(id).performClick()
        idle()
    }

    fun asked(title: String): AlertDialog {
        // The wait needs both a showing dialog and this exact title, so an older dialog with
        // another title does not count.
        awaitUntil(title) { dialog().isShowing && shadowOf(dialog()).title == title }
        return dialog()
    }

    fun loggedIn(): String {
        // With logins = 1 the wait ends once a second onLoginSuccess line exists; logins then
        // becomes 2, and the newest line is returned.
        awaitUntil("onLoginSuccess") { received().count { it.startsWith("onLoginSuccess") } > logins }
        logins++
        return received().last()
    }

    /** The host got the ld user of the account [name] and the session the ld server gave. */
    fun loggedInAs(name: String) {
        val line = loggedIn()
        // The expected line is channel 9, then ld followed by the server's account id, then the
        // connector's current session id.
        assertEquals("onLoginSuccess 9 ld${server.account(name)!!.accountid} ${game.connector.sessionId}", line)
    }
}

/** The login screens. */
class LoginJobsTest : LoginTestBase() {
    private fun type(id: Int, text: String) = login.findViewById<EditText>(id).setText(text)

    private fun text(id: Int) = login.findViewById<TextView>(id).text.toString()

    /**
     * The fragment in fragment_container tells which login screen is showing.
     */
    private fun shown() = login.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Waits for a toast with exactly this text, since server answers come back asynchronously.
     */
    private fun answered(message: String) = awaitUntil(message) { toast() == message }

    /**
     * Fills the register screen and submits. The code is read only after the send toast, because
     * lastCode has nothing for the mobile before the server issued one. The password defaults to
     * secret1.
     */
    private fun register(mobile: String, password: String = "secret1") {
        tap(R.id.zhuoyue_notlogin_btn_register)
        type(R.id.zhuoyue_register_et_mobile, mobile)
        tap(R.id.zhuoyue_register_btn_code_send)
        answered("验证码已发送")
        type(R.id.zhuoyue_register_et_code, server.lastCode(mobile)!!)
        type(R.id.zhuoyue_register_et_password, password)
        tap(R.id.zhuoyue_register_btn_register)
    }

    /** With a stored account: the token screen, "new login", then account login. */
    private fun accountLogin() {
        open()
        tap(R.id.zhuoyue_token_tv_new_login)
        assertTrue(shown() is SelectLoginFragment)
        tap(R.id.zhuoyue_notlogin_btn_login)
    }

    /**
     * The popup is taken before idle, and idle lets its list lay out rows before getChildAt(i) is
     * read.
     */
    private fun popupRow(i: Int): View {
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        idle()
        return popup.contentView.findViewById<RecyclerView>(R.id.zhuoyue_rv_recent_login).getChildAt(i)
    }

    @Test
    fun registerWithTheIssuedCodeLogsIn() {
        start()
        // Registering alone logs in; it also closes the login screen and stores one account
        // carrying the mobile.
        register("13800000001")
        loggedInAs("13800000001")
        assertTrue(login.isFinishing)
        assertEquals("13800000001", ZySDK.loginUserList!!.single().mobile)
    }

    @Test
    fun accountLoginStoresTheAccountAndTheRecentPopupFillsAndDeletes() {
        start()
        register("13800000001")
        // This loggedIn uses up the register login, so the loggedInAs below waits for the account
        // login.
        loggedIn()
        accountLogin()
        type(R.id.zhuoyue_account_et_login_account, "13800000001")
        type(R.id.zhuoyue_account_et_login_password, "secret1")
        tap(R.id.zhuoyue_account_btn_login)
        loggedInAs("13800000001")
        val stored = ZySDK.loginUserList!!.single()
        // An account login stores loginType 20 together with the plain password, which the recent
        // popup later fills in.
        assertEquals("20" to "secret1", stored.loginType to stored.password)
        accountLogin()
        // The field is prefilled with the stored account name zy100001, not with the mobile that
        // was typed.
        assertEquals("zy100001", text(R.id.zhuoyue_account_et_login_account))
        type(R.id.zhuoyue_account_et_login_account, "")
        tap(R.id.zhuoyue_iv_recent_login)
        // With the field empty, picking row 0 fills both the account name and its stored password.
        popupRow(0).performClick()
        assertEquals("zy100001" to "secret1",
            text(R.id.zhuoyue_account_et_login_account) to text(R.id.zhuoyue_account_et_login_password))
        tap(R.id.zhuoyue_iv_recent_login)
        popupRow(0).findViewById<View>(R.id.zhuoyue_holder_recent_login_iv_delete).performClick()
        assertEquals("是否删除账号:zy100001", shadowOf(dialog()).title)
        // The delete question does not remove anything yet; only its positive button empties the
        // list and clears the field.
        assertEquals(1, ZySDK.loginUserList!!.size)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ZySDK.loginUserList!!.isEmpty())
        assertEquals("", text(R.id.zhuoyue_account_et_login_account))
    }

    @Test
    fun accountLoginChecksTheInputBeforeSending() {
        start()
        tap(R.id.zhuoyue_notlogin_btn_login)
        // Each bad input is refused locally with a toast before anything is sent: an empty name, a
        // name that is not letters or digits, and passwords of 5 and 17 characters, both outside 6
        // to 16.
        listOf(
            Triple("", "secret1", "用户名密码不能为空"), Triple("张三", "secret1", "用户名必须为字母或数字"),
            Triple("abc", "12345", "密码必须为6-16位"), Triple("abc", "12345678901234567", "密码必须为6-16位")
        ).forEach { (account, password, tip) ->
            type(R.id.zhuoyue_account_et_login_account, account)
            type(R.id.zhuoyue_account_et_login_password, password)
            tap(R.id.zhuoyue_account_btn_login)
            assertEquals(tip, toast())
        }
        // The account is still abc from the last case, and a 6-character password passes the
        // checks, so the server's wrong-credentials answer comes back.
        type(R.id.zhuoyue_account_et_login_password, "123456")
        tap(R.id.zhuoyue_account_btn_login)
        answered("账号或密码错误")
    }

    @Test
    fun mobileCodeLoginNeedsTheAgreementTick() {
        start()
        tap(R.id.zhuoyue_notlogin_btn_login)
        tap(R.id.zhuoyue_account_tv_go_mobile)
        assertTrue(shown() is MobileLoginFragment)
        // The community and privacy links each open AgreementWebActivity from the login screen;
        // the privacy page loads a URL ending in private.html.
        tap(R.id.zhuoyue_mobile_tv_community)
        assertEquals("用户协议", next<AgreementWebActivity>(login).findViewById<TextView>(R.id.zhuoyue_tv_title).text)
        tap(R.id.zhuoyue_mobile_tv_privacy)
        val privacy = next<AgreementWebActivity>(login)
        assertTrue(shadowOf(privacy.findViewById<WebView>(R.id.zhuoyue_web_view)).lastLoadedUrl.endsWith("private.html"))
        type(R.id.zhuoyue_mobile_et_mobile, "13800000002")
        tap(R.id.zhuoyue_mobile_btn_code_send)
        answered("验证码发送:验证码已发送")
        type(R.id.zhuoyue_mobile_et_code, server.lastCode("13800000002")!!)
        tap(R.id.zhuoyue_mobile_btn_login)
        // A valid code alone is not enough; login is refused by toast until zhuoyue_mobile_iv_cube
        // is tapped to tick the agreement.
        assertEquals("请同意用户协议和隐私政策", toast())
        tap(R.id.zhuoyue_mobile_iv_cube)
        tap(R.id.zhuoyue_mobile_btn_login)
        loggedInAs("13800000002")
    }

    @Test
    fun guestLoginOnlyWhenGuestModeIsOn() {
        // With guestMode off the quick-login button is gone; start is then called again with
        // guestMode on, which brings the button back.
        server.settings["guestMode"] = "off"
        start()
        assertEquals(View.GONE, login.findViewById<View>(R.id.zhuoyue_notlogin_btn_quick_login).visibility)
        server.settings["guestMode"] = "on"
        start()
        tap(R.id.zhuoyue_notlogin_btn_quick_login)
        loggedInAs("zy100001")
    }

    @Test
    fun storedAccountsLogInByTokenAndAnotherCanBePicked() {
        start()
        tap(R.id.zhuoyue_notlogin_btn_quick_login)
        loggedIn()
        open()
        tap(R.id.zhuoyue_token_tv_new_login)
        // A QQ login makes a second stored account, and it is the one used last.
        tap(R.id.zhuoyue_notlogin_iv_qq_login)
        loggedIn()
        open()
        // Opening again shows the token screen for the last account, the QQ user; picking row 0 in
        // its popup switches the screen to zy100001.
        assertTrue(shown() is TokenLoginFragment)
        assertTrue(text(R.id.zhuoyue_token_tv_login_account).startsWith("QQ用户"))
        tap(R.id.zhuoyue_token_tv_login_account)
        popupRow(0).performClick()
        assertEquals("zy100001", text(R.id.zhuoyue_token_tv_login_account))
        tap(R.id.zhuoyue_token_btn_login)
        loggedInAs("zy100001")
    }

    @Test
    fun anExpiredTokenDropsTheAccountAndStartsANewLogin() {
        start()
        tap(R.id.zhuoyue_notlogin_btn_quick_login)
        loggedIn()
        open()
        // Changing the server's token makes the stored token stale, so the token login below is
        // refused.
        server.account("zy100001")!!.token = "signed-in-elsewhere"
        tap(R.id.zhuoyue_token_btn_login)
        answered("登录信息已过期，请重新登录")
        assertTrue(ZySDK.loginUserList!!.isEmpty())
        // The stale account is removed and the screen closes; a fresh login screen then opens on
        // the select screen.
        assertTrue(login.isFinishing)
        later(1000)
        login = next()
        assertTrue(shown() is SelectLoginFragment)
        // Still one login, so the refused token never reached the host.
        assertEquals(1, received().count { it.startsWith("onLoginSuccess") })
    }

    @Test
    fun forgottenPasswordNeedsABoundMobileThenResetsAndLogsIn() {
        start()
        // Two accounts are made: 13800000003 with oldpass1, then 13800000004, which is logged in
        // last.
        register("13800000003", "oldpass1")
        loggedIn()
        open()
        tap(R.id.zhuoyue_token_tv_new_login)
        register("13800000004")
        loggedIn()
        accountLogin()
        tap(R.id.zhuoyue_account_tv_find_password)
        assertTrue(shown() is VerifyIsBindFragment)
        type(R.id.zhuoyue_verify_isbind_et_mobile, "13900000000")
        tap(R.id.zhuoyue_verify_isbind_btn_verify)
        // A mobile bound to no account is refused before any code is sent.
        answered("账号不存在")
        type(R.id.zhuoyue_verify_isbind_et_mobile, "13800000003")
        tap(R.id.zhuoyue_verify_isbind_btn_verify)
        // A bound mobile moves on to the reset screen, and a code is sent to it at once.
        awaitUntil("ResetPwdFragment") { shown() is ResetPwdFragment }
        answered("验证码发送:验证码已发送")
        type(R.id.zhuoyue_resetpass_et_code, server.lastCode("13800000003")!!)
        type(R.id.zhuoyue_resetpass_et_new_password, "newpass1")
        tap(R.id.zhuoyue_resetpass_btn_reset)
        loggedInAs("13800000003")
        // The server keeps the MD5 of the new password, the same one SysUtils.getMD5 gives.
        assertEquals(SysUtils.getMD5("newpass1"), server.account("13800000003")!!.password)
        // The new password is stored with the reset account, not with the one logged in before.
        assertEquals(mapOf("13800000003" to "newpass1", "13800000004" to null),
            ZySDK.loginUserList!!.associate { it.mobile to it.password })
    }

    @Test
    fun otherWaysShowTheServicePage() {
        start()
        tap(R.id.zhuoyue_notlogin_btn_login)
        tap(R.id.zhuoyue_account_tv_find_password)
        // From the bind check, the other-ways link leads to the service page, and its contact
        // button opens FeedbackActivity.
        tap(R.id.zhuoyue_verify_isbind_tv_find_other)
        assertTrue(shown() is ServicePhoneFragment)
        assertEquals("其他方式", text(R.id.zhuoyue_tv_title))
        tap(R.id.zhuoyue_service_btn_contact)
        assertEquals("联系客服", next<FeedbackActivity>(login).findViewById<TextView>(R.id.zhuoyue_tv_title).text)
    }

    @Test
    fun forcedRealNameRefusesAWrongNumberAndAnAdultEndsTheLogin() {
        // With identity force, the real-name screen follows quick login before any onLoginSuccess.
        start("force")
        tap(R.id.zhuoyue_notlogin_btn_quick_login)
        awaitUntil("IdCardVerifyFragment") { shown() is IdCardVerifyFragment }
        assertEquals("实名认证", text(R.id.zhuoyue_tv_title))
        type(R.id.zhuoyue_idcard_verify_et_idcard_name, "张三")
        type(R.id.zhuoyue_idcard_verify_et_idcard_number, "110101199003071234")
        tap(R.id.zhuoyue_idcard_verify_btn_verify)
        // The first number is refused with the id-card tip, and nothing is sent.
        assertEquals(login.getString(R.string.zhuoyue_id_card_verify_tip), toast())
        type(R.id.zhuoyue_idcard_verify_et_idcard_number, ADULT)
        tap(R.id.zhuoyue_idcard_verify_btn_verify)
        // The ADULT number completes the login, and the server stores it on the account.
        loggedInAs("zy100001")
        assertEquals(ADULT, server.account("zy100001")!!.idNumber)
    }

    @Test
    fun identityOnAsksFirstAndAMinorConfirmsTheNotice() {
        // fcm_enable is 0 in the server's fcm settings for this test.
        server.fcm["fcm_enable"] = "0"
        start("on")
        tap(R.id.zhuoyue_notlogin_btn_quick_login)
        // Declining the question still logs in, without a real name.
        asked("是否去实名?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        loggedInAs("zy100001")
        open()
        tap(R.id.zhuoyue_token_btn_login)
        // On the next token login the question comes again; accepting it leads to the real-name
        // screen.
        asked("是否去实名?").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        type(R.id.zhuoyue_idcard_verify_et_idcard_name, "李四")
        // The minor number is typed in lower case, yet the server stores it upper case, as MINOR.
        type(R.id.zhuoyue_idcard_verify_et_idcard_number, MINOR.lowercase())
        tap(R.id.zhuoyue_idcard_verify_btn_verify)
        assertEquals("您未满18周岁，将纳入防沉迷系统", shadowOf(dialog()).title)
        // The notice dialog holds the login back: logins is still 1 until it is confirmed.
        assertEquals(1, logins)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        loggedInAs("zy100001")
        assertEquals(MINOR, server.account("zy100001")!!.idNumber)
    }

    @Test
    fun qqWeiboAndWeChatLogInThroughThirdVerify() {
        start()
        tap(R.id.zhuoyue_notlogin_iv_qq_login)
        // QQ login goes straight through and gives account 100001.
        loggedInAs("100001")
        open()
        tap(R.id.zhuoyue_token_tv_new_login)
        // Earlier started activities are cleared, so the wait below sees only the weibo page.
        shadowOf(login).clearNextStartedActivities()
        tap(R.id.zhuoyue_notlogin_iv_weibo_login)
        awaitUntil("the weibo page") { shadowOf(login).peekNextStartedActivity() != null }
        val web = next<ThirdLoginWebActivity>(login)
        val view = web.findViewById<WebView>(R.id.zhuoyue_web_view)
        assertTrue(shadowOf(view).lastLoadedUrl.startsWith("https://api.weibo.com/oauth2/authorize"))
        // The redirect to WEIBO_DONE with code wb-1 is fed to the page's client; the activity then
        // finishes, and its result is handed to the login screen by hand.
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "$WEIBO_DONE?code=wb-1")
        assertTrue(web.isFinishing)
        shadowOf(login).receiveResult(web.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        loggedInAs("100002")
        assertEquals("wb-1", server.account("100002")!!.third["weibo"]?.first)
        open()
        tap(R.id.zhuoyue_token_tv_new_login)
        tap(R.id.zhuoyue_notlogin_iv_wx_login)
        // Without WeChat installed the button only toasts, so WXEntryActivity is built directly
        // and its onResp is called with each answer.
        assertEquals("没有安装微信", toast())
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // A refused or cancelled answer comes with an empty code, which logs nobody in.
        entry.onResp(SendAuth.Resp().apply { errCode = -2 })
        // onNewIntent is called by reflection with the intent the entry activity started, so the
        // login screen gets the answer as a new intent.
        ReflectionHelpers.callInstanceMethod<Unit>(login, "onNewIntent",
            ClassParameter.from(Intent::class.java, shadowOf(entry).nextStartedActivity))
        answered("授权失败")
        // errCode 0 with code wx-1 and state 1 logs in as 100003, and the server ties wx-1 to
        // weixin.
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "wx-1"; state = "1" })
        ReflectionHelpers.callInstanceMethod<Unit>(login, "onNewIntent",
            ClassParameter.from(Intent::class.java, shadowOf(entry).nextStartedActivity))
        loggedInAs("100003")
        assertEquals("wx-1", server.account("100003")!!.third["weixin"]?.first)
    }

    @Test
    fun disableLoginHidesEachButtonAndAllThreeTheRow() {
        // One disabled way hides only its own button; with all three disabled, the whole row
        // zhuoyue_notlogin_view_login is hidden.
        start(disabled = listOf("qq"))
        assertEquals(View.GONE, login.findViewById<View>(R.id.zhuoyue_notlogin_iv_qq_login).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.zhuoyue_notlogin_view_login).visibility)
        start(disabled = listOf("weixin", "qq", "weibo"))
        assertEquals(View.GONE, login.findViewById<View>(R.id.zhuoyue_notlogin_view_login).visibility)
    }

    /**
     * The ID numbers the real-name tests type, and the URL the weibo page is sent to when it is
     * done.
     */
    companion object {
        const val ADULT = "110101199003071233"
        const val MINOR = "11010120150307123X"
        const val WEIBO_DONE = "http://sdk.gamesdk.example/pages/ThirdParty/weibo.html"
    }
}
