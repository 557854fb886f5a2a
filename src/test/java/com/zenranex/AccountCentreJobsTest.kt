package com.zenranex

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.zenranex.example.awaitUntil
import com.zenranex.ttazy.wxapi.WXEntryActivity
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.utils.SysUtils
import com.zenranex.zhuoyue.view.activity.AboutUsActivity
import com.zenranex.zhuoyue.view.activity.BindMobileActivity
import com.zenranex.zhuoyue.view.activity.BindVerifyActivity
import com.zenranex.zhuoyue.view.activity.CheckLoginActivity
import com.zenranex.zhuoyue.view.activity.FeedbackActivity
import com.zenranex.zhuoyue.view.activity.ModifyPwdActivity
import com.zenranex.zhuoyue.view.activity.MyHomeActivity
import com.zenranex.zhuoyue.view.activity.RebindMobileActivity
import com.zenranex.zhuoyue.view.activity.ResetPwdActivity
import com.zenranex.zhuoyue.view.activity.ThirdLoginWebActivity
import com.zenranex.zhuoyue.view.widget.FloatToolBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/** The float bar and the account centre (a screen tall enough for all its rows). */
@Config(qualifiers = "h800dp")
class AccountCentreJobsTest : SdkTestBase() {

    /**
     * single() fails the test if the content root holds no FloatToolBar or more than one.
     */
    private fun bar() = game.findViewById<FrameLayout>(android.R.id.content).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<FloatToolBar>().single()
    }

    /**
     * MotionEvent.obtain gets x for both coordinates, so a move to 5010 drags far past the right
     * and bottom edges at once.
     */
    private fun touch(action: Int, x: Float) = bar().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Clearing first means a later nextStartedActivity sees only what this click opened, and a
     * null one proves it opened nothing.
     */
    private fun Activity.click(id: Int) {
        later(600)
        shadowOf(this).clearNextStartedActivities()
        findViewById<View>(id).performClick()
        idle()
    }

    private fun rowViews(home: Activity): Map<String, View> {
        later(20)
        val rv = home.findViewById<RecyclerView>(R.id.zhuoyue_my_rv)
        // Only rows laid out are children of the RecyclerView; associateBy keys them by title, so
        // a title shown twice keeps the last view.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.associateBy {
            it.findViewById<TextView>(R.id.zhuoyue_holder_my_setting_tv_title).text.toString()
        }
    }

    /** The account centre's rows, title to value. */
    private fun rows(home: Activity) = rowViews(home).mapValues {
        it.value.findViewById<TextView>(R.id.zhuoyue_holder_my_setting_tv_value).text.toString()
    }

    private fun row(home: Activity, title: String) {
        later(600)
        shadowOf(home).clearNextStartedActivities()
        // getValue throws when no row has this title, failing the test instead of clicking
        // nothing.
        rowViews(home).getValue(title).performClick()
    }

    /**
     * Identity, not equality, is compared, so a fresh reply with the same content still counts;
     * passing null accepts any bind info.
     */
    private fun refreshed(before: Any?) = awaitUntil("bind info") { ZySDK.bindInfo != null && ZySDK.bindInfo !== before }

    /**
     * Tapping the bar makes the game start MyHomeActivity; that intent is built into a resumed
     * activity, and the call returns once the first bind info has arrived.
     */
    private fun openHome(): ActivityController<MyHomeActivity> {
        bar().performClick()
        return Robolectric.buildActivity(MyHomeActivity::class.java, shadowOf(game).nextStartedActivity).setup()
            .also { refreshed(null) }
    }

    private fun confirm(title: String) {
        // Waits for the dialog with this title before pressing its positive button, then idles so
        // the button's work runs.
        awaitUntil(title) { shadowOf(dialog()).title == title }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A login by account and password from the stored-account screen. */
    private fun passwordLogin(name: String, password: String) {
        game.connector.login()
        val login = next<CheckLoginActivity>()
        // Switches from the stored-account screen to a new login, then to the account form; the
        // call ends when the game's last callback is onLoginSuccess.
        login.click(R.id.zhuoyue_token_tv_new_login)
        login.click(R.id.zhuoyue_notlogin_btn_login)
        login.type(R.id.zhuoyue_account_et_login_account, name)
        login.type(R.id.zhuoyue_account_et_login_password, password)
        login.click(R.id.zhuoyue_account_btn_login)
        awaitUntil("onLoginSuccess") { received().last().startsWith("onLoginSuccess") }
    }

    /** WeChat's answer to an auth request, as the WeChat app sends it. */
    private fun wxAnswer(code: String, state: String): Intent {
        val extras = Bundle()
        // errCode 0 is the SDK's success code; code and state reach the extras through
        // Resp.toBundle.
        SendAuth.Resp().apply { errCode = 0; this.code = code; this.state = state }.toBundle(extras)
        val content = "weixin://sendresp?appid=wxstandin"
        return Intent(game, WXEntryActivity::class.java).putExtras(extras)
            .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1)
            .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, "com.tencent.mm"))
    }

    private fun returnResult(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    @Before
    fun noRealNameQuestion() {
        server.settings["identity"] = "off"
    }

    @Test
    fun floatBarShowsOnceSnapsHidesAndOpensTheAccountCentre() {
        guestLogin()
        ZySDK.showFloatBar()
        // Cleared so the asserts below see only activities the bar's taps start.
        shadowOf(game).clearNextStartedActivities()
        val root = game.findViewById<FrameLayout>(android.R.id.content)
        assertEquals(3, root.childCount)
        // After 2.9 s the bar still rests 20 px from the left; 400 ms later two thirds of it are
        // past the edge, so for a 60 px bar x is -40.
        later(2900)
        assertEquals(20f, bar().x)
        later(400)
        assertEquals(-bar().width * 2 / 3f, bar().x)
        touch(MotionEvent.ACTION_DOWN, 10f)
        // A 5000 px drag is clamped: the bar stops flush with the right and bottom edges.
        touch(MotionEvent.ACTION_MOVE, 5010f)
        assertEquals((root.width - bar().width).toFloat(), bar().x)
        assertEquals((root.height - bar().height).toFloat(), bar().y)
        touch(MotionEvent.ACTION_UP, 5010f)
        // 300 ms after release it has snapped to 20 px inside the right edge, and 3.2 s later only
        // its left third shows.
        later(300)
        assertEquals(root.width - bar().width - 20f, bar().x)
        later(3200)
        assertEquals(root.width - bar().width / 3f, bar().x)
        touch(MotionEvent.ACTION_DOWN, 10f)
        // The first tap on the tucked bar starts no activity; only the second opens the account
        // centre.
        touch(MotionEvent.ACTION_UP, 10f)
        later(300)
        assertNull(shadowOf(game).peekNextStartedActivity())
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_UP, 10f)
        assertEquals(MyHomeActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        // Dragged 1 s after the tap: the tap's hide is dropped, the bar hides 3 s after its snap.
        later(1000)
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_MOVE, -4990f)
        touch(MotionEvent.ACTION_UP, -4990f)
        // Dragged to the left edge: 2.3 s after release it sits at 20 px, and by 3.6 s it is
        // tucked again.
        later(2300)
        assertEquals(20f, bar().x)
        later(1300)
        assertEquals(-bar().width * 2 / 3f, bar().x)
        ZySDK.removeFloatBar()
        assertEquals(0, root.childCount)
    }

    @Test
    fun accountCentreShowsAccountCoinsAndBindsThenSwitchesAccount() {
        // With weibo disabled the centre has no 绑定微博 row, as toMySettingList builds it for
        // [weibo].
        server.settings["disableLogin"] = listOf("weibo")
        val account = guestLogin().let { account() }
        account.mobile = "13812345678"
        account.coin = 250
        // The QQ row shows the second part of this pair.
        account.third["qq"] = "q1" to "QQ用户ab12"
        val home = openHome().get()
        awaitUntil("coins") { home.findViewById<TextView>(R.id.zhuoyue_my_tv_coin).text.isNotEmpty() }
        assertEquals(account.name, home.findViewById<TextView>(R.id.zhuoyue_my_tv_account).text.toString())
        assertEquals("250卓越币", home.findViewById<TextView>(R.id.zhuoyue_my_tv_coin).text.toString())
        // The mobile shows its first three and last four digits with four stars between; unbound
        // rows read 未绑定 and the last three rows have no value.
        assertEquals(mapOf("绑定手机" to "138****5678", "绑定QQ" to "QQ用户ab12", "绑定微信" to "未绑定",
            "重置密码" to "", "修改密码" to "", "用户反馈" to ""), rows(home))
        // The right title button asks for confirmation; accepting logs out, finishes the centre
        // and sends onLogoutSuccess to the game.
        home.click(R.id.zhuoyue_tv_right)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(home.isFinishing)
        assertEquals("onLogoutSuccess", received().last())
        game.connector.login()
        val login = next<CheckLoginActivity>()
        login.click(R.id.zhuoyue_token_tv_new_login)
        // A QQ login from the login screen gives an account with 0 coins and no mobile, so the
        // centre shows that account's values, not the old ones.
        login.click(R.id.zhuoyue_notlogin_iv_qq_login)
        awaitUntil("onLoginSuccess") { received().last().startsWith("onLoginSuccess") }
        val other = openHome().get()
        awaitUntil("coins") { other.findViewById<TextView>(R.id.zhuoyue_my_tv_coin).text.isNotEmpty() }
        assertEquals("0卓越币", other.findViewById<TextView>(R.id.zhuoyue_my_tv_coin).text.toString())
        assertEquals("未绑定", rows(other)["绑定手机"])
    }

    @Test
    fun withoutBindInfoTheDefaultRowsStillOpenTheirPages() {
        // A replaced token makes the server refuse with its expired message.
        guestLogin().let { account() }.token = "replaced"
        // openHome is not used, since it waits for bind info that never comes here.
        bar().performClick()
        val home = next<MyHomeActivity>()
        awaitUntil("refused") { toast() == StandInServer.EXPIRED && !dialog().isShowing }
        // Without disableLogin all four bind rows show, each 未绑定.
        assertEquals(mapOf("绑定手机" to "未绑定", "绑定QQ" to "未绑定", "绑定微信" to "未绑定", "绑定微博" to "未绑定",
            "重置密码" to "", "修改密码" to "", "用户反馈" to ""), rows(home))
        row(home, "用户反馈")
        assertEquals(FeedbackActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun bindMobileNeedsAValidNumberCodeAndPasswordThenTheListShowsIt() {
        guestLogin()
        val home = openHome().get()
        row(home, "绑定手机")
        val bind = next<BindMobileActivity>(home)
        // Checks run in order: empty mobile, a 10-digit number refused when sending a code, then
        // empty code and empty password on the bind button.
        bind.click(R.id.zhuoyue_bind_mobile_btn_bind)
        assertEquals("手机号不能为空", toast())
        bind.type(R.id.zhuoyue_bind_mobile_et_mobile, "1381234567")
        bind.click(R.id.zhuoyue_bind_mobile_btn_code_send)
        assertEquals("请输入正确手机号", toast())
        bind.type(R.id.zhuoyue_bind_mobile_et_mobile, "13812345678")
        bind.click(R.id.zhuoyue_bind_mobile_btn_code_send)
        awaitUntil("code") { toast() == "验证码已发送" }
        bind.click(R.id.zhuoyue_bind_mobile_btn_bind)
        assertEquals("验证码不能为空", toast())
        bind.type(R.id.zhuoyue_bind_mobile_et_code, server.lastCode("13812345678")!!)
        bind.click(R.id.zhuoyue_bind_mobile_btn_bind)
        assertEquals("密码不能为空", toast())
        val password = bind.findViewById<EditText>(R.id.zhuoyue_bind_mobile_et_password)
        // The eye icon switches the field to visible password input and back.
        bind.click(R.id.zhuoyue_bind_mobile_iv_show_password)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        bind.click(R.id.zhuoyue_bind_mobile_iv_show_password)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
        password.setText("secret12")
        // Saved before binding so refreshed waits for the reply that follows it.
        val before = ZySDK.bindInfo
        bind.click(R.id.zhuoyue_bind_mobile_btn_bind)
        awaitUntil("bound") { bind.isFinishing }
        // The bind screen's result reaches the centre only through returnResult, and the centre
        // then fetches bind info again.
        returnResult(home, bind)
        refreshed(before)
        assertEquals("138****5678", rows(home)["绑定手机"])
        row(home, "绑定手机")
        // A bound mobile row opens nothing.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun rebindVerifiesTheOldMobileThenBindsTheNewOne() {
        val account = guestLogin().let { account() }
        account.mobile = "13812345678"
        val ctl = openHome()
        assertEquals("138****5678", rows(ctl.get())["绑定手机"])
        // Built straight from an intent carrying the mobile and account name.
        val verify = Robolectric.buildActivity(BindVerifyActivity::class.java, Intent(game, BindVerifyActivity::class.java)
            .putExtra("mobile", "13812345678").putExtra("account", account.name)).setup().get()
        assertEquals("138****5678", verify.findViewById<TextView>(R.id.zhuoyue_bindverify_tv_mobile).text.toString())
        verify.click(R.id.zhuoyue_bindverify_btn_code_send)
        awaitUntil("old code") { server.lastCode("13812345678") != null }
        // Appending a digit makes the code wrong, so the server answers 验证码错误.
        verify.type(R.id.zhuoyue_bindverify_et_code, server.lastCode("13812345678") + "0")
        verify.click(R.id.zhuoyue_bindverify_btn_verify)
        awaitUntil("refused") { toast() == "验证码错误" }
        verify.type(R.id.zhuoyue_bindverify_et_code, server.lastCode("13812345678")!!)
        verify.click(R.id.zhuoyue_bindverify_btn_verify)
        awaitUntil("verified") { shadowOf(verify).peekNextStartedActivity() != null }
        val rebind = next<RebindMobileActivity>(verify)
        rebind.type(R.id.zhuoyue_rebind_et_mobile, "13900001111")
        rebind.click(R.id.zhuoyue_rebind_btn_code_send)
        awaitUntil("new code") { server.lastCode("13900001111") != null }
        rebind.type(R.id.zhuoyue_rebind_et_code, server.lastCode("13900001111")!!)
        rebind.click(R.id.zhuoyue_rebind_btn_rebind)
        awaitUntil("rebound") { shadowOf(rebind).peekNextStartedActivity() != null }
        // The account centre shows the new mobile, opened anew with its title, and when still open.
        val intent = shadowOf(rebind).peekNextStartedActivity()
        // The peeked intent above stays usable for the open controller below.
        val home = next<MyHomeActivity>(rebind)
        refreshed(null)
        assertEquals("我 139****1111", home.findViewById<TextView>(R.id.zhuoyue_tv_title).text.toString() + " " +
                rows(home)["绑定手机"])
        val before = ZySDK.bindInfo
        // newIntent delivers the same intent to the centre still open, which fetches bind info
        // again.
        ctl.newIntent(intent)
        refreshed(before)
        assertEquals("139****1111", rows(ctl.get())["绑定手机"])
    }

    @Test
    fun resetPasswordNeedsCodeAndPasswordAndEndsInALogoutThenTheNewOneLogsIn() {
        val account = guestLogin().let { account() }
        // A bound mobile lets the reset row open ResetPwdActivity; without one it only toasts, as
        // the next test shows.
        account.mobile = "13812345678"
        val home = openHome().get()
        row(home, "重置密码")
        val reset = next<ResetPwdActivity>(home)
        reset.click(R.id.zhuoyue_reset_pass_btn_code_send)
        awaitUntil("code") { server.lastCode("13812345678") != null }
        reset.click(R.id.zhuoyue_reset_pass_btn_reset_pass)
        assertEquals("验证码不能为空", toast())
        reset.type(R.id.zhuoyue_reset_pass_et_code, server.lastCode("13812345678")!!)
        reset.click(R.id.zhuoyue_reset_pass_btn_reset_pass)
        assertEquals("密码不能为空", toast())
        reset.type(R.id.zhuoyue_reset_pass_et_new_password, "newpass1")
        reset.click(R.id.zhuoyue_reset_pass_btn_reset_pass)
        confirm("密码重置成功,将返回登录页面")
        // After the confirm, the reset screen starts an activity with type finish and the game has
        // been logged out.
        assertEquals("finish", shadowOf(reset).nextStartedActivity.getStringExtra("type"))
        assertEquals("onLogoutSuccess", received().last())
        // The bound mobile and the new password now log in.
        passwordLogin(account.mobile, "newpass1")
    }

    @Test
    fun changePasswordNeedsBothFieldsAndTheRightOldOneAndEndsInALogout() {
        val account = guestLogin().let { account() }
        account.password = SysUtils.getMD5("oldpass1")
        val ctl = openHome()
        val home = ctl.get()
        // No mobile is bound, so the reset row toasts 请先绑定手机 and starts nothing.
        row(home, "重置密码")
        assertEquals("请先绑定手机", toast())
        assertNull(shadowOf(home).nextStartedActivity)
        row(home, "修改密码")
        val modify = next<ModifyPwdActivity>(home)
        modify.click(R.id.zhuoyue_change_pass_btn_change)
        assertEquals("密码不能为空", toast())
        // The old field is checked before the new one; a wrong old password passes the local
        // checks and is refused by the server.
        modify.type(R.id.zhuoyue_change_pass_et_pass, "wrongpass")
        modify.click(R.id.zhuoyue_change_pass_btn_change)
        assertEquals("新密码不能为空", toast())
        modify.type(R.id.zhuoyue_change_pass_et_new_pass, "newpass1")
        modify.click(R.id.zhuoyue_change_pass_btn_change)
        awaitUntil("refused") { toast() == "原密码错误" }
        modify.type(R.id.zhuoyue_change_pass_et_pass, "oldpass1")
        modify.click(R.id.zhuoyue_change_pass_btn_change)
        confirm("密码修改成功,将返回登录页面")
        // The intent the change screen started goes to the open centre, which then finishes.
        ctl.newIntent(shadowOf(modify).nextStartedActivity)
        assertTrue(home.isFinishing)
        assertEquals("onLogoutSuccess", received().last())
        passwordLogin(account.name, "newpass1")
    }

    @Test
    fun bindsQqWeChatAndWeiboAndABoundRowDoesNothing() {
        guestLogin()
        val ctl = openHome()
        val home = ctl.get()
        var before = ZySDK.bindInfo
        // The QQ row binds without opening a page; the row then shows a QQ nickname.
        row(home, "绑定QQ")
        refreshed(before)
        assertTrue(rows(home)["绑定QQ"]!!.startsWith("QQ用户"))
        before = ZySDK.bindInfo
        row(home, "绑定微信")
        // WeChat's answer comes in through WXEntryActivity, which starts MyHomeActivity; that
        // intent goes to the open centre with newIntent.
        val wx = Robolectric.buildActivity(WXEntryActivity::class.java, wxAnswer("wx-code-1", "2")).setup().get()
        val answer = shadowOf(wx).nextStartedActivity
        assertEquals(MyHomeActivity::class.java.name, answer.component!!.className)
        ctl.newIntent(answer)
        refreshed(before)
        assertTrue(rows(home)["绑定微信"]!!.startsWith("微信用户"))
        before = ZySDK.bindInfo
        row(home, "绑定微博")
        awaitUntil("weibo page") { shadowOf(home).peekNextStartedActivity() != null }
        // Weibo opens ThirdLoginWebActivity on the Weibo authorize page; steering its WebView to
        // the SDK's page with a code ends it, and its result goes back to the centre.
        val web = next<ThirdLoginWebActivity>(home)
        val webView = web.findViewById<WebView>(R.id.zhuoyue_web_view)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://api.weibo.com/oauth2/authorize?"))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView,
            "http://sdk.gamesdk.example/pages/ThirdParty/weibo.html?code=wb-1")
        returnResult(home, web)
        refreshed(before)
        assertTrue(rows(home)["绑定微博"]!!.startsWith("微博用户"))
        // A row already bound shows no dialog.
        row(home, "绑定微博")
        assertFalse(dialog().isShowing)
    }

    @Test
    fun feedbackLoadsItsPageAndAboutShowsTheVersion() {
        guestLogin()
        val home = openHome().get()
        row(home, "用户反馈")
        // The feedback row opens a web page; AboutUsActivity, built on its own, shows the version.
        val feedback = next<FeedbackActivity>(home)
        assertEquals("https://cs.example", shadowOf(feedback.findViewById<WebView>(R.id.zhuoyue_web_view)).lastLoadedUrl)
        val about = Robolectric.buildActivity(AboutUsActivity::class.java, Intent(game, AboutUsActivity::class.java))
            .setup().get()
        assertEquals("当前版本：1.0.0", about.findViewById<TextView>(R.id.zhuoyue_about_tv_version).text.toString())
    }
}
