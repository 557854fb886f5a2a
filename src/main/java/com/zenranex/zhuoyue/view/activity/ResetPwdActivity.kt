/*
 * Lets a user reset the password for the mobile number and account passed in the launching intent,
 * using a verification code. Clicks go through ClickProxy to onClick, which either asks
 * ZySDK.zyPresenter to send a code or submits the mobile, new password and code. The presenter
 * answers through onVerifyCodeResponse and onModifyPwdResponse, and each first dismisses the
 * progressDialog shown when the request went out. A successful send starts a 60-second countdown
 * on the send button. A successful reset saves the new password on the cached login user and shows
 * confirmDialog, whose confirm callback returns to MyHomeActivity and reports logout.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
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
import com.zenranex.zhuoyue.model.utils.isMobile
import com.zenranex.zhuoyue.view.ModifyPwdView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.VerifyCodeView

class ResetPwdActivity : BaseActivity(), View.OnClickListener, VerifyCodeView, ModifyPwdView, OnConfirmListener {
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSend: Button
    private lateinit var ivShowPassword: ImageView
    /**
     * Held so onDestroy can cancel it; it is replaced on each successful code send.
     */
    private var codeTimer: CountDownTimer? = null
    /**
     * Whether the password field currently shows plain text; it is flipped after each eye-icon
     * click.
     */
    private var showPassword = false
    /**
     * Read from the "mobile" intent extra, or empty if the extra is absent; it is passed as both
     * of the first two arguments of the presenter calls.
     */
    private var mobile = ""

    /**
     * Built on first use, after a successful reset; this activity is its OnConfirmListener, so
     * confirming runs dialogConfirm.
     */
    private val confirmDialog: AlertDialog by lazy {
        createConfirmDialog(false, "密码重置成功,将返回登录页面",
                false, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_reset_password)
        super.onCreate(savedInstanceState)

        etCode = findViewById(R.id.zhuoyue_reset_pass_et_code)
        etPassword = findViewById(R.id.zhuoyue_reset_pass_et_new_password)
        btnSend = findViewById(R.id.zhuoyue_reset_pass_btn_code_send)
        val tvMobile = findViewById<TextView>(R.id.zhuoyue_reset_pass_tv_mobile)
        val btnVerify = findViewById<Button>(R.id.zhuoyue_reset_pass_btn_reset_pass)
        val tvAccount = findViewById<TextView>(R.id.zhuoyue_reset_pass_tv_account)
        ivShowPassword = findViewById(R.id.zhuoyue_reset_pass_iv_show_password)

        btnSend.setOnClickListener(ClickProxy(this))
        btnVerify.setOnClickListener(ClickProxy(this))
        ivShowPassword.setOnClickListener(ClickProxy(this))

        mobile = intent.getStringExtra("mobile") ?: ""
        val account = intent.getStringExtra("account") ?: ""

        tvAccount.text = account
        // Only an 11-character value is masked: the format gets the first three and the last four
        // characters, e.g. 13812345678 gives 138 and 5678; otherwise tvMobile keeps its layout
        // text.
        if (mobile.length == 11) {
            tvMobile.text = String.format(resources.getString(R.string.zhuoyue_bind_mobile),
                    mobile.substring(0, 3), mobile.substring(7))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_reset_pass_btn_code_send -> {
                // The check runs on the mobile from the intent, not on anything typed here.
                if (isMobile(mobile)) {
                    ZySDK.zyPresenter?.sendResetVerifyCode(mobile, mobile, this)
                    progressDialog.show()
                } else {
                    Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show()
                }
            }

            R.id.zhuoyue_reset_pass_btn_reset_pass -> {
                val code = etCode.text.toString()
                val password = etPassword.text.toString()
                // Both fields must be non-empty before the request is sent; the password gets no
                // other check in this class.
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }

                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }

                ZySDK.zyPresenter?.resetPassword(mobile, mobile, password, code, this)
                progressDialog.show()
            }

            R.id.zhuoyue_reset_pass_iv_show_password -> {
                // Each branch swaps the icon and input type, then puts the cursor back at the end
                // of the typed text.
                if (showPassword) {
                    ivShowPassword.setImageResource(R.mipmap.zhuoyue_hide_pwd)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    Selection.setSelection(etPassword.text, etPassword.text.length)
                } else {
                    ivShowPassword.setImageResource(R.mipmap.zhuoyue_show_pwd)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    Selection.setSelection(etPassword.text, etPassword.text.length)
                }
                showPassword = !showPassword
            }
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // Response code "1" means success and only then starts the countdown, but the server
        // message is shown either way.
        if (response.code == "1") {
            startCountDown()
        }
        Toast.makeText(this, "验证码发送:${response.message}", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops later onTick or onFinish calls from touching the button after the
        // activity is destroyed.
        codeTimer?.cancel()
    }

    private fun startCountDown() {
        // Ticks every second for 60 seconds; e.g. 42500 ms left shows 42. The button stays
        // disabled until onFinish re-enables it with retry text.
        codeTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                btnSend.text = "${millisUntilFinished / 1000}"
                btnSend.isEnabled = false
            }
        }.apply { start() }
    }

    override fun onModifyPwdResponse(response: BaseResponse) {
        progressDialog.dismiss()
        if (response.code == "1") {
            // If a login user is cached, it takes the new password from the field and is saved
            // again through storePresenter.
            ZySDK.loginUser?.run {
                this.password = etPassword.text.toString()
                ZySDK.storePresenter?.saveLoginUser(this)
            }

            confirmDialog.show()
        } else {
            Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun dialogConfirm() {
        // Sends MyHomeActivity a "type" extra of "finish", then tells the SDK listener that logout
        // succeeded.
        val intent = Intent(this, MyHomeActivity::class.java)
        intent.putExtra("type", "finish")
        startActivity(intent)
        ZySDK.zySDKListener?.logoutSuccess()
    }

    override fun dialogCancel() {
        println()
    }
}
