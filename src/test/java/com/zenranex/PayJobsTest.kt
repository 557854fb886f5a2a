/*
 * Checks the connector's pay. A product id and the game's order id become an ld order and a pay
 * dialog. The dialog spends coins, or sends the player to RechargeActivity when the balance is
 * short. Each recharge activity is built from the intent the one before it started. A WeChat
 * answer is given by starting WXPayEntryActivity with a response intent and handing on what it
 * starts. Coins, buy records and pay records live on the test server's account, and the host's
 * received() lines show each outcome.
 */
package com.zenranex

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tencent.mm.opensdk.modelpay.PayResp
import com.zenranex.example.awaitUntil
import com.zenranex.ttazy.wxapi.WXPayEntryActivity
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.view.activity.RechargeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The connector's pay through the ld order, the pay dialog and the recharge screen. */
class PayJobsTest : SdkTestBase() {

    /**
     * The wait needs the pay button as well, so another alert dialog is not taken for the pay
     * dialog.
     */
    private fun payDialog(): AlertDialog {
        awaitUntil("the pay dialog") { dialog().isShowing && dialog().findViewById<View>(R.id.zhuoyue_util_pay_btn) != null }
        return dialog()
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Builds and sets up the activity that from started last, with its class taken from the
     * intent's component. The cast is unchecked, so T must match the started class.
     */
    private fun <T : Activity> nextController(from: Activity): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    /** WeChat answers the pay request through WXPayEntryActivity, which hands the result to RechargeActivity. */
    private fun weChatAnswers(recharge: ActivityController<RechargeActivity>, errCode: Int) {
        val content = "weixin://sendresp?appid=wxstandin"
        // The PayResp carrying errCode is written into the extras bundle; the _mmessage and
        // command extras sit beside it on the same intent.
        val extras = Bundle().also { PayResp().apply { this.errCode = errCode }.toBundle(it) }
        val intent = Intent(game, WXPayEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", 5)
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).setup().get()
        // The intent WXPayEntryActivity started is given to the recharge screen as a new intent.
        recharge.newIntent(shadowOf(entry).nextStartedActivity)
    }

    @Test
    fun enoughCoinsBuyTheProductForTheLdOrder() {
        guestLogin()
        val account = account()
        account.coin = 700
        game.connector.pay(mapOf("productId" to "1", "orderId" to "G1"))
        val pay = payDialog()
        // Product 1 costs 600 coins at 100 coins per yuan; with 700 held, the button buys at once.
        assertEquals("60钻石 获得60钻石 价格：600卓越币 余额：700卓越币 1元 = 100卓越币 立即购买", listOf(
            R.id.zhuoyue_util_pay_tv_name, R.id.zhuoyue_util_pay_tv_desc, R.id.zhuoyue_util_pay_tv_price,
            R.id.zhuoyue_util_pay_tv_coin, R.id.zhuoyue_util_pay_tv_rate, R.id.zhuoyue_util_pay_btn
        ).joinToString(" ") { pay.text(it) })
        pay.findViewById<View>(R.id.zhuoyue_util_pay_btn).performClick()
        // More than two lines means a line came after init and login.
        awaitUntil("paySuccess") { received().size > 2 }
        val order = account.buyLog[0]["orderid"]!!
        assertTrue(order.startsWith("LD"))
        assertEquals(listOf("onPaySuccess $order"), received().drop(2))
        // 700 − 600 = 100 is left, both on the server and in ZySDK.coinRate.
        assertEquals(100 to 100, account.coin to ZySDK.coinRate!!.coin)
        assertFalse(pay.isShowing)
    }

    @Test
    fun closingTheDialogOrARefusedLdOrderReportPayFailed() {
        guestLogin()
        game.connector.pay(mapOf("productId" to "1", "orderId" to "G1"))
        val pay = payDialog()
        pay.findViewById<View>(R.id.zhuoyue_util_pay_iv_close).performClick()
        idle()
        // Closing the dialog reports the ld order id, LD followed by digits, as failed.
        assertTrue(received().last().matches(Regex("onPayFailed LD\\d+")))
        // A connector without an ld session: the ld server refuses the order, the game's order id comes back.
        startGame(agree = false).connector.pay(mapOf("productId" to "1", "orderId" to "G2"))
        awaitUntil("the refusal") { received().contains("onPayFailed G2") }
        // The refused order opened no dialog; the latest dialog is still the closed one.
        assertTrue(dialog() === pay)
    }

    @Test
    fun shortOfCoinsMockRechargeCreditsThenTheDialogBuys() {
        setMetaData("mock_recharge", "true")
        guestLogin()
        val account = account()
        account.coin = 100
        game.connector.pay(mapOf("productId" to "1", "orderId" to "G1"))
        val pay = payDialog()
        // Holding 100 against a price of 600 turns the button into the way to recharge.
        assertEquals("余额不足，去充值", pay.text(R.id.zhuoyue_util_pay_btn))
        pay.findViewById<View>(R.id.zhuoyue_util_pay_btn).performClick()
        assertFalse(pay.isShowing)
        val rc = nextController<RechargeActivity>(game)
        val recharge = rc.get()
        // The shortfall of 600 − 100 = 500 coins costs 5 yuan, and mock_recharge makes the method
        // the test one.
        assertEquals("充值500卓越币，需支付5元 测试充值", recharge.text(R.id.zhuoyue_recharge_tv_order) + " " +
                recharge.text(R.id.zhuoyue_recharge_tv_method))
        recharge.findViewById<View>(R.id.zhuoyue_recharge_btn).performClick()
        awaitUntil("the mock recharge") { recharge.isFinishing }
        // After the recharge screen is torn down, the pay dialog shows again with the new balance.
        rc.pause().stop().destroy()
        assertEquals(600, account.coin)
        later(500)
        val again = payDialog()
        assertEquals("余额：600卓越币 立即购买", again.text(R.id.zhuoyue_util_pay_tv_coin) + " " +
                again.text(R.id.zhuoyue_util_pay_btn))
        again.findViewById<View>(R.id.zhuoyue_util_pay_btn).performClick()
        awaitUntil("paySuccess") { received().size > 2 }
        assertEquals(listOf("onPaySuccess ${account.buyLog[0]["orderid"]}"), received().drop(2))
        // 600 − 600 = 0 coins are left after the second buy.
        assertEquals(0, account.coin)
    }

    @Test
    fun rechargeScreenAmountsChannelsAndUnpaidProviders() {
        guestLogin()
        game.connector.pay(mapOf("productId" to "1", "orderId" to "G1"))
        payDialog().findViewById<View>(R.id.zhuoyue_util_pay_btn).performClick()
        val rc = nextController<RechargeActivity>(game)
        val recharge = rc.get()
        val money = recharge.findViewById<EditText>(R.id.zhuoyue_recharge_et_money)
        // The default amount is 6 yuan, which gives 600 coins at 100 per yuan.
        assertEquals("6 充值600卓越币，需支付6元", "${money.text} ${recharge.text(R.id.zhuoyue_recharge_tv_order)}")
        recharge.findViewById<android.view.ViewGroup>(R.id.zhuoyue_recharge_rv).getChildAt(1).performClick()
        // Row 1 of the amount list sets 30 yuan, which gives 3000 coins.
        assertEquals("30 充值3000卓越币，需支付30元", "${money.text} ${recharge.text(R.id.zhuoyue_recharge_tv_order)}")
        money.setText("5000")
        // Typing 5000 is held to 2000, which gives 200000 coins.
        assertEquals("2000 充值200000卓越币，需支付2000元", "${money.text} ${recharge.text(R.id.zhuoyue_recharge_tv_order)}")
        money.setText("")
        val btn = recharge.findViewById<View>(R.id.zhuoyue_recharge_btn)
        btn.performClick()
        // An empty amount is refused with a toast before any pay request.
        assertEquals("金额不能为空", toast())
        money.setText("10")
        recharge.findViewById<View>(R.id.zhuoyue_recharge_iv_pay_wx).performClick()
        assertEquals("微信支付", recharge.text(R.id.zhuoyue_recharge_tv_method))
        later()
        btn.performClick()
        awaitUntil("WeChat pay") { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") } }
        // WeChat's answer comes back with errCode −2 here.
        weChatAnswers(rc, -2)
        recharge.findViewById<View>(R.id.zhuoyue_recharge_iv_pay_zfb).performClick()
        assertEquals("支付宝支付", recharge.text(R.id.zhuoyue_recharge_tv_method))
        later()
        btn.performClick()
        // The Alipay attempt is waited on through the log line of its result status.
        awaitUntil("Alipay's answer") { ShadowLog.getLogsForTag("zhuoyue").any { it.msg.startsWith("alipay resultStatus") } }
        // Two toasts: the empty amount and WeChat's cancel; no order was refused.
        assertEquals(2, ShadowToast.shownToastCount())
        // Neither attempt credited coins or left a pay record on the server.
        assertEquals(0 to 0, account().coin to account().payLog.size)
        assertEquals(2, received().size)
        rc.pause().stop().destroy()
        // Only destroying the recharge screen reports the ld order as failed to the host.
        assertTrue(received().last().matches(Regex("onPayFailed LD\\d+")))
    }

    @Test
    fun rechargeOnlyReturnsResult10OncePaid() {
        // With zhifubao disabled, its icon is hidden and WeChat is the only method left.
        server.settings["disablePay"] = listOf("zhifubao")
        guestLogin()
        // This recharge is opened directly with payAction 1 and request code 7. Its default of 10
        // yuan gives 1000 coins.
        game.startActivityForResult(Intent(game, RechargeActivity::class.java).putExtra("payAction", 1), 7)
        val rc = nextController<RechargeActivity>(game)
        val recharge = rc.get()
        assertEquals(View.GONE, recharge.findViewById<View>(R.id.zhuoyue_recharge_iv_pay_zfb).visibility)
        assertEquals("充值1000卓越币，需支付10元 微信支付", recharge.text(R.id.zhuoyue_recharge_tv_order) + " " +
                recharge.text(R.id.zhuoyue_recharge_tv_method))
        recharge.findViewById<View>(R.id.zhuoyue_recharge_btn).performClick()
        awaitUntil("WeChat pay") { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") } }
        // The order id is read from the private rechargeOrder field and marked paid on the server
        // before WeChat's success, errCode 0, comes in.
        val order = RechargeActivity::class.java.getDeclaredField("rechargeOrder").apply { isAccessible = true }.get(recharge)
        assertTrue(server.markPaid(order as String))
        weChatAnswers(rc, 0)
        awaitUntil("the result") { recharge.isFinishing }
        // Result code 10 is set only after a paid order, and 1000 coins are credited.
        assertEquals(10, shadowOf(recharge).resultCode)
        assertEquals(1000, ZySDK.coinRate!!.coin)
        rc.pause().stop().destroy()
        // Still only init and login, since this recharge did not come from connector.pay.
        assertEquals(2, received().size)
    }
}
