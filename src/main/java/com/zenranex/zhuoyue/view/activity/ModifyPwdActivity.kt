/*
 * Screen for changing an account's password. It shows the account passed in the launching intent
 * and lets the user show or hide the current and new password fields. It sends both values to the
 * presenter once neither is empty. The presenter answers through onModifyPwdResponse, which closes
 * the progress dialog opened at submit time. On success it saves the new password on the cached
 * login user and shows a confirm dialog, whose confirm button opens the home activity with a
 * finish request and reports logout to the SDK listener.
 */
package com.zenranex.zhuoyue.view.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.Selection
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.BaseResponse
import com.zenranex.zhuoyue.view.ModifyPwdView
import com.zenranex.zhuoyue.view.OnConfirmListener

/**
 * 修改密码
 */
class ModifyPwdActivity : BaseActivity(), View.OnClickListener, ModifyPwdView, OnConfirmListener {

    private lateinit var etPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var ivShowPwd: ImageView
    private lateinit var ivShowNewPwd: ImageView

    /**
     * False means the field is currently hidden, so the next tap reveals it; each tap flips the
     * flag after swapping the icon and input type.
     */
    private var showPwd: Boolean = false
    private var showNewPwd: Boolean = false

    /**
     * Lazy, so the dialog is built only on the first successful change; this activity is passed as
     * the OnConfirmListener that receives its button callbacks.
     */
    private val confirmDialog by lazy {
        createConfirmDialog(false, "密码修改成功,将返回登录页面", false, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_modify_password)

        super.onCreate(savedInstanceState)

        etPassword = findViewById(R.id.zhuoyue_change_pass_et_pass)
        etNewPassword = findViewById(R.id.zhuoyue_change_pass_et_new_pass)
        ivShowPwd = findViewById(R.id.zhuoyue_change_pass_iv_show_pass)
        ivShowNewPwd = findViewById(R.id.zhuoyue_change_pass_iv_show_new_pass)
        val btnChange = findViewById<Button>(R.id.zhuoyue_change_pass_btn_change)
        val tvAccount = findViewById<TextView>(R.id.zhuoyue_change_pass_tv_account)

        // All three views route to onClick, which tells them apart by view id.
        btnChange.setOnClickListener(ClickProxy(this))
        ivShowPwd.setOnClickListener(ClickProxy(this))
        ivShowNewPwd.setOnClickListener(ClickProxy(this))

        // A missing extra becomes an empty string, so the label shows blank text rather than
        // failing.
        val account = intent.getStringExtra("account") ?: ""
        tvAccount.text = account
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_change_pass_iv_show_pass -> {
                if (showPwd) {
                    ivShowPwd.setImageResource(R.mipmap.zhuoyue_hide_pwd)
                    etPassword.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // After the input type changes, the cursor is moved back to the end of the
                    // typed text.
                    Selection.setSelection(etPassword.editableText, etPassword.text.length)
                } else {
                    ivShowPwd.setImageResource(R.mipmap.zhuoyue_show_pwd)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    Selection.setSelection(etPassword.editableText, etPassword.text.length)
                }
                showPwd = !showPwd
            }
            R.id.zhuoyue_change_pass_iv_show_new_pass -> {
                if (showNewPwd) {
                    ivShowNewPwd.setImageResource(R.mipmap.zhuoyue_hide_pwd)
                    etNewPassword.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    Selection.setSelection(etNewPassword.editableText, etNewPassword.text.length)
                } else {
                    ivShowNewPwd.setImageResource(R.mipmap.zhuoyue_show_pwd)
                    etNewPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    Selection.setSelection(etNewPassword.editableText, etNewPassword.text.length)
                }
                showNewPwd = !showNewPwd
            }
            R.id.zhuoyue_change_pass_btn_change -> {
                val password = etPassword.text.toString()
                val newPassword = etNewPassword.text.toString()

                // The checks run in order, so with both fields empty only the current-password
                // message appears; nothing besides emptiness is validated.
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }

                if (TextUtils.isEmpty(newPassword)) {
                    Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }

                // When zyPresenter is null the ?. call sends nothing, but the progress dialog is
                // still shown; it is dismissed in onModifyPwdResponse.
                ZySDK.zyPresenter?.modifyPassword(password, newPassword, this)
                progressDialog.show()
            }
        }
    }

    override fun onModifyPwdResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // Code "1" is treated as success; any other code shows the server's message and leaves the
        // fields as typed.
        if (response.code == "1") {
            val loginResponse = ZySDK.loginUser
            loginResponse?.let {
                // The new password is read from the field at response time and written onto the
                // cached user before it is saved through storePresenter.
                it.password = etNewPassword.text.toString()
                ZySDK.storePresenter?.saveLoginUser(it)
            }
            confirmDialog.show()
        } else {
            Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun dialogConfirm() {
        // The "finish" extra goes to MyHomeActivity before the SDK listener is told the user
        // logged out.
        val intent = Intent(this, MyHomeActivity::class.java)
        intent.putExtra("type", "finish")
        startActivity(intent)
        ZySDK.zySDKListener?.logoutSuccess()
    }

    override fun dialogCancel() {
        // Cancel does nothing but print an empty line to standard output.
        println()
    }
}
