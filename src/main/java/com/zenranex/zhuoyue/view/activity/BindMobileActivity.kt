/*
 * Screen where a logged-in account binds a mobile number. The user requests a code, which starts a
 * 60-second resend countdown when the response succeeds, then submits mobile, code and password.
 * Both requests go through ZySDK.zyPresenter with this activity as the callback, and each shows
 * the progress dialog until its response method dismisses it. After a successful bind, the cached
 * login user gets the new mobile and is saved through ZySDK.storePresenter before the screen
 * closes. The account to bind arrives in the "account" intent extra.
 */
package com.zenranex.zhuoyue.view.activity

import android.annotation.SuppressLint
import android.app.Activity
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
import android.widget.Toast.LENGTH_SHORT
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.BaseResponse
import com.zenranex.zhuoyue.model.utils.isMobile
import com.zenranex.zhuoyue.view.BindMobileView
import com.zenranex.zhuoyue.view.VerifyCodeView

class BindMobileActivity : BaseActivity(), View.OnClickListener, VerifyCodeView, BindMobileView {

    private var showPassword = false
    private lateinit var ivShowPassword: ImageView
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText
    private lateinit var etMobile: EditText
    private lateinit var btnSend: Button
    private var codeTimer: CountDownTimer? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {

        // The layout must exist before super.onCreate, which looks up the shared title bar views.
        setContentView(R.layout.zhuoyue_activity_bind_mobile)
        super.onCreate(savedInstanceState)

        etMobile = findViewById(R.id.zhuoyue_bind_mobile_et_mobile)
        etCode = findViewById(R.id.zhuoyue_bind_mobile_et_code)
        btnSend = findViewById(R.id.zhuoyue_bind_mobile_btn_code_send)
        etPassword = findViewById(R.id.zhuoyue_bind_mobile_et_password)
        ivShowPassword = findViewById(R.id.zhuoyue_bind_mobile_iv_show_password)
        val btnBind = findViewById<Button>(R.id.zhuoyue_bind_mobile_btn_bind)

        val tvAccount = findViewById<TextView>(R.id.zhuoyue_bind_mobile_tv_account)

        // Both buttons route their clicks through ClickProxy back to onClick below.
        btnSend.setOnClickListener(ClickProxy(this))
        btnBind.setOnClickListener(ClickProxy(this))

        val account = intent.getStringExtra("account") ?: ""
        tvAccount.text = account
    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.zhuoyue_bind_mobile_iv_show_password -> {
                if (showPassword) {
                    ivShowPassword.setImageResource(R.mipmap.zhuoyue_hide_pwd)
                    // Changing inputType moves the cursor, so the selection is set back to the end
                    // of the text after each switch.
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    Selection.setSelection(etPassword.text, etPassword.text.length)
                } else {
                    ivShowPassword.setImageResource(R.mipmap.zhuoyue_show_pwd)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    Selection.setSelection(etPassword.text, etPassword.text.length)
                }
                showPassword = !showPassword
            }

            R.id.zhuoyue_bind_mobile_btn_code_send -> {
                val account = etMobile.text.toString()
                // Only the send path checks the number format; an invalid number shows a toast and
                // sends nothing.
                if (account.isMobile()) {
                    ZySDK.zyPresenter?.sendBindMobileVerifyCode(account, this)
                    progressDialog.show()
                } else Toast.makeText(this, "请输入正确手机号", LENGTH_SHORT).show()
            }

            R.id.zhuoyue_bind_mobile_btn_bind -> {
                val code = etCode.text.toString()
                val account = etMobile.text.toString()
                val password = etPassword.text.toString()

                // Checks run in order mobile, code, password, and the first empty field shows its
                // toast and stops the submit.
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "手机号不能为空", LENGTH_SHORT).show()
                    return
                }

                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, "验证码不能为空", LENGTH_SHORT).show()
                    return
                }

                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "密码不能为空", LENGTH_SHORT).show()
                    return
                }


                ZySDK.zyPresenter?.bindMobile(account, password, code, this)
                progressDialog.show()
            }

        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // A code of "1" means success; only then does the countdown start, and the message is
        // shown either way.
        if (response.code == "1") {
            startCountDown()
        }

        Toast.makeText(this, response.message, LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops ticks from writing to the button after the screen is destroyed.
        codeTimer?.cancel()
    }

    private fun startCountDown() {

        // 60000 ms in 1000 ms steps keeps the button disabled for about a minute, then restores it
        // for a resend.
        codeTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division shows whole seconds, e.g. 59500 ms gives "59".
                btnSend.text = (millisUntilFinished / 1000).toString()
                btnSend.isEnabled = false
            }
        }.start()
    }

    override fun onBindMobileResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // On success the newly entered number is written to the cached user and persisted, so
        // later reads of loginUser see it; with no cached user nothing is saved.
        if (response.code == "1") {
            val mobile = etMobile.text.toString()
            val loginUser = ZySDK.loginUser
            if (loginUser != null) {
                loginUser.mobile = mobile
                ZySDK.storePresenter?.saveLoginUser(loginUser)
            }

            val data = Intent()
            setResult(Activity.RESULT_CANCELED, data)
            finish()
        }

        // The server message is shown for success and failure alike.
        Toast.makeText(this, response.message, LENGTH_SHORT).show()
    }


}
