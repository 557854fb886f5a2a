/*
 * Drives a password-reset screen for the phone number passed in the fragment arguments. A
 * verification code is requested as soon as the view exists and again on demand, and the new
 * password is then submitted together with that code. Results come back through the
 * VerifyCodeView, ModifyPwdView and LoginView callbacks, and whichever callback ends a request
 * chain closes the shared progress dialog. A successful reset chains straight into a mobile login
 * with the password field's text, so the dialog stays up across both calls. A successful code send
 * starts a 60-second countdown that locks the send button, and that timer is cancelled in
 * onDestroy.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.text.Selection
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.BaseResponse
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.presenter.ZyPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.ModifyPwdView
import com.zenranex.zhuoyue.view.VerifyCodeView
import com.zenranex.zhuoyue.view.helper.LoginHelper

/**
 * 功能：重置密码
 */

class ResetPwdFragment : BaseFragment(), View.OnClickListener, VerifyCodeView, ModifyPwdView, LoginView {
    private lateinit var btnSend: Button
    private lateinit var ivShowPassword: ImageView
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText
    /**
     * Null until the first successful code send; each later startCountDown call replaces it.
     */
    private var codeTimer: CountDownTimer? = null
    /**
     * Starts false, so the first tap on the eye icon reveals the password.
     */
    private var showPassword = false
    /**
     * Empty when the arguments hold no "mobile" entry; the same value is passed as both of the
     * first two presenter arguments.
     */
    private var mobile = ""
    /**
     * Built on first use, which is the first login response.
     */
    private val loginHelper by lazy { LoginHelper(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.zhuoyue_fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnSend = view.findViewById(R.id.zhuoyue_resetpass_btn_code_send)
        ivShowPassword = view.findViewById(R.id.zhuoyue_resetpass_iv_show_password)
        etCode = view.findViewById(R.id.zhuoyue_resetpass_et_code)
        etPassword = view.findViewById(R.id.zhuoyue_resetpass_et_new_password)
        val btnReset = view.findViewById<Button>(R.id.zhuoyue_resetpass_btn_reset)
        btnSend.setOnClickListener(ClickProxy(this))
        btnReset.setOnClickListener(ClickProxy(this))
        ivShowPassword.setOnClickListener(ClickProxy(this))
        mobile = arguments?.getString("mobile") ?: ""
        // The code is requested at once, without a tap; the dialog opened here is closed in
        // onVerifyCodeResponse.
        ZySDK.zyPresenter?.sendResetVerifyCode(mobile, mobile, this)
        progressDialog.show()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_resetpass_iv_show_password -> {
                if (showPassword) {
                    ivShowPassword.setImageResource(R.mipmap.zhuoyue_hide_pwd)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // Setting inputType can move the caret, so it is put back at the end of the
                    // text and typing continues after what is already there.
                    Selection.setSelection(etPassword.text, etPassword.text.length)
                } else {
                    ivShowPassword.setImageResource(R.mipmap.zhuoyue_show_pwd)
                    etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    Selection.setSelection(etPassword.text, etPassword.text.length)
                }
                showPassword = !showPassword
            }
            R.id.zhuoyue_resetpass_btn_code_send -> {
                ZySDK.zyPresenter?.sendResetVerifyCode(mobile, mobile, this)
                progressDialog.show()
            }
            R.id.zhuoyue_resetpass_btn_reset -> {
                val code = etCode.text.toString()
                val password = etPassword.text.toString()
                // Either field being empty stops here with a toast, so no request is sent and no
                // dialog is shown.
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(activity, "密码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                ZySDK.zyPresenter?.resetPassword(mobile, mobile, password, code, this)
                progressDialog.show()
            }
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // Only code "1" starts the countdown; the toast below is shown for success and failure
        // alike, carrying the server message.
        if ("1" == response.code) {
            startCountDown()
        }
        Toast.makeText(activity, "验证码发送:${response.message}", Toast.LENGTH_SHORT).show()
    }

    override fun onModifyPwdResponse(response: BaseResponse) {
        // On success the dialog is left open, because the login call follows and onLoginResponse
        // dismisses it.
        if ("1" == response.code) {
            //密码修改成功，自动登录
            // Logs in automatically with the new password just set, taken again from the password
            // field.
            ZySDK.zyPresenter?.login(ZyPresenter.MOBILE_LOGIN, mobile, etPassword.text.toString(), this)
        } else {
            progressDialog.dismiss()
            Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        // The reset account is stored with its new password once its login succeeds.
        if (response.code == "1") {
            response.password = etPassword.text.toString()
            ZySDK.storePresenter?.saveLoginUser(response)
        }
        // Handed to the helper whatever the code, so failed logins are processed there too.
        loginHelper.loginResponse(response)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks from writing to the send button after the fragment is gone.
        codeTimer?.cancel()
    }

    /**
     * 开始倒数计时
     */
    private fun startCountDown() {
        // Counts down 60 seconds in 1-second ticks.
        codeTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds left, truncated: 59400 ms shows "59".
                btnSend.text = (millisUntilFinished / 1000).toString()
                btnSend.isEnabled = false
            }

            // Re-enables the button so a new code can be requested.
            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }

        }.also { it.start() }
    }
}
