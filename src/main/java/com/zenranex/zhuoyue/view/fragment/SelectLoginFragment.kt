/*
 * Shows the login choice screen. Account login and register open child fragments, while quick
 * login and Weibo go through ZySDK.zyPresenter, and WeChat and QQ go through their own SDKs. Every
 * third-party path ends in thirdLoginOrBind with this fragment as the LoginView, and
 * onLoginResponse passes the result to LoginHelper. The WeChat flow depends on order: the click
 * stores wxAppId, and the later onNewIntent call reuses it. Weibo runs in two steps: it fetches a
 * URL, then opens a web activity for result and sends back the returned code.
 */
package com.zenranex.zhuoyue.view.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.data.response.ThirdUrlRps
import com.zenranex.zhuoyue.model.utils.getMetaData
import com.zenranex.zhuoyue.model.utils.startFragment
import com.zenranex.zhuoyue.model.utils.zyLog
import com.zenranex.zhuoyue.presenter.ZyPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.ThirdUrlView
import com.zenranex.zhuoyue.view.activity.CheckLoginActivity
import com.zenranex.zhuoyue.view.activity.ThirdLoginWebActivity
import com.zenranex.zhuoyue.view.helper.LoginHelper
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import java.lang.ref.SoftReference

import org.json.JSONObject

/**
 * 主要的登录页面
 */
class SelectLoginFragment : BaseFragment(), View.OnClickListener, LoginView, ThirdUrlView, IUiListener {

    /**
     * Stays empty until the WeChat icon is clicked, and is then passed as the third argument of
     * thirdLoginOrBind in onNewIntent.
     */
    private var wxAppId: String = ""

    /**
     * Built lazily, so no LoginHelper exists until the first login response arrives.
     */
    private val loginHelper by lazy { LoginHelper(this) }

    companion object {
        const val REQUEST_CODE_FOR_WEB_LOGIN = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The soft reference lets CheckLoginActivity hold this fragment without keeping it from
        // being collected, so anything that reads it can find it cleared.
        CheckLoginActivity.selectLoginFragmentSoft = SoftReference<SelectLoginFragment>(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_select_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //注册点击事件
        val btnAccountLogin = view.findViewById<Button>(R.id.zhuoyue_notlogin_btn_login)
        val btnRegister = view.findViewById<Button>(R.id.zhuoyue_notlogin_btn_register)
        val btnQuickLogin = view.findViewById<Button>(R.id.zhuoyue_notlogin_btn_quick_login)
        val viewAccountLogin = view.findViewById<View>(R.id.zhuoyue_notlogin_view_login)
        val ivWXLogin = view.findViewById<ImageView>(R.id.zhuoyue_notlogin_iv_wx_login)
        val ivQQLogin = view.findViewById<ImageView>(R.id.zhuoyue_notlogin_iv_qq_login)
        val ivWeiboLogin = view.findViewById<ImageView>(R.id.zhuoyue_notlogin_iv_weibo_login)
        btnAccountLogin.setOnClickListener(ClickProxy(this))
        btnRegister.setOnClickListener(ClickProxy(this))
        btnQuickLogin.setOnClickListener(ClickProxy(this))
        ivWXLogin.setOnClickListener(ClickProxy(this))
        ivQQLogin.setOnClickListener(ClickProxy(this))
        ivWeiboLogin.setOnClickListener(ClickProxy(this))
        // If initData or settings is null, no icon is hidden and quick login keeps its layout
        // visibility.
        val settings = ZySDK.initData?.settings
        // Counts hidden third-party icons; names other than "weixin", "qq" and "weibo" are
        // ignored.
        var disableCount = 0
        settings?.disableLogin?.forEach {
            when (it) {
                "weixin" -> {
                    ivWXLogin.visibility = View.GONE
                    disableCount++
                }
                "qq" -> {
                    ivQQLogin.visibility = View.GONE
                    disableCount++
                }
                "weibo" -> {
                    ivWeiboLogin.visibility = View.GONE
                    disableCount++
                }
            }
        }
        // With disableLogin = ["weixin", "qq", "weibo"], the count reaches 3 and the whole
        // third-party row view is hidden as well.
        if (disableCount == 3) {
            viewAccountLogin.visibility = View.GONE
        }
        // Quick login is shown only when guestMode is exactly "on".
        if (settings?.guestMode == "on") {
            btnQuickLogin.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_notlogin_btn_login -> {
                val bundle = Bundle()
                bundle.putString("title", "账号登录")
                startFragment(this, bundle, AccountLoginFragment())
            }
            R.id.zhuoyue_notlogin_btn_register -> {
                val bundle = Bundle()
                bundle.putString("title", "注册")
                startFragment(this, bundle, RegisterFragment())
            }
            R.id.zhuoyue_notlogin_btn_quick_login -> {
                activity?.let {
                    // The quick login result returns through onLoginResponse, which dismisses this
                    // dialog.
                    ZySDK.zyPresenter?.quickLogin(ZyPresenter.QUICK_LOGIN, it, this)
                }
                progressDialog.show()
            }
            R.id.zhuoyue_notlogin_iv_wx_login -> {
                // A detached fragment or missing meta-data gives an empty id, so the click is only
                // logged.
                wxAppId = activity?.let { getMetaData(it, "WX_APP_ID") } ?: ""
                if (wxAppId.isEmpty()) {
                    zyLog("wxAppId 没有在manifest中配置")
                    return
                }
                val api = WXAPIFactory.createWXAPI(activity, wxAppId)
                // Checks that WeChat is installed before registering the app id or sending a
                // request.
                if (!api.isWXAppInstalled) {
                    Toast.makeText(activity, "没有安装微信", Toast.LENGTH_SHORT).show()
                    return
                }
                api.registerApp(wxAppId)
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                // The state marks this as a login rather than a bind, and the auth code comes back
                // later through onNewIntent.
                req.state = ZyPresenter.ACTION_LOGIN
                api.sendReq(req)
            }
            R.id.zhuoyue_notlogin_iv_qq_login -> {
                // isNullOrEmpty covers both a null activity and a missing meta-data entry.
                val qqAppId = activity?.let { getMetaData(it, "QQ_APP_ID") }
                if (qqAppId.isNullOrEmpty()) {
                    zyLog("qqAppId 没有在manifest中配置")
                    return
                }
                val tencent = Tencent.createInstance(qqAppId, activity)
                // The result arrives in this fragment's IUiListener methods: onComplete, onError,
                // onCancel and onWarning.
                tencent.login(activity, "all", this)
            }
            R.id.zhuoyue_notlogin_iv_weibo_login -> {
                // Only the authorization URL is requested here; onThirdUrlResponse opens the page
                // once it arrives.
                ZySDK.zyPresenter?.getThirdLoginUrl(ZyPresenter.WEIBO_LOGIN_OR_BIND, this)
                progressDialog.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        zyLog("NotLoginFragment onActivityResult")
        // Only the web login request code is handled. In the RESULT_CANCELED branch, the "code"
        // extra becomes an empty string if it is absent and is sent as a Weibo login.
        if (requestCode == REQUEST_CODE_FOR_WEB_LOGIN) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    val code = data?.getStringExtra("code") ?: ""
                    ZySDK.zyPresenter?.thirdLoginOrBind(ZyPresenter.WEIBO_LOGIN_OR_BIND, code, "", ZyPresenter.ACTION_LOGIN, this)
                }
            }
        }

    }

