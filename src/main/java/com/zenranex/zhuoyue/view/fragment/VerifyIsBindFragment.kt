/*
 * Asks for a mobile number and has the presenter check whether it is bound to an account, opening
 * the reset-password screen when it is. A second link opens the service-phone screen with the
 * title "其他方式". onClick starts the check and shows the progress dialog, and onVerifyResponse
 * closes it and chooses the next step.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.VerifyIsBindRps
import com.zenranex.zhuoyue.model.utils.startFragment
import com.zenranex.zhuoyue.view.VerifyIsBindView

class VerifyIsBindFragment : BaseFragment(), View.OnClickListener, VerifyIsBindView {
    private lateinit var etMobile: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_verify_isbind, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etMobile = view.findViewById(R.id.zhuoyue_verify_isbind_et_mobile)
        val btnVerify: Button = view.findViewById(R.id.zhuoyue_verify_isbind_btn_verify)
        val tvOther: TextView = view.findViewById(R.id.zhuoyue_verify_isbind_tv_find_other)
        btnVerify.setOnClickListener(ClickProxy(this))
        tvOther.setOnClickListener(ClickProxy(this))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_verify_isbind_btn_verify -> {
                val mobile = etMobile.text.toString()
                // Only an empty field is rejected here; otherwise the number is sent exactly as
                // typed.
                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                // The result comes back through onVerifyResponse, which dismisses the dialog shown
                // next.
                ZySDK.getZyPresenter()?.verifyIsBind(mobile, this)
                progressDialog.show()
            }

            R.id.zhuoyue_verify_isbind_tv_find_other -> {
                val bundle = Bundle()
                bundle.putString("title", "其他方式")
                startFragment(this, bundle, ServicePhoneFragment())
            }
        }
    }

    override fun onVerifyResponse(response: VerifyIsBindRps) {
        progressDialog.dismiss()
        // When the code is "1" and isbind is 1, the reset-password screen opens. A code of "1"
        // with any other isbind value does nothing more, and any other code shows the server's
        // message.
        if (response.code == "1") {
            if (response.isbind == 1) {
                val bundle = Bundle()
                bundle.putString("title", "重置密码")
                // The field is read again when the response arrives, so any edits made during the
                // request are what gets passed on.
                bundle.putString("mobile", etMobile.text.toString())
                startFragment(this, bundle, ResetPwdFragment())
            }
        } else {
            Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
        }
    }
}
