/*
 * Receives WeChat payment callbacks: the API built from the WX_APP_ID value processes the
 * launching intent and calls onResp with the result. onResp starts RechargeActivity in every case
 * with a boolean wxPaySuccess extra, and on failure it also shows the SDK error text.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.zenranex.zhuoyue.model.utils.getMetaData
import com.zenranex.zhuoyue.model.utils.zyLog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

open class WXPayActivity : Activity(), IWXAPIEventHandler {
    /**
     * Nullable because it is only created in onCreate.
     */
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val wxAppId = getMetaData(this, "WX_APP_ID")
        api = WXAPIFactory.createWXAPI(this, wxAppId)
        api?.registerApp(wxAppId)

        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        zyLog("WXPayActivity onReq")
    }

    override fun onResp(baseResp: BaseResp) {
        zyLog("WXPayActivity onResp ${baseResp.errCode}")
        // Started whatever the outcome; only the wxPaySuccess flag tells success from failure.
        val data = Intent(this, RechargeActivity::class.java)
        // ERR_OK is the WeChat SDK success code. Anything else is a failure, reported with
        // errStr.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            data.putExtra("wxPaySuccess", true)
        } else {
            data.putExtra("wxPaySuccess", false)
            Toast.makeText(this, baseResp.errStr, Toast.LENGTH_SHORT).show()
        }
        startActivity(data)
    }
}
