/*
 * Runs the account-and-password login screen. onViewCreated wires the click handlers and fills the
 * form from the last entry of the stored user list. onClick checks the input before passing a
 * login request to the presenter. The popup of saved accounts and its adapter are built lazily on
 * first open, and deleting an entry there updates the shared list, the form and storage in that
 * order. onLoginResponse closes the progress dialog, saves successful logins with the typed
 * password, and passes every response on to LoginHelper.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.text.Selection
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.utils.convert2pwdList
import com.zenranex.zhuoyue.model.utils.createZyConfirmDialog
import com.zenranex.zhuoyue.model.utils.getRecentLoginName
import com.zenranex.zhuoyue.model.utils.isEmail
import com.zenranex.zhuoyue.model.utils.isMobile
import com.zenranex.zhuoyue.model.utils.startFragment
import com.zenranex.zhuoyue.presenter.ZyPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.OnPopClickListener
import com.zenranex.zhuoyue.view.adapter.RecentLoginAdapter
import com.zenranex.zhuoyue.view.helper.LoginHelper

class AccountLoginFragment : BaseFragment() , View.OnClickListener, OnPopClickListener, LoginView{

    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var ivShowPassword: ImageView
    private lateinit var recentLoginAdapter: RecentLoginAdapter

    /**
     * Tracks whether the password is currently shown. Each toggle click flips it after switching
     * the input type, so it starts as hidden.
     */
    private var showPassword = false
    /**
     * Assigned in onViewCreated, so the popup and reSelect must not run before that point.
     */
    private lateinit var pwdUserList: List<LoginResponse>

    /**
     * Built only on first open, so its width is the account field's width at that moment and its
     * adapter wraps pwdUserList as it stands then.
     */
    private val popupWindow by lazy {
        val popupView = LayoutInflater.from(activity).inflate(R.layout.zhuoyue_popup_recent_login, activity?.let { FrameLayout(it) })
        val recentRoot: RecyclerView = popupView.findViewById(R.id.zhuoyue_rv_recent_login)

        recentLoginAdapter = RecentLoginAdapter(this, pwdUserList)

        recentRoot.adapter = recentLoginAdapter
        recentRoot.layoutManager = LinearLayoutManager(activity)

        val maxHeight = activity?.resources?.getDimension(R.dimen.zhuoyue_pop_recent_item_max_height)?.toInt() ?: 0
        // With more than two saved users the popup height is capped at the dimension value (0 if
        // the activity is gone). For example, three users scroll within maxHeight, while two users
        // wrap their content.
        val popHeight = if(pwdUserList.size > 2) maxHeight else ViewGroup.LayoutParams.WRAP_CONTENT

        PopupWindow(popupView, etAccount.width, popHeight).also {
            // Being focusable and outside-touchable lets a tap outside the popup dismiss it.
            it.isFocusable = true
            it.isOutsideTouchable = true
        }
    }

    private val loginHelper by lazy {
        LoginHelper(this)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_account_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etAccount = view.findViewById(R.id.zhuoyue_account_et_login_account)
        etPassword = view.findViewById(R.id.zhuoyue_account_et_login_password)

        val ivRecentLogin: ImageView = view.findViewById(R.id.zhuoyue_iv_recent_login)
        ivShowPassword = view.findViewById(R.id.zhuoyue_account_iv_show_password)
        val tvFindPassword: TextView = view.findViewById(R.id.zhuoyue_account_tv_find_password)
        val tvGoMobile: TextView = view.findViewById(R.id.zhuoyue_account_tv_go_mobile)
        val btnLogin: Button = view.findViewById(R.id.zhuoyue_account_btn_login)

        ivRecentLogin.setOnClickListener(ClickProxy(this))
        ivShowPassword.setOnClickListener(ClickProxy(this))
        btnLogin.setOnClickListener(ClickProxy(this))
        tvFindPassword.setOnClickListener(ClickProxy(this))
        tvGoMobile.setOnClickListener(ClickProxy(this))
        pwdUserList = ZySDK.loginUserList.convert2pwdList()
        // Fills the form with the last saved user as soon as the view exists.
        reSelect()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_iv_recent_login -> {
                // With an empty list the popup is never created or shown.
                if (pwdUserList.isNotEmpty()) {
                    popupWindow.showAsDropDown(etAccount)
                }
            }
            R.id.zhuoyue_account_iv_show_password -> {
                if (showPassword) {
                    ivShowPassword.setImageResource(R.mipmap.zhuoyue_hide_pwd)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // Moves the cursor back to the end of the text after the input type changes.
                    Selection.setSelection(etPassword.text, etPassword.text.length)
                } else {
                    ivShowPassword.setImageResource(R.mipmap.zhuoyue_show_pwd)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    Selection.setSelection(etPassword.text, etPassword.text.length)
                }
                showPassword = !showPassword
            }

            R.id.zhuoyue_account_tv_find_password -> {
                val bundle = Bundle()
                bundle.putString("title", "找回密码")
                startFragment(this, bundle, VerifyIsBindFragment())
            }

            R.id.zhuoyue_account_tv_go_mobile -> {
                val bundle = Bundle()
                bundle.putString("title", "验证码登录")
                startFragment(this, bundle, MobileLoginFragment())
            }


            R.id.zhuoyue_account_btn_login -> {

                val account = etAccount.text.toString()
                val password = etPassword.text.toString()

                // The checks run in order and stop at the first failure with a toast.
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    Toast.makeText(activity, "用户名密码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }

                if (!"^[A-Za-z0-9_.@]+\$".toRegex().matches(account)) {
                    Toast.makeText(activity, "用户名必须为字母或数字", Toast.LENGTH_SHORT).show()
                    return
                }

                // Length counts characters, so 6 to 16 inclusive pass.
                if (password.length > 16 || password.length < 6) {
                    Toast.makeText(activity, "密码必须为6-16位", Toast.LENGTH_SHORT).show()
                    return
                }

                // Mobile is tested before email, and an account that is neither is sent as a quick
                // login.
                val type: String = if (isMobile(account)) {
                    ZyPresenter.MOBILE_LOGIN
                } else if (isEmail(account)) {
                    ZyPresenter.EMAIL_LOGIN
                } else {
                    ZyPresenter.QUICK_LOGIN
                }
                ZySDK.zyPresenter?.login(type, account, password, this)
                // Shown after the request is sent; onLoginResponse dismisses it.
                progressDialog.show()
            }
        }
    }

    /**
     * Fills both fields from the chosen entry and closes the popup.
     */
    override fun onPopItemClick(showName: String, loginResponse: LoginResponse) {
        etAccount.setText(showName)
        etPassword.setText(loginResponse.password)
        popupWindow.dismiss()
    }

    /**
     * Asks for confirmation before removing the saved entry.
     */
    override fun onPopItemDelete(showName: String, loginResponse: LoginResponse) {
        createZyConfirmDialog(activity, true, "是否删除账号:${showName}", true, object : OnConfirmListener {
            // Removes the entry from the in-memory list first, so the adapter and reSelect see the
            // shorter list. Only then is it deleted from storage.
            override fun dialogConfirm() {
                (pwdUserList as MutableList<LoginResponse>).remove(loginResponse)
                recentLoginAdapter.notifyDataSetChanged()
                reSelect()
                ZySDK.storePresenter?.deleteLoginUser(loginResponse)
            }

            override fun dialogCancel() {
                println()
            }

        }).show()

    }

    /**
     * Uses the last list entry, or clears both fields when nothing is left, for example after the
     * final entry is deleted.
     */
    private fun reSelect() {
        if (pwdUserList.isNotEmpty()) {
            val loginUser = pwdUserList[pwdUserList.size - 1]
            etAccount.setText(loginUser.getRecentLoginName())
            etPassword.setText(loginUser.password)
        } else {
            etAccount.setText("")
            etPassword.setText("")
        }
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        // Only code "1" is saved. The stored password is the one currently in the field, not one
        // returned in the response.
        if (response.code == "1") {
            response.password = etPassword.text.toString()
            ZySDK.storePresenter?.saveLoginUser(response)
        }
        // Every response goes to the helper, whether it succeeded or not.
        loginHelper.loginResponse(response)

    }

}
