/*
 * Checks the pay-record and pay-help screens reached from the recharge screen's top-right popup
 * menu. Records are seeded straight into the test server's account. The list is then paged by
 * scrolling to its end and dragging up, and refreshed with a pull-down plus a direct onRefresh
 * call. A record is opened into PayDetailActivity. Touch input is built from synthetic
 * MotionEvents sent to the views.
 */
package com.zenranex

import android.content.Intent
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.zenranex.example.awaitUntil
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.view.activity.PayDetailActivity
import com.zenranex.zhuoyue.view.activity.PayHelpActivity
import com.zenranex.zhuoyue.view.activity.PayRecordActivity
import com.zenranex.zhuoyue.view.activity.RechargeActivity
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The pay records and the pay help page, from the recharge page's menu. */
class PayRecordJobsTest : SdkTestBase() {

    /**
     * Builds a recharge screen with payAction 1, opens its right-hand menu and clicks item in the
     * latest popup. Callers read the activity that screen started.
     */
    private fun menu(item: Int): RechargeActivity {
        val recharge = Robolectric.buildActivity(RechargeActivity::class.java,
            Intent(game, RechargeActivity::class.java).putExtra("payAction", 1)).setup().get()
        recharge.findViewById<View>(R.id.zhuoyue_iv_recharge_right).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        return recharge
    }

    /**
     * Sends down, a midway move, an end move and up at x 50, with event times 1000 ms apart, then
     * idles.
     */
    private fun drag(v: View, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to fromY, MotionEvent.ACTION_MOVE to (fromY + toY) / 2,
            MotionEvent.ACTION_MOVE to toY, MotionEvent.ACTION_UP to toY).forEachIndexed { i, (action, y) ->
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000L, action, 50f, y, 0))
        }
        idle()
    }

    @Test
    fun recordsPageOnAtTheEndRefreshAndOpenTheDetail() {
        guestLogin()
        val account = account()
        // Adds 35 recharge records R0 to R34; each goes to index 0, so the newest comes first.
        repeat(35) {
            account.payLog.add(0, mapOf("coin" to "1000", "money" to "1000", "paytype" to "1",
                "date" to "${1700000000 + it}", "orderid" to "R$it"))
        }
        account.buyLog.add(mapOf("coin" to "600", "date" to "1700000000", "orderid" to "LD1", "pname" to "60钻石", "pnum" to "1"))
        val records = shadowOf(menu(R.id.zhuoyue_recharge_pop_tv_record)).nextStartedActivity
        val activity = Robolectric.buildActivity(PayRecordActivity::class.java, records).setup().get()
        val rv = { i: Int -> (activity.findViewById<View>(R.id.zhuoyue_pay_record_view_pager) as android.view.ViewGroup)
            .getChildAt(i).findViewById<RecyclerView>(R.id.zhuoyue_pay_record_recycler) }
        val recharge = rv(0)
        // The count goes from 31 to 36 once the list is dragged up at its end, so the first load
        // does not hold all 35 records.
        awaitUntil("the first page") { recharge.adapter!!.itemCount == 31 }
        recharge.scrollToPosition(30)
        idle()
        drag(recharge, 300f, 100f)
        awaitUntil("the next page") { recharge.adapter!!.itemCount == 36 }
        // R99 becomes the newest record, paid with type 13, before the refresh, so the refreshed
        // list starts with it.
        account.payLog.add(0, mapOf("coin" to "3000", "money" to "3000", "paytype" to "13", "date" to "1800000000", "orderid" to "R99"))
        recharge.scrollToPosition(0)
        idle()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.zhuoyue_pay_record_swipe)
        // Pulling down from 100 to 900 at the top of the list starts the spinner.
        drag(swipe, 100f, 900f)
        assertTrue(swipe.isRefreshing)
        // The spinner's animation never ends without drawing; at its end the layout calls the listener.
        val fragment = activity.supportFragmentManager.fragments[0] as PayRecordFragment
        fragment.onRefresh()
        awaitUntil("the refresh") { !swipe.isRefreshing }
        // Refreshing reloads from the start, back to the first page's 31 items.
        assertEquals(31, recharge.adapter!!.itemCount)
        // A refused refresh stops the spinner too.
        val token = account.token
        // The expired token makes the server refuse the refresh; the real token is restored
        // afterwards.
        account.token = "expired"
        drag(swipe, 100f, 900f)
        assertTrue(swipe.isRefreshing)
        fragment.onRefresh()
        awaitUntil("the refused refresh") { !swipe.isRefreshing }
        account.token = token
        recharge.getChildAt(0).performClick()
        val detail = Robolectric.buildActivity(PayDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // R99's money of 3000 shows as 30 yuan, paytype 13 as WeChat, and its coins as 3000.
        assertEquals("R99 30元 微信 3000卓越币", listOf(R.id.zhuoyue_pay_detail_tv_order, R.id.zhuoyue_pay_detail_tv_money,
            R.id.zhuoyue_pay_detail_tv_method, R.id.zhuoyue_pay_detail_tv_convert).joinToString(" ") {
            detail.findViewById<TextView>(it).text })
        activity.findViewById<View>(R.id.zhuoyue_pay_record_tv_consume).performClick()
        val consume = rv(1)
        awaitUntil("the consume page") { consume.adapter!!.itemCount == 2 }
        idle()
        // The consume tab lists the one buy record; its title shows 60 and ×1 from pnum.
        assertEquals("购买60游戏币 ×1", consume.getChildAt(0).findViewById<TextView>(R.id.zhuoyue_consume_record_item_tv_pay_title).text)
    }

    @Test
    fun payHelpShowsTheBundledPage() {
        startGame()
        val help = Robolectric.buildActivity(PayHelpActivity::class.java,
            shadowOf(menu(R.id.zhuoyue_recharge_pop_tv_help)).nextStartedActivity).setup().get()
        // The help page loads lj_payhelp.html from the assets; opening that asset throws if the
        // file is not packaged.
        assertEquals("支付帮助 file:///android_asset/lj_payhelp.html", help.findViewById<TextView>(R.id.zhuoyue_tv_title).text
            .toString() + " " + shadowOf(help.findViewById<WebView>(R.id.zhuoyue_web_view)).lastLoadedUrl)
        help.assets.open("lj_payhelp.html").close()
    }
}
