/*
 * Shows the account centre: the signed-in account name, its coin balance and a settings list built
 * from the account's bind info, with entries for password, feedback and binding a phone, QQ,
 * WeChat or Weibo. Coin rate and bind info are read from `ZySDK` caches when present; otherwise
 * they are requested through `ZySDK.zyPresenter`, which answers through the view callbacks
 * implemented here. Binding flows leave the page and come back through `onActivityResult` (Weibo
 * web page, phone page), `onNewIntent` (WeChat) or the QQ `IUiListener` callbacks. A successful
 * bind reaches `onLoginResponse`, which reloads bind info so the list redraws.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.MySettingData
import com.zenranex.zhuoyue.model.data.response.BindInfoRps
import com.zenranex.zhuoyue.model.data.response.CoinRateRps
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.data.response.ThirdUrlRps
import com.zenranex.zhuoyue.model.utils.getMetaData
import com.zenranex.zhuoyue.model.utils.toMySettingList
import com.zenranex.zhuoyue.model.utils.zyLog
import com.zenranex.zhuoyue.presenter.ZyPresenter
import com.zenranex.zhuoyue.view.BindInfoView
import com.zenranex.zhuoyue.view.CoinRateView
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.ThirdUrlView
import com.zenranex.zhuoyue.view.adapter.MySettingAdapter
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

/*
 *
 * 账号中心
 *
 * */

