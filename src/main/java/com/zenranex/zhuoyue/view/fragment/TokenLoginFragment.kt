/*
 * Shows the most recently used saved login as the default account and lets the user log in again
 * with it, pick or delete another saved login from a drop-down popup, or open a fresh login
 * screen. The saved list is read once from ZySDK in onViewCreated and shared by reSelect, the
 * popup's adapter and both delete paths. Whichever entry is chosen is pushed to
 * ZySDK.setLoginUser, and the login button reads it back with ZySDK.getLoginUser. Results arrive
 * in onLoginResponse, where an expired-session reply removes that entry and reselects. The QQ
 * listener callbacks start a third-party bind once an access token arrives.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.utils.createZyConfirmDialog
import com.zenranex.zhuoyue.model.utils.getRecentLoginName
import com.zenranex.zhuoyue.model.utils.startFragment
import com.zenranex.zhuoyue.model.utils.zyLog
import com.zenranex.zhuoyue.presenter.ZyPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.OnPopClickListener
import com.zenranex.zhuoyue.view.adapter.RecentLoginAdapter
import com.zenranex.zhuoyue.view.helper.LoginHelper
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

import org.json.JSONObject

class TokenLoginFragment : BaseFragment(), View.OnClickListener, OnPopClickListener, LoginView, IUiListener {
    private lateinit var tvAccount: TextView

    /**
     * Assigned in onViewCreated, so reSelect and the popup must not run before then. The popup
     * adapter is given this same list reference.
     */
    private lateinit var loginUserList: MutableList<LoginResponse>
    /**
     * Created on first use, with this fragment passed in.
     */
    private val loginHelper: LoginHelper by lazy {
        LoginHelper(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_token_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvAccount = view.findViewById(R.id.zhuoyue_token_tv_login_account)
        val btnLogin: Button = view.findViewById(R.id.zhuoyue_token_btn_login)
        val tvNewLogin: TextView = view.findViewById(R.id.zhuoyue_token_tv_new_login)
        btnLogin.setOnClickListener(ClickProxy(this))
        tvNewLogin.setOnClickListener(ClickProxy(this))
        tvAccount.setOnClickListener(ClickProxy(this))

        // A null list from the SDK becomes an empty list, which sends reSelect straight into its
        // finish-and-relaunch branch.
        loginUserList = ZySDK.getLoginUserList() ?: ArrayList()
        reSelect()
    }

    /**
     * 重置选中账号
     */
    fun reSelect() {
        if (loginUserList.isNotEmpty()) {
            // The last element is treated as the most recent. With entries A, B, C, entry C is
            // shown and becomes the login user.
            val loginResponse = loginUserList[loginUserList.size - 1]
            tvAccount.text = getRecentLoginName(loginResponse)
            ZySDK.setLoginUser(loginResponse)
        } else {
            // Touching popupWindow here builds it lazily if it was never opened, so tvAccount and
            // activity must still be available at this point.
            popupWindow.dismiss()
            activity?.finish()
            // The Handler uses the calling thread's looper, and the non-null assertion throws on a
            // thread without one. The new login starts 500 ms after the activity is asked to
            // finish.
            val h = Handler(Looper.myLooper()!!)
            h.postDelayed({ ZySDK.login() }, 500)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_token_tv_login_account -> {
                popupWindow.showAsDropDown(tvAccount)
            }

            R.id.zhuoyue_token_tv_new_login -> {
                startFragment(this, Bundle(), SelectLoginFragment())
            }

            R.id.zhuoyue_token_btn_login -> {
                // Nothing happens if no login user has been set.
                val loginResponse = ZySDK.getLoginUser()
                if (null != loginResponse) {
                    // This fragment is passed as the callback, so the outcome arrives in
                    // onLoginResponse, which also dismisses the progress dialog shown next.
                    ZySDK.getZyPresenter()?.verifyTokenLogin(loginResponse.loginType, "", this)
                    progressDialog.show()
                }
            }
        }
    }

    /**************************popupwindow****************************************/
    var recentLoginAdapter: RecentLoginAdapter? = null
    /**
     * Built on first access, so its width is tvAccount's width at that moment. With three saved
     * logins the height is capped at the dimension value; with two it wraps content. A null
     * activity gives a cap of 0.
     */
    private val popupWindow: PopupWindow by lazy {
        val tipView = LayoutInflater.from(activity).inflate(R.layout.zhuoyue_popup_recent_login, activity?.let { FrameLayout(it) })
        val rvRecent = tipView.findViewById<RecyclerView>(R.id.zhuoyue_rv_recent_login)

        recentLoginAdapter = RecentLoginAdapter(this, loginUserList)
        rvRecent.adapter = recentLoginAdapter
        rvRecent.layoutManager = LinearLayoutManager(activity)
        val maxHeight = activity?.resources?.getDimension(R.dimen.zhuoyue_pop_recent_item_max_height)?.toInt() ?: 0
        val popHeight = if (loginUserList.size > 2) maxHeight else ViewGroup.LayoutParams.WRAP_CONTENT
        val popupWindow = PopupWindow(tipView, tvAccount.width, popHeight)
        // Focusable together with outside-touchable lets a tap outside the popup close it.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow
    }

    /**
     * Called by the adapter when a row is picked; it updates both the label and the SDK's current
     * user.
     */
    override fun onPopItemClick(showName: String, loginResponse: LoginResponse) {
        tvAccount.text = showName
        ZySDK.setLoginUser(loginResponse)
        popupWindow.dismiss()
    }

    override fun onPopItemDelete(showName: String, loginResponse: LoginResponse) {
        // The entry is deleted only on confirm. The adapter is then refreshed, and reSelect either
        // picks the new last entry or, if the list is empty, closes the activity and restarts
        // login.
        val confirmDialog = createZyConfirmDialog(activity, true, "是否删除账号:$showName", true, object : OnConfirmListener {
            override fun dialogConfirm() {
                ZySDK.getStorePresenter()?.deleteLoginUser(loginResponse)
                recentLoginAdapter?.notifyDataSetChanged()
                reSelect()
            }

            override fun dialogCancel() {
                println()
            }
        })
        confirmDialog.show()
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        // LoginHelper sees every response first, before the expiry check below.
        loginHelper.loginResponse(response)
        // A code of "5" whose message begins with "登录信息已过期" counts as an expired session. The
        // current user is removed from the store, and reSelect moves on to another entry.
        if (response.code == "5" && response.message.startsWith("登录信息已过期")) {
            ZySDK.getLoginUser()?.let {
                ZySDK.getStorePresenter()?.deleteLoginUser(it)
                recentLoginAdapter?.notifyDataSetChanged()
                reSelect()
            }
        }
    }

    override fun onComplete(result: Any) {
        zyLog("QQ登录 fragment onComplete")
        // Throws ClassCastException if the payload is not a JSONObject, and JSONException if
        // "access_token" is missing.
        val accessToken = (result as JSONObject).getString("access_token")
        // The QQ access token is sent with the bind action, with this fragment as the callback
        // target.
        ZySDK.getZyPresenter()?.thirdLoginOrBind(ZyPresenter.QQ_LOGIN_OR_BIND, "", accessToken, ZyPresenter.ACTION_BIND, this)
        progressDialog.show()
    }

    /**
     * QQ errors, cancels and warnings are only logged, and the user is shown nothing.
     */
    override fun onError(error: UiError) {
        zyLog("QQ登录 fragment onError")
    }

    override fun onCancel() {
        zyLog("QQ登录 fragment onCancel")
    }

    override fun onWarning(warningCode: Int) {
        zyLog("QQ登录 fragment onWarning $warningCode")
    }
}
