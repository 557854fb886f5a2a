package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.support.v4.view.ViewPager
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.view.adapter.ZyPagerAdapter
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment

/**
 * Two-tab record screen: a ViewPager holds a recharge page and a consume page, and the underline
 * under each tab label follows whichever page is current, whether the user taps a label or swipes.
 */
class PayRecordActivity : BaseActivity(), View.OnClickListener, ViewPager.OnPageChangeListener {

    private lateinit var pager: ViewPager
    /**
     * These are the underline views below the two tab labels, and switchLine keeps at most one of
     * them visible.
     */
    private lateinit var vRecharge: View
    private lateinit var vConsume: View

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_pay_record)

        super.onCreate(savedInstanceState)

        pager = findViewById(R.id.zhuoyue_pay_record_view_pager)
        val tvRecharge = findViewById<TextView>(R.id.zhuoyue_pay_record_tv_recharge)
        val tvConsume = findViewById<TextView>(R.id.zhuoyue_pay_record_tv_consume)
        vRecharge = findViewById(R.id.zhuoyue_pay_record_split_recharge)
        vConsume = findViewById(R.id.zhuoyue_pay_record_split_consume)

        tvRecharge.setOnClickListener(ClickProxy(this))
        tvConsume.setOnClickListener(ClickProxy(this))

        // 构建fragment
        val frgRecharge = PayRecordFragment()
        // Each fragment learns its kind from the "type" argument, built from PayRecordFragment's
        // constants.
        val bunRecharge = Bundle()
        bunRecharge.putInt("type", PayRecordFragment.TYPE_RECHARGE)
        frgRecharge.arguments = bunRecharge

        val frgConsume = PayRecordFragment()
        val bunConsume = Bundle()
        bunConsume.putInt("type", PayRecordFragment.TYPE_CONSUME)
        frgConsume.arguments = bunConsume

        // The list order puts recharge at page 0 and consume at page 1. onClick and switchLine use
        // these same indexes, so the order must not change.
        val adapter = ZyPagerAdapter(supportFragmentManager, arrayListOf(frgRecharge, frgConsume))
        pager.adapter = adapter

        // This listener makes swipes update the underline through onPageSelected, not only taps on
        // the labels.
        pager.addOnPageChangeListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_pay_record_tv_recharge -> {
                // A tap moves the pager and updates the underline right away, without waiting for
                // the page-change callback.
                pager.currentItem = 0
                switchLine(0)
            }

            R.id.zhuoyue_pay_record_tv_consume -> {
                pager.currentItem = 1
                switchLine(1)
            }
        }
    }

        override fun onPageScrollStateChanged(state: Int) {
            println()
        }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        println()
    }

    override fun onPageSelected(position: Int) {
        pager.currentItem = position
        switchLine(position)
    }

    /**
     * Index 0 shows only the recharge line and index 1 shows only the consume line; any other
     * index hides both.
     */
    private fun switchLine(index: Int) {
        vRecharge.visibility = if (index ==  0) View.VISIBLE else View.GONE
        vConsume.visibility = if (index == 1) View.VISIBLE else View.GONE
    }
}