    /**
     * 接收微信回传，然后请求登录
     */
    fun onNewIntent(intent: Intent) {
        // A missing code becomes an empty string, and wxAppId is whatever the last WeChat click
        // stored.
        val code = intent.getStringExtra("code") ?: ""
        ZySDK.zyPresenter?.thirdLoginOrBind(ZyPresenter.WX_LOGIN_OR_BIND, code, this.wxAppId, ZyPresenter.ACTION_LOGIN, this)
        this.progressDialog.show()
    }

    override fun onComplete(result: Any) {
        zyLog("QQ登录 onComplete")
        // The result is cast to JSONObject, and its access_token goes in as the third argument
        // with an empty code.
        val accessToken = (result as JSONObject).getString("access_token")
        ZySDK.zyPresenter?.thirdLoginOrBind(ZyPresenter.QQ_LOGIN_OR_BIND, "", accessToken, ZyPresenter.ACTION_LOGIN, this)
        this.progressDialog.show()
    }

    override fun onError(error: UiError) {
        // onError, onCancel and onWarning only log; no dialog was opened on the QQ path before
        // onComplete, so there is nothing to dismiss.
        zyLog("QQ登录 onError")
    }

    override fun onCancel() {
        zyLog("QQ登录 onCancel")
    }

    override fun onWarning(warningCode: Int) {
        zyLog("QQ登录 onWarning $warningCode")
    }

    override fun onLoginResponse(response: LoginResponse) {
        // The dialog shown by the quick login, WeChat, QQ or Weibo step is dismissed before
        // LoginHelper handles the outcome.
        progressDialog.dismiss()
        loginHelper.loginResponse(response)
    }

    override fun onThirdUrlResponse(response: ThirdUrlRps) {
        progressDialog.dismiss()
        // Code "1" means desc holds the page URL; any other code shows the response message as a
        // toast.
        if (response.code == "1") {
            val intent = Intent(activity, ThirdLoginWebActivity::class.java)
            intent.putExtra("title", "微博登录")
            intent.putExtra("url", response.desc)
            startActivityForResult(intent, REQUEST_CODE_FOR_WEB_LOGIN)
        } else {
            Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
        }
    }
}
