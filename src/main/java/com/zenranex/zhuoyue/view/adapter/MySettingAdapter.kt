/*
 * Shows the settings rows of MyHomeActivity, each with a title, an optional value and a split
 * line. MySettingHolder keeps the last bound MySettingData and passes it to
 * activity.onSettingClick on a tap. updateData swaps in a whole new list and redraws every row.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.constraint.Group
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.MySettingData
import com.zenranex.zhuoyue.model.utils.toBindName
import com.zenranex.zhuoyue.model.utils.toFormatMobile
import com.zenranex.zhuoyue.view.activity.MyHomeActivity

class MySettingAdapter(private val activity: MyHomeActivity, private var dataList: List<MySettingData>) :
    RecyclerView.Adapter<MySettingAdapter.MySettingHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySettingHolder {
        return MySettingHolder(
            activity, LayoutInflater.from(parent.context)
                .inflate(R.layout.zhuoyue_holder_my_setting, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MySettingHolder, position: Int) {
        holder.bindData(dataList[position])
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise every row is rebound, with no
     * tracking of which items changed.
     */
    fun updateData(data: List<MySettingData>?) {
        data?.let {
            dataList = data
            notifyDataSetChanged()
        }
    }


    class MySettingHolder(private val activity: MyHomeActivity, view: View) :
        RecyclerView.ViewHolder(view) {
        private val tvTitle = view.findViewById<TextView>(R.id.zhuoyue_holder_my_setting_tv_title)
        private val tvValue = view.findViewById<TextView>(R.id.zhuoyue_holder_my_setting_tv_value)
        private val gpSplit = view.findViewById<Group>(R.id.zhuoyue_holder_my_setting_gp_split)

        /**
         * Set by bindData. Reading it on a tap before the first bind throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var settingData: MySettingData

        init {
            view.setOnClickListener(ClickProxy {
                activity.onSettingClick(settingData)
            })
        }


        fun bindData(data: MySettingData) {
            settingData = data
            tvTitle.text = data.title
            // Types below SETTING_TYPE_RESET_PASS show a formatted value. That type and all higher
            // ones get an empty value, which also clears any text left over from a recycled row.
            if (data.type < MySettingData.SETTING_TYPE_RESET_PASS) {
                // type 0 holds a mobile number, other bound types hold a name
                if (data.type == MySettingData.SETTING_TYPE_BIND_MOBILE)
                    tvValue.text = toFormatMobile(data.value, activity)
                else
                    tvValue.text = toBindName(data.value)
            } else
                tvValue.text = ""
            // The Group shows or hides every view it references at once.
            gpSplit.visibility = if (data.showSplit) View.VISIBLE else View.GONE
        }
    }
}
