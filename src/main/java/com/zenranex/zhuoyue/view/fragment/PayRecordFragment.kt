/*
 * Shows a paged list of either recharge or consume records in a pull-to-refresh list, with the
 * kind fixed by the "type" argument. Pull refresh, load-more and the first load all go through
 * getRecordData to the presenter, and both presenter callbacks feed the same onRecordRps. dataList
 * belongs to the fragment and is handed to the adapter, so each response changes it in place and
 * then notifies the adapter. page is shared by every path: refresh sets it to 0, and only a
 * successful response moves it forward. Tapping a record opens PayDetailActivity with that
 * record's fields.
 */
package com.zenranex.zhuoyue.view.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.data.BasePayRecord
import com.zenranex.zhuoyue.model.data.RechargeData
import com.zenranex.zhuoyue.model.data.response.BaseResponse
import com.zenranex.zhuoyue.model.data.response.ConsumeRecordRps
import com.zenranex.zhuoyue.model.data.response.RechargeRecordRps
import com.zenranex.zhuoyue.view.ConsumeRecordView
import com.zenranex.zhuoyue.view.RechargeRecordView
import com.zenranex.zhuoyue.view.activity.PayDetailActivity
import com.zenranex.zhuoyue.view.adapter.ConsumeAdapter
import com.zenranex.zhuoyue.view.adapter.FooterAdapter
import com.zenranex.zhuoyue.view.adapter.RechargeAdapter
import com.zenranex.zhuoyue.view.widget.ZyRecyclerView

class PayRecordFragment : Fragment(), ZyRecyclerView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener,
    RechargeRecordView, ConsumeRecordView {

    /**
     * The adapter reads this same list instance, so it must be changed in place and then notified,
     * never replaced.
     */
    private val dataList = ArrayList<BasePayRecord>()
    private lateinit var footerAdapter: FooterAdapter
    /**
     * Every branch tests only for TYPE_RECHARGE, so any other value acts as consume.
     */
    private var type = 0
    /**
     * Zero-based index of the next page to request.
     */
    private var page = 0

    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var zyRecyclerView: ZyRecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_pay_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing bundle or key gives TYPE_RECHARGE, because Bundle.getInt defaults to 0.
        type = arguments?.getInt("type") ?: TYPE_RECHARGE
        swipeLayout = view.findViewById(R.id.zhuoyue_pay_record_swipe)
        progressBar = view.findViewById(R.id.zhuoyue_pay_record_progress_bar)
        zyRecyclerView = view.findViewById(R.id.zhuoyue_pay_record_recycler)

        zyRecyclerView.layoutManager = LinearLayoutManager(context)
        zyRecyclerView.setOnLoadMoreListener(this)
        swipeLayout.setOnRefreshListener(this)
        swipeLayout.setColorSchemeColors(resources.getColor(R.color.zhuoyue_blue_color))

        // The adapter is chosen once, and onRecordRps casts responses by the same type, so the two
        // must agree.
        footerAdapter = if (type == TYPE_RECHARGE) RechargeAdapter(dataList, this)
        else ConsumeAdapter(dataList, this)
        zyRecyclerView.adapter = footerAdapter

        // The first request uses page 0, so its result takes the refresh branch of onRecordRps.
        getRecordData()
    }

    private fun getRecordData() {
        if (type == TYPE_RECHARGE) {
            ZySDK.zyPresenter?.rechargeRecord(page, PAGE_SIZE, this)
        } else
            ZySDK.zyPresenter?.consumeRecord(page, PAGE_SIZE, this)
    }

    fun onItemClick(payData: BasePayRecord) {
        val intent = Intent(activity, PayDetailActivity::class.java)
        val title = if (type == TYPE_RECHARGE) {
            // In recharge mode the record must be a RechargeData, or this cast throws
            // ClassCastException.
            payData as RechargeData
            intent.putExtra("money", payData.money)
            intent.putExtra("payType", payData.paytype)
            "充值明细"
        } else
            "消费明细"
        intent.putExtra("title", title)
        intent.putExtra("type", type)
        intent.putExtra("order", payData.orderid)
        intent.putExtra("time", payData.date)
        intent.putExtra("coin", payData.coin)
        startActivity(intent)
    }

    override fun loadMore() {
        // This is skipped during a pull refresh, so a next-page request cannot race the page-0
        // reload.
        if (swipeLayout.isRefreshing) return
        getRecordData()
    }

    override fun onRefresh() {
        // A refresh is refused while a load-more is running, because resetting page then would mix
        // old and new pages.
        if (zyRecyclerView.isLoading) {
            swipeLayout.isRefreshing = false
            return
        }
        page = 0
        getRecordData()
    }

    override fun onRechargeRecordResponse(response: RechargeRecordRps) = onRecordRps(response)

    override fun onConsumeRecordResponse(response: ConsumeRecordRps) = onRecordRps(response)

    private fun onRecordRps(response: BaseResponse) {
        progressBar.visibility = View.GONE
        // Example: with 60 items loaded and page 2, a full page of 30 gives firstNum 60, inserts
        // 60..89, keeps load-more on and sets page to 3; a page of 12 would turn load-more off.
        if (response.code == "1") {
            // A page-0 response replaces the list instead of adding to it.
            if (page == 0) dataList.clear()
            val firstNum = dataList.size
            val infoList: List<BasePayRecord> =
                if (type == TYPE_RECHARGE) (response as RechargeRecordRps).info
                else (response as ConsumeRecordRps).info
            dataList.addAll(infoList)
            if (infoList.size < PAGE_SIZE)
                zyRecyclerView.enableLoadMore(false)
            else
                zyRecyclerView.enableLoadMore(true)
            // A page-0 result answers a refresh or the first load; any later page answers a
            // load-more.
            if (page == 0) {
                swipeLayout.isRefreshing = false
                footerAdapter.notifyDataSetChanged()
            } else {
                zyRecyclerView.isLoading = false
                footerAdapter.notifyItemRangeInserted(firstNum, infoList.size)
            }
            // This runs only on success, so after a failure the same page is requested again.
            page += 1
        } else {
            // A refused page stops the spinner and the load, so refresh and load-more work again.
            swipeLayout.isRefreshing = false
            zyRecyclerView.isLoading = false
            Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * This is also the end-of-data test: a reply shorter than this turns load-more off.
         */
        const val PAGE_SIZE = 30
        const val TYPE_RECHARGE = 0
        const val TYPE_CONSUME = 1
    }
}
