/*
 * Lists recently used logins in a popup, each row showing a display name and a delete icon.
 * LoginHolder derives the name from the LoginResponse when it is bound. It passes both the name
 * and the response to the OnPopClickListener: onPopItemClick for a row tap and onPopItemDelete for
 * the icon.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.utils.getRecentLoginName
import com.zenranex.zhuoyue.view.OnPopClickListener

/**
 * The list is kept as given and never changed here, so removing an entry after a delete is left to
 * the listener.
 */
class RecentLoginAdapter(private val onPopClickListener: OnPopClickListener, private val dataList: List<LoginResponse>) :
    RecyclerView.Adapter<RecentLoginAdapter.LoginHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoginHolder {
        return LoginHolder(
            onPopClickListener, LayoutInflater.from(parent.context)
                .inflate(R.layout.zhuoyue_holder_login_recent, parent, false)
        )
    }

    override fun onBindViewHolder(holder: LoginHolder, position: Int) {
        holder.bindData(dataList[position])
    }

    override fun getItemCount(): Int {
        return dataList.size
    }


    class LoginHolder(onPopClickListener: OnPopClickListener, view: View) :
        RecyclerView.ViewHolder(view) {
        private val tvLogin = view.findViewById<TextView>(R.id.zhuoyue_holder_recent_login_tv_account)
        private val ivLogin = view.findViewById<ImageView>(R.id.zhuoyue_holder_recent_login_iv_delete)

        private lateinit var loginResponse: LoginResponse
        /**
         * Kept beside loginResponse so that both callbacks get the same name that was shown,
         * without working it out again on click.
         */
        private var showName: String = ""


        init {
            view.setOnClickListener(ClickProxy {
                onPopClickListener.onPopItemClick(showName, loginResponse)
            })
            ivLogin.setOnClickListener(ClickProxy {
                onPopClickListener.onPopItemDelete(showName, loginResponse)
            })
        }


        fun bindData(data: LoginResponse) {
            loginResponse = data
            showName = getRecentLoginName(data)
            tvLogin.text = showName
        }
    }
}
