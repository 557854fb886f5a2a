/*
 * Screen for verifying a bound phone number by SMS code before rebinding it, using the mobile and
 * account passed in the Intent extras. The send button asks the presenter for a code, and the
 * verify button submits the typed code. Both calls show the progress dialog and pass this activity
 * as the callback view. onVerifyCodeResponse and onBindVerifyResponse dismiss the dialog, and on
 * code "1" they start a 60-second resend countdown or open RebindMobileActivity.
 */
package com.zenranex.zhuoyue.view.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.BaseResponse
import com.zenranex.zhuoyue.model.utils.isMobile
import com.zenranex.zhuoyue.view.BindVerifyView
import com.zenranex.zhuoyue.view.VerifyCodeView

/**
 *  绑定手机验证界面
 */
class BindVerifyActivity : BaseActivity(), View.OnClickListener, BindVerifyView, VerifyCodeView {

    private var mobile = ""
    private var account = ""
    /**
     * lateinit views are assigned in onCreate and are read later by onClick and the countdown
     * ticks.
     */
    private lateinit var etCode: EditText
    private lateinit var btnSend: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_bind_verify)
        super.onCreate(savedInstanceState)

        etCode = findViewById(R.id.zhuoyue_bindverify_et_code)
        btnSend = findViewById(R.id.zhuoyue_bindverify_btn_code_send)
        val tvMobile = findViewById<TextView>(R.id.zhuoyue_bindverify_tv_mobile)
        val btnVerify = findViewById<Button>(R.id.zhuoyue_bindverify_btn_verify)
        val tvAccount = findViewById<TextView>(R.id.zhuoyue_bindverify_tv_account)

        btnSend.setOnClickListener(ClickProxy(this))
        btnVerify.setOnClickListener(ClickProxy(this))

        // A missing extra becomes an empty string, which fails the isMobile check when a code is
        // requested.
        mobile = intent.getStringExtra("mobile") ?: ""
        account = intent.getStringExtra("account") ?: ""
        tvAccount.text = account
        // The mobile line is filled only for an 11-character value. The format gets the first
        // three characters and, through substring(7), the last four; other lengths leave the view
        // untouched.
        if (mobile.length == 11) {
            tvMobile.text = String.format(
                resources.getString(R.string.zhuoyue_bind_mobile),
                mobile.substring(0, 3), mobile.substring(7)
            )
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_bindverify_btn_verify -> {
                val code = etCode.text.toString()
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    // The presenter replies through onBindVerifyResponse, which dismisses this
                    // dialog.
                    ZySDK.zyPresenter?.changeMobileStep2(mobile, code, this)
                    progressDialog.show()
                }
            }
            R.id.zhuoyue_bindverify_btn_code_send -> {
                if (isMobile(mobile)) {
                    ZySDK.zyPresenter?.changeMobileStep1(mobile, this)
                    progressDialog.show()
                } else {
                    Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Kept so onDestroy can cancel a running countdown and no tick touches btnSend after the
     * activity is gone.
     */
    private var codeTimer: CountDownTimer? = null
    override fun onDestroy() {
        super.onDestroy()
        codeTimer?.cancel()
    }

    /**
     * 验证码发送成功开始倒计时
     */
    private fun startCountDown() {
        // Runs 60 s with 1 s ticks, and the button shows whole seconds left. For example, 59 400
        // ms left gives 59400 / 1000 = "59". The button stays disabled until onFinish re-enables
        // it.
        val timer = object : CountDownTimer(60000L, 1000L) {

            override fun onTick(millisUntilFinished: Long) {
                btnSend.text = (millisUntilFinished / 1000).toString()
                btnSend.isEnabled = false
            }

            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }
        }
        codeTimer = timer
        timer.start()
    }

    override fun onBindVerifyResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // Only code "1" counts as verified. Any other code shows the server message and keeps this
        // screen open.
        if (response.code == "1") {
            val intent = Intent(this, RebindMobileActivity::class.java)
            intent.putExtra("title", "重新绑定")
            // The account goes forward to the rebind screen, and this activity is not finished.
            intent.putExtra("account", account)
            startActivity(intent)
        } else {
            Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // The countdown starts only on success, but the toast with the server message appears on
        // every response.
        if (response.code == "1") startCountDown()
        Toast.makeText(this, "发送验证码:${response.message}", Toast.LENGTH_SHORT).show()
    }
}
