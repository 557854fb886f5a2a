/*
 * Runs phone-number registration: the user requests a verification code, then submits mobile, code
 * and password. Both buttons route through ClickProxy to onClick, which validates input before
 * calling ZySDK.zyPresenter. The presenter answers through onVerifyCodeResponse or
 * onLoginResponse. The progressDialog from BaseFragment is shown after each request and dismissed
 * in the matching callback. A successful code send starts a 60-second countdown that holds the
 * send button disabled.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.BaseResponse
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.utils.isMobile
import com.zenranex.zhuoyue.presenter.ZyPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.VerifyCodeView
import com.zenranex.zhuoyue.view.helper.LoginHelper

class RegisterFragment : BaseFragment(), View.OnClickListener, VerifyCodeView, LoginView {
    private lateinit var etMobile: EditText
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSend: Button
    /**
     * Set only when a code send succeeds; it is kept so onDestroy can cancel it and stop later
     * ticks from touching btnSend.
     */
    private var codeTimer : CountDownTimer? = null
    /**
     * Created on first use, which is the first login response.
     */
    private val loginHelper by lazy {
        LoginHelper(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etMobile = view.findViewById(R.id.zhuoyue_register_et_mobile)
        etCode = view.findViewById(R.id.zhuoyue_register_et_code)
        etPassword = view.findViewById(R.id.zhuoyue_register_et_password)
        btnSend = view.findViewById(R.id.zhuoyue_register_btn_code_send)
        val btnRegister = view.findViewById<Button>(R.id.zhuoyue_register_btn_register)
        btnSend.setOnClickListener(ClickProxy(this))
        btnRegister.setOnClickListener(ClickProxy(this))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_register_btn_code_send -> {
                val phone = etMobile.text.toString()
                // A number that fails the check only shows a toast and sends no request.
                if (!phone.isMobile) {
                    Toast.makeText(activity, "请输入正确手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                ZySDK.zyPresenter?.sendRegisterVerifyCode(phone, this)
                // The request is sent before the dialog shows; the dialog is dismissed only in
                // onVerifyCodeResponse.
                progressDialog.show()
            }
            R.id.zhuoyue_register_btn_register -> {
                val mobile = etMobile.text.toString()
                val code = etCode.text.toString()
                val password = etPassword.text.toString()
                // The checks run in order and the first failure stops the submit. Example: a
                // filled mobile and code with the five-character password "abc12" fails only the
                // length check. Mobile is checked here only for emptiness, not with isMobile.
                when {
                    mobile.isEmpty() -> {
                        Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show()
                        return
                    }
                    code.isEmpty() -> {
                        Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The allowed length is 6 to 16 characters inclusive.
                    password.length < 6 || password.length > 16 -> {
                        Toast.makeText(activity, "有效密码长度在6-16个字符", Toast.LENGTH_SHORT).show()
                        return
                    }
                    else -> {
                        // The result arrives in onLoginResponse, which passes it to LoginHelper.
                        ZySDK.zyPresenter?.register(ZyPresenter.MOBILE_LOGIN, mobile, password, code, this)
                        progressDialog.show()
                    }
                }
            }
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // The server message is shown either way, but only code "1" starts the countdown.
        if (response.code == "1") {
            startCountDown()
        }
        Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        loginHelper.loginResponse(response)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops a running countdown from updating the button after the fragment is
        // destroyed.
        codeTimer?.cancel()
    }

    private fun startCountDown() {
        // Counts 60 seconds in one-second ticks. Example: 59,400 ms left shows "59". onFinish
        // re-enables the button with retry text.
        codeTimer = object : CountDownTimer(60 * 1000L, 1000) {
            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                btnSend.text = (millisUntilFinished / 1000).toString()
                btnSend.isEnabled = false
            }
        }.start()
    }
}
