/*
 * Collects a name and ID card number, checks the number locally, and sends it for verification
 * through the SDK presenter, which reports back via onVerifyIdCardResponse. Numbers from adults
 * are sent straight away. For minors a confirm dialog is shown first, and its confirm callback
 * sends the same request. A successful response closes the host activity. When the response also
 * carries a login result, the stored login user is reported to the SDK listener.
 */
package com.zenranex.zhuoyue.view.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.VerifyIdCardRps
import com.zenranex.zhuoyue.model.utils.isAdult
import com.zenranex.zhuoyue.model.utils.isIDCardValidate
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.VerifyIdCardView

class IdCardVerifyFragment : BaseFragment(), OnConfirmListener, VerifyIdCardView {

    /**
     * Built lazily on first show with this fragment as its listener, so dialogConfirm runs when
     * the user accepts the under-18 notice.
     */
    private val confirmDialog:AlertDialog by lazy {
        createConfirmDialog(
            false,
            "您未满18周岁，将纳入防沉迷系统",
            true,
            this
        )
    }
    private lateinit var etName:EditText
    private lateinit var etNumber:EditText
    private lateinit var btnVerify:Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_idcard_verify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etNumber = view.findViewById(R.id.zhuoyue_idcard_verify_et_idcard_number)
        etName = view.findViewById(R.id.zhuoyue_idcard_verify_et_idcard_name)
        btnVerify = view.findViewById(R.id.zhuoyue_idcard_verify_btn_verify)
        btnVerify.setOnClickListener(ClickProxy{
            // Uppercased before validation; dialogConfirm uppercases again because it rereads the
            // field rather than reusing this value.
            val idNumber = etNumber.text.toString().uppercase()
            val verifyTip = isIDCardValidate(idNumber)
            // An empty result from isIDCardValidate means the number passed; any other result
            // shows the fixed tip string instead of the returned text.
            if(verifyTip.isEmpty()){
                if(isAdult(idNumber)){
                    ZySDK.zyPresenter?.verifyIDCard(etName.text.toString(),idNumber,this)
                    progressDialog.show()
                }else confirmDialog.show()
            }else{
                Toast.makeText(activity,
                    resources.getString(R.string.zhuoyue_id_card_verify_tip),
                    Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun dialogConfirm() {
        ZySDK.zyPresenter?.verifyIDCard(etName.text.toString(),etNumber.text.toString().uppercase(),this)
        progressDialog.show()
    }

    override fun dialogCancel() {
        println()
    }

    override fun onVerifyIdCardResponse(response: VerifyIdCardRps) {
        progressDialog.dismiss()
        // Only code "1" counts as success; the message toast below is shown for every response,
        // including after finish() has been requested.
        if(response.code=="1") {
            activity?.finish()
            if (response.loginResult == "1") {
                val loginUser = ZySDK.loginUser
                if (loginUser != null)
                    ZySDK.zySDKListener?.loginSuccess(loginUser.accountid,loginUser.token)
            }
        }
        Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
    }
}
