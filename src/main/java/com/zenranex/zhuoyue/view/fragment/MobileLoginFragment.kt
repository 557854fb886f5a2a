/*
 * Handles phone-number login with an SMS code: the user requests a code, agrees to the terms, then
 * submits the number and code through the SDK presenter. Clicks from every interactive view are
 * wrapped in ClickProxy and routed to onClick, which switches on view id. The presenter answers
 * through onVerifyCodeResponse, which starts a 60-second resend countdown on success, and through
 * onLoginResponse, which hands the result to LoginHelper. The agreement checkbox is a local flag
 * mirrored by an icon's visibility, and the countdown timer is cancelled when the fragment is
 * destroyed.
 */
package com.zenranex.zhuoyue.view.fragment

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.BaseResponse
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.utils.isMobile
import com.zenranex.zhuoyue.model.utils.startFragment
import com.zenranex.zhuoyue.presenter.ZyPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.VerifyCodeView
import com.zenranex.zhuoyue.view.activity.AgreementWebActivity
import com.zenranex.zhuoyue.view.helper.LoginHelper

class MobileLoginFragment : BaseFragment(), View.OnClickListener, VerifyCodeView, LoginView {

    private lateinit var etMobile:EditText
    private lateinit var etCode:EditText
    private lateinit var ivCheck:ImageView
    private lateinit var btnSend:Button

    /**
     * Whether the user has agreed to the terms; login is refused while this is false. Toggled by
     * taps on the cube icon.
     */
    private var check:Boolean =false
    /**
     * Held so onDestroy can cancel a running countdown; null until the first successful code
     * request.
     */
    private var codeTimer: CountDownTimer?=null
    private val loginHelper: LoginHelper by lazy { LoginHelper(this) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =inflater.inflate(R.layout.zhuoyue_fragment_mobile_login,container,false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etMobile = view.findViewById(R.id.zhuoyue_mobile_et_mobile)
        etCode = view.findViewById(R.id.zhuoyue_mobile_et_code)
        btnSend = view.findViewById(R.id.zhuoyue_mobile_btn_code_send)
        val ivCube = view.findViewById<ImageView>(R.id.zhuoyue_mobile_iv_cube)
        ivCheck = view.findViewById(R.id.zhuoyue_mobile_iv_check)
        val tvCommunity = view.findViewById<TextView>(R.id.zhuoyue_mobile_tv_community)
        val tvPrivacy = view.findViewById<TextView>(R.id.zhuoyue_mobile_tv_privacy)
        val btnLogin = view.findViewById<Button>(R.id.zhuoyue_mobile_btn_login)
        val btnRegister = view.findViewById<TextView>(R.id.zhuoyue_mobile_tv_go_register)
        btnSend.setOnClickListener(ClickProxy(this))
        ivCube.setOnClickListener(ClickProxy(this))
        tvCommunity.setOnClickListener(ClickProxy(this))
        tvPrivacy.setOnClickListener(ClickProxy(this))
        btnLogin.setOnClickListener(ClickProxy(this))
        btnRegister.setOnClickListener(ClickProxy(this))
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.zhuoyue_mobile_btn_code_send->{
                val mobile = etMobile.text.toString()
                // Sending a code requires the number to pass isMobile, whereas login below only
                // checks that the number is non-empty.
                if(isMobile(mobile)){
                    ZySDK.zyPresenter?.sendLoginVerifyCode(mobile,this)
                    progressDialog.show()
                }else Toast.makeText(activity,"请输入正确手机号",Toast.LENGTH_SHORT).show()
            }
            R.id.zhuoyue_mobile_tv_go_register->{
                val bundle = Bundle().apply {
                    putString("title","注册")
                }
                startFragment(this, bundle, RegisterFragment())
            }
            R.id.zhuoyue_mobile_iv_cube->{
                // Visibility is set from the old value before the flag flips, so after the first
                // tap check is true and the icon is visible.
                ivCheck.visibility =
                    if (check) View.GONE else View.VISIBLE
                check =! check
            }
            R.id.zhuoyue_mobile_tv_community->{
                val intent = Intent(activity, AgreementWebActivity::class.java).apply {
                    // Both agreement links open the same activity and differ only in the title
                    // extra they pass.
                    putExtra("title","用户协议")
                }
                startActivity(intent)
            }
            R.id.zhuoyue_mobile_tv_privacy->{
                val intent = Intent(activity, AgreementWebActivity::class.java).apply {
                    putExtra("title","隐私政策")
                }
                startActivity(intent)
            }
            R.id.zhuoyue_mobile_btn_login->{
                val mobile = etMobile.text.toString()
                val code = etCode.text.toString()
                // Checks run in order and stop at the first failure: empty number, then empty
                // code, then unchecked agreement. Only when all pass is the request sent and the
                // progress dialog shown.
                when{
                    mobile.isEmpty()->
                        Toast.makeText(activity,"手机号不能为空",Toast.LENGTH_SHORT).show()
                    code.isEmpty()->
                        Toast.makeText(activity,"验证码不能为空",Toast.LENGTH_SHORT).show()
                    !check-> Toast.makeText(activity,"请同意用户协议和隐私政策",
                        Toast.LENGTH_SHORT).show()
                    else->{
                        ZySDK.zyPresenter?.mobileLogin(ZyPresenter.MOBILE_LOGIN,mobile,code,this)
                        progressDialog.show()
                    }
                }
            }
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // Only code "1" starts the resend countdown; the toast reports the message either way, so
        // a failed send leaves the button enabled for another try.
        if(response.code=="1"){
            startCountDown()
        }
        Toast.makeText(activity,"验证码发送:${response.message}",Toast.LENGTH_SHORT).show()
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        loginHelper.loginResponse(response)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from writing to btnSend after the fragment is gone.
        codeTimer?.cancel()
    }

    private fun startCountDown() {
        // Counts down 60000 ms in 1000 ms steps. Each tick shows the whole seconds left, e.g.
        // 42500 ms left gives 42500 / 1000 = 42, and keeps the button disabled until onFinish
        // restores the retry label and enables it.
        codeTimer = object : CountDownTimer(60000, 1000) {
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
}
