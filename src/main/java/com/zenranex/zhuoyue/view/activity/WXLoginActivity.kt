/*
 * Receives WeChat login callbacks. onCreate registers the app id read with getMetaData under
 * WX_APP_ID and hands the launching intent to the WeChat API, which then calls onReq or onResp.
 * onResp turns the response into JSON, reads the code on success and starts CheckLoginActivity, or
 * MyHomeActivity when the state equals ZyPresenter.ACTION_BIND, passing the code as an extra.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.google.gson.Gson
import com.zenranex.zhuoyue.model.utils.getMetaData
import com.zenranex.zhuoyue.model.utils.zyLog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import com.zenranex.zhuoyue.presenter.ZyPresenter
import org.json.JSONObject

open class WXLoginActivity : Activity(), IWXAPIEventHandler {

    private val gson by lazy { Gson() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wxAppId = getMetaData(this, "WX_APP_ID")
        val api = WXAPIFactory.createWXAPI(this, wxAppId)
        api.registerApp(wxAppId)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        zyLog("WXLoginActivity-onReq")
    }

    override fun onResp(resp: BaseResp) {
        // Stays empty on failure or a parse error, and the target activity is started with it
        // anyway.
        var code = ""
        var intent = Intent(this, CheckLoginActivity::class.java)
        try {
            // Gson turns the runtime response object into JSON so its code and state fields can be
            // read by name; a missing field makes getString throw, and the catch below logs it.
            val rps = gson.toJson(resp)
            zyLog("WXLoginActivity-onResp $rps")
            // ERR_OK is the WeChat SDK success code. Only then are "code" and "state" read from the
            // response.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                val json = JSONObject(rps)
                code = json.getString("code")
                if (json.getString("state") == ZyPresenter.ACTION_BIND) {
                    // The bind state sends the code to MyHomeActivity instead of CheckLoginActivity.
                    intent = Intent(this, MyHomeActivity::class.java)
                }
            } else {
                Toast.makeText(this, resp.errStr, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        intent.putExtra("code", code)
        startActivity(intent)
    }
}
