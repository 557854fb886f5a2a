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
import com.zenranex.zhuoyue.view.BindMobileView
import com.zenranex.zhuoyue.view.VerifyCodeView

/**
 * Description : 更换绑定手机号页面
 */
class RebindMobileActivity : BaseActivity(),
        View.OnClickListener,
        VerifyCodeView,
        BindMobileView {

    private lateinit var etCode: EditText
    private lateinit var btnSend: Button
    private lateinit var etMobile: EditText

    /**
     * Stays null until a code request succeeds. It is cancelled in onDestroy so its callbacks stop
     * changing the send button after the screen is gone.
     */
    private var codeTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_rebind_mobile)

        super.onCreate(savedInstanceState)

        etCode = findViewById(R.id.zhuoyue_rebind_et_code)
        btnSend = findViewById(R.id.zhuoyue_rebind_btn_code_send)
        etMobile = findViewById(R.id.zhuoyue_rebind_et_mobile)
        val btnRebind = findViewById<Button>(R.id.zhuoyue_rebind_btn_rebind)
        val tvAccount = findViewById<TextView>(R.id.zhuoyue_rebind_tv_account)

        btnSend.setOnClickListener(ClickProxy(this))
        btnRebind.setOnClickListener(ClickProxy(this))

        // 当前用户
        val account = intent.getStringExtra("account") ?: ""
        tvAccount.text = account
    }

    override fun onClick(v: View) {
        when (v.id) {
        // 重新绑定
            R.id.zhuoyue_rebind_btn_rebind -> {
                // The fields are checked in order, mobile first and then code, so one tap shows at
                // most one toast. The mobile format is not checked on this path.
                val code = etCode.text.toString()
                val mobile = etMobile.text.toString()
                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                // 向服务端提交
                ZySDK.zyPresenter?.changeMobileStep4(mobile, code, this)
                progressDialog.show()
            }
        // 获取验证码
            R.id.zhuoyue_rebind_btn_code_send -> {
                val mobile = etMobile.text.toString()
                // A code is requested only for a number that passes isMobile. The answer arrives
                // in onVerifyCodeResponse.
                if (mobile.isMobile()) {
                    // 获取验证码
                    ZySDK.zyPresenter?.changeMobileStep3(mobile, this)
                    progressDialog.show()
                } else
                    Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        codeTimer?.cancel()
    }

    // 验证码倒计时
    private fun startCountDown() {
        // A 60-second countdown ticks once per second. The button shows the whole seconds left, so
        // 42500 ms left shows "42", and it stays disabled until onFinish enables it again with a
        // retry label.
        codeTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                btnSend.text = "${millisUntilFinished / 1000}"
                btnSend.isEnabled = false
            }
            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }
        }
        codeTimer?.start()
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // A code of "1" means success, and only then does the countdown start. The server message
        // is shown whether or not it succeeded.
        if (response.code == "1")
            startCountDown()

        // 提示结果
        Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
    }

    override fun onBindMobileResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // 成功更新本地用户资料，跳转到个人中心页面
        if (response.code == "1") {
            // 更新用户资料
            val mobile = etMobile.text.toString()
            // This step is skipped when no user is logged in. Otherwise the cached user object is
            // changed in place and then saved through storePresenter.
            ZySDK.loginUser?.let {
                it.mobile = mobile
                ZySDK.storePresenter?.saveLoginUser(it)
            }

            // 绑定信息已变，账号中心重新获取
            ZySDK.bindInfo = null
            // 跳转个人中心
            val intent = Intent(this, MyHomeActivity::class.java)
            // The personal center opens with the title "我".
            intent.putExtra("title", "我")
            startActivity(intent)
        }

        // The server message is shown whether or not the change succeeded.
        Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
    }
}