class MyHomeActivity : BaseActivity(), BindInfoView, LoginView, CoinRateView, IUiListener,
        ThirdUrlView, OnConfirmListener {

    /**
     * Request codes let `onActivityResult` tell the Weibo web bind apart from the phone bind.
     */
    companion object {
        const val REQUEST_CODE_FOR_WEB_BIND = 2
        const val REQUEST_CODE_FOR_BIND_MOBILE = 3
    }

    /**
     * Set in `onCreate`; `onCoinRateResponse` also writes it when the rate arrives later.
     */
    private lateinit var tvMyCoin: TextView

    private lateinit var settingAdapter: MySettingAdapter

    /**
     * Built on the first tap of the switch-account button; this activity is passed as its
     * `OnConfirmListener`.
     */
    private val logoutDialog by lazy {
        createConfirmDialog(true, "是否确定切换账户?", true, this)
    }

    /**
     * Kept from the WeChat click so `onNewIntent` can send the same app id with the returned code;
     * it stays empty if no WeChat bind started in this instance.
     */
    private var wxAppId = ""

    /**
     * Copied once from the logged-in user, or empty if none, and passed on to the password and
     * phone-binding pages.
     */
    private var account = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_my_home)
        super.onCreate(savedInstanceState)
        val tvSwitchAccount = findViewById<TextView>(R.id.zhuoyue_tv_right)
        val tvMyAccount = findViewById<TextView>(R.id.zhuoyue_my_tv_account)
        tvMyCoin = findViewById(R.id.zhuoyue_my_tv_coin)
        val rvSetting = findViewById<RecyclerView>(R.id.zhuoyue_my_rv)
        tvSwitchAccount.setOnClickListener(ClickProxy { logoutDialog.show() })
        account = ZySDK.loginUser?.realaccountname ?: ""
        tvMyAccount.text = account
        rvSetting.layoutManager = LinearLayoutManager(this)
        settingAdapter = MySettingAdapter(this, MySettingData.defaultList())
        rvSetting.adapter = settingAdapter

        // With no cached rate, the balance text stays unset until `onCoinRateResponse` fills it.
        if (ZySDK.coinRate == null) {
            ZySDK.zyPresenter?.getCoinRate(this)
        } else {
            tvMyCoin.text = String.format(
                    resources.getString(R.string.zhuoyue_pay_detail_coin1), ZySDK.coinRate?.coin)
        }

        // The progress dialog opened here is closed in `onBindInfoResponse`, whether the result
        // succeeds or fails.
        if (ZySDK.bindInfo == null) {
            ZySDK.zyPresenter?.getBindInfo(this)
            progressDialog.show()
        } else {
            // `disableLogin` from the init settings is passed through, so the list may depend on
            // it.
            val settingList = ZySDK.bindInfo?.let {
                toMySettingList(it, ZySDK.initData?.settings?.disableLogin)
            }
            settingAdapter.updateData(settingList)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the QQ SDK before the request-code switch.
        Tencent.onActivityResultData(requestCode, resultCode, data, null)
        when(requestCode) {
            REQUEST_CODE_FOR_WEB_BIND -> {
                // Only RESULT_CANCELED starts the bind; any other code drops the returned data.
                if (resultCode == Activity.RESULT_CANCELED) {
                    val code = data?.getStringExtra("code") ?: ""
                    ZySDK.zyPresenter?.thirdLoginOrBind(ZyPresenter.WEIBO_LOGIN_OR_BIND, code, "",ZyPresenter.ACTION_BIND, this)
                }
            }
            REQUEST_CODE_FOR_BIND_MOBILE -> {
                // The phone-binding page is treated as done on RESULT_CANCELED, and bind info is
                // reloaded to show the new phone.
                if (resultCode == Activity.RESULT_CANCELED) {
                    ZySDK.zyPresenter?.getBindInfo(this)
                    progressDialog.show()
                }
            }
        }
    }

    /**
     * WeChat auth results come back here as a new intent. A "type" of "finish" closes the page,
     * an intent with a "code" is handled as an auth code, and any other refreshes the bind info.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later `getIntent()` calls see this one.
        setIntent(intent)
        "MyHomeActivity onNewIntent".zyLog()
        intent?.let {
            when(it.getStringExtra("type") ?: "") {
                "finish" -> finish()
                else -> if (!it.hasExtra("code")) {
                    ZySDK.zyPresenter?.getBindInfo(this)
                    progressDialog.show()
                } else {
                    val code = it.getStringExtra("code") ?: ""
                    ZySDK.zyPresenter?.thirdLoginOrBind(ZyPresenter.WX_LOGIN_OR_BIND, code, wxAppId, ZyPresenter.ACTION_BIND, this)
                }
            }
        }
    }

    /**
     * Routes a tap on a settings row by its type. For the bind rows, a non-empty `value` means
     * that account is already bound, so the tap does nothing.
     */
    fun onSettingClick(mySettingData: MySettingData) {
        when (mySettingData.type) {
            MySettingData.SETTING_TYPE_RESET_PASS -> {
                val mobile = ZySDK.bindInfo?.mobile ?: ""
                // Resetting needs a bound phone; without one the user only sees a toast.
                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(this, "请先绑定手机", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(this, ResetPwdActivity::class.java)
                intent.putExtra("title", "重置密码")
                intent.putExtra("mobile", mobile)
                intent.putExtra("account", account)
                startActivity(intent)
            }

            MySettingData.SETTING_TYPE_MODIFY_PASS -> {
                val intent = Intent(this, ModifyPwdActivity::class.java)
                intent.putExtra("title", "修改密码")
                intent.putExtra("account", account)
                startActivity(intent)
            }

            MySettingData.SETTING_TYPE_USER_FEEDBACK -> {
                val intent = Intent(this, FeedbackActivity::class.java)
                intent.putExtra("title", "用户反馈")
                startActivity(intent)
            }

            MySettingData.SETTING_TYPE_BIND_MOBILE -> {
                if (mySettingData.value != "") return
                val intent = Intent(this, BindMobileActivity::class.java)
                intent.putExtra("title", "绑定手机")
                intent.putExtra("account", account)
                startActivityForResult(intent, REQUEST_CODE_FOR_BIND_MOBILE)
            }

            MySettingData.SETTING_TYPE_BIND_QQ -> {
                if (mySettingData.value != "") return
                // Without a `QQ_APP_ID` meta-data entry the tap is only logged.
                val qqAppId = getMetaData(this, "QQ_APP_ID")
                if (TextUtils.isEmpty(qqAppId)) {
                    "qqAppId 没有在manifest中配置".zyLog()
                    return
                }
                val tencent = Tencent.createInstance(qqAppId, this)
                // Passing this activity as the listener sends the QQ result to `onComplete`,
                // `onError` or `onCancel`.
                tencent.login(this, "all", this)
            }

            MySettingData.SETTING_TYPE_BIND_WEIBO -> {
                if (mySettingData.value != "") return
                // The Weibo bind first fetches a login URL; `onThirdUrlResponse` then opens it.
                ZySDK.zyPresenter?.getThirdLoginUrl(ZyPresenter.WEIBO_LOGIN_OR_BIND, this)
                progressDialog.show()
            }

            MySettingData.SETTING_TYPE_BIND_WEIXIN -> {
                if (mySettingData.value != "") return
                wxAppId = getMetaData(this, "WX_APP_ID")
                if (TextUtils.isEmpty(wxAppId)) {
                    "wxAppId 没有在manifest中配置".zyLog()
                    return
                }
                val wxApi = WXAPIFactory.createWXAPI(this, wxAppId)
                wxApi.registerApp(wxAppId)

                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                // The state carries `ACTION_BIND`, and the auth code comes back through
                // `onNewIntent`.
                req.state = ZyPresenter.ACTION_BIND

                wxApi.sendReq(req)
            }
        }
    }

    /**
     * Only code "1" updates the list; on failure the list stays as it was.
     */
    override fun onBindInfoResponse(response: BindInfoRps) {
        progressDialog.dismiss()
        if (response.code == "1") {
            settingAdapter.updateData(
                    toMySettingList(response, ZySDK.initData?.settings?.disableLogin)
            )
        }
    }

    /**
     * Called when a third-party bind finishes. On success bind info is reloaded so the newly bound
     * row shows its value. The server message is shown in every case.
     */
    override fun onLoginResponse(response: LoginResponse) {
        if (response.code == "1") {
            ZySDK.zyPresenter?.getBindInfo(this)
            progressDialog.show()
        }
        Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
    }

    override fun onCoinRateResponse(coinRateRps: CoinRateRps) {
        if (coinRateRps.code == "1") {
            tvMyCoin.text = String.format(
                    resources.getString(R.string.zhuoyue_pay_detail_coin1), coinRateRps.coin)
        } else {
            Toast.makeText(this, coinRateRps.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onComplete(response: Any?) {
        "QQ绑定 onComplete".zyLog()
        // The QQ access token goes in the third argument with an empty code, whereas WeChat and
        // Weibo send a code.
        val accessToken = (response as JSONObject).getString("access_token")
        ZySDK.zyPresenter?.thirdLoginOrBind(ZyPresenter.QQ_LOGIN_OR_BIND, "", accessToken, ZyPresenter.ACTION_BIND, this)
    }

    override fun onError(error: UiError?) {
        "QQ绑定 onError".zyLog()
    }

    override fun onCancel() {
        "QQ绑定 onError".zyLog()
    }

    override fun onWarning(warning: Int) {
        "QQ绑定 onError".zyLog()
    }

    /**
     * On success `desc` holds the URL for the Weibo bind page. That page's result comes back under
     * `REQUEST_CODE_FOR_WEB_BIND`.
     */
    override fun onThirdUrlResponse(response: ThirdUrlRps) {
        progressDialog.dismiss()

        if (response.code == "1") {
            val intent = Intent(this, ThirdLoginWebActivity::class.java)
            intent.putExtra("title", "微博绑定")
            intent.putExtra("url", response.desc)
            startActivityForResult(intent, REQUEST_CODE_FOR_WEB_BIND)
        } else {
            Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Confirming the switch closes this page and then notifies the SDK listener that the user
     * logged out.
     */
    override fun dialogConfirm() {
        finish()
        ZySDK.zySDKListener?.logoutSuccess()
    }

    override fun dialogCancel() {
        println()
    }
}
