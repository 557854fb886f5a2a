/*
 * Turns a login response into the next step: finish the activity and report loginSuccess, ask the
 * user about identity verification, or open IdCardVerifyFragment. The choice depends on
 * response.code, response.isidverify and the identity setting in ZySDK.initData. The confirm
 * dialog calls back into dialogConfirm or dialogCancel through OnConfirmListener.
 */
package com.zenranex.zhuoyue.view.helper

import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.Toast
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.utils.createZyConfirmDialog
import com.zenranex.zhuoyue.model.utils.startFragment
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.fragment.IdCardVerifyFragment

internal class LoginHelper(
        private val fragment: Fragment
) : OnConfirmListener {

    /**
     * Cleared only on the force branch and never set back, so after a forced verification this
     * helper shows no further toasts.
     */
    private var showToast: Boolean = true
    private val confirmDialog by lazy {
        createZyConfirmDialog(
                fragment.activity, false,
                "是否去实名?",
                true,
                this
        )
    }

    fun loginResponse(response: LoginResponse) {
        val activity = fragment.activity
        if (response.code == "1") {
            val initRps = ZySDK.initData
            val identity = initRps?.settings?.identity
            // Example: code "1", isidverify "0" and identity "force" opens verification without a
            // toast. An identity that is null or any value other than "on" or "force" falls to the
            // last branch.
            if (response.isidverify == "0") { // 未实名
                if (identity == "on") {  // 自选
                    confirmDialog.show()
                } else if (identity == "force") { // 强制
                    showToast = false
                    val bundle = Bundle().apply {
                        putString("title", "实名认证")
                    }
                    startFragment(fragment, bundle, IdCardVerifyFragment())
                } else {  // 开发者不需要实名
                    activity?.finish()
                    ZySDK.zySDKListener?.loginSuccess(response.accountid, response.token)
                }
            } else {  // 已实名
                activity?.finish()
                ZySDK.zySDKListener?.loginSuccess(response.accountid, response.token)
            }
        }
        if (showToast)
            Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
    }

    override fun dialogConfirm() {
        val bundle = Bundle().apply {
            putString("title", "实名认证")
        }
        startFragment(fragment, bundle, IdCardVerifyFragment())
    }

    override fun dialogCancel() {
        val activity = fragment.activity
        activity?.finish()
        // Reports success from ZySDK.loginUser rather than from the response, and reports nothing
        // if that user is null.
        val user = ZySDK.loginUser
        if (user != null) {
            ZySDK.zySDKListener?.loginSuccess(user.accountid, user.token)
        }
    }
}
