/*
 * Base adapter that adds one footer row after the data rows a subclass supplies. Item count and
 * view type both treat the position equal to getDataItemCount() as the footer. Every other
 * position goes to the subclass's create, bind and type hooks.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenranex.zhuoyue.R

abstract class FooterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read only when the footer is bound. Setting it through showLoadMore does not notify the
     * adapter, so the footer changes visibility on its next bind.
     */
    private var show = false

    fun showLoadMore(show: Boolean) {
        this.show = show
    }

    companion object {
        const val VIEW_TYPE_DATA = 0

        const val VIEW_TYPE_FOOTER = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_FOOTER) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.zhuoyue_holder_footer, parent, false)
            FooterHolder(view)
        } else {
            onCreateDataViewHolder(parent, viewType)
        }
    }

    protected abstract fun onCreateDataViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast relies on getItemViewType having marked this same position as VIEW_TYPE_FOOTER.
        if (position == getDataItemCount()) {
            (holder as FooterHolder).itemView.apply {
                visibility = if (show) View.VISIBLE else View.GONE
            }
        } else {
            onBindDataViewHolder(holder, position)
        }
    }

    protected abstract fun onBindDataViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int)

    override fun getItemCount(): Int {
        // The footer is always counted, even with no data: three records give four items, and
        // position 3 is the footer.
        return getDataItemCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == getDataItemCount()) {
            VIEW_TYPE_FOOTER
        } else {
            getDataItemViewType(position)
        }
    }

    protected abstract fun getDataItemCount(): Int

    protected abstract fun getDataItemViewType(position: Int): Int


    class FooterHolder(view: View) : RecyclerView.ViewHolder(view)
}
