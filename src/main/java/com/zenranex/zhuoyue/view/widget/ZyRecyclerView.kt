/*
 * Adds load-more to a RecyclerView. When scrolling comes to rest with the last adapter item fully
 * visible, it sets isLoading and calls the registered OnLoadMoreListener. enableLoadMore turns
 * this on or off and shows or hides the footer of the FooterAdapter. Nothing in this class clears
 * isLoading, so another load is requested only after other code resets it.
 */
package com.zenranex.zhuoyue.view.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

import com.zenranex.zhuoyue.view.adapter.FooterAdapter

class ZyRecyclerView : RecyclerView {
    private var enableLoad = false
    private var onLoadMoreListener: OnLoadMoreListener? = null
    internal var isLoading = false

    constructor(context: Context) : super(context) {
        initListener()
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        initListener()
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        initListener()
    }


    private fun initListener() {
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!enableLoad) {
                        return
                    }
                    // The layout manager must be a LinearLayoutManager, or this cast throws.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    recyclerView.adapter?.let {
                        // With an empty adapter both sides are -1 (RecyclerView.NO_POSITION), so
                        // the check still passes.
                        if (lastVisibleItemPosition == it.itemCount - 1) {
                            if (isLoading) {
                                return
                            }
                            isLoading = true
                            onLoadMoreListener?.loadMore()
                        }
                    }
                }
            }
        })
    }

    fun enableLoadMore(loading: Boolean) {
        enableLoad = loading
        // The adapter must already be set and be a FooterAdapter, or this cast throws.
        val footerAdapter = adapter as FooterAdapter
        footerAdapter.showLoadMore(loading)
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    interface OnLoadMoreListener {
        fun loadMore()
    }
}
