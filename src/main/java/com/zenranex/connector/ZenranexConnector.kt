package com.zenranex.connector

import android.app.Activity
import com.zenranex.connector.base.BaseConnector
import com.zenranex.connector.base.ConnectorListener
import com.zenranex.connector.base.model.getMetaData
import com.zenranex.connector.base.model.ldLog
import com.zenranex.connector.base.model.data.response.LoginResponse
import com.zenranex.connector.base.model.data.response.OrderResponse
import com.zenranex.connector.base.view.AgreeListener
import com.zenranex.map.GameMap
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.ZySDKListener
import com.zenranex.zhuoyue.model.data.AppInfo
import kotlin.system.exitProcess

/*
 *  卓越流量sdk对接
 * */
class ZenranexConnector(
    private val activity: Activity,
    private val ldListener: ConnectorListener
) : BaseConnector(activity, "zenranex") {
    private var appId = ""
    private var payParams: Map<String, String>? = null
    private var loginResponse: LoginResponse? = null

    override fun init() {
        super.init()
        appId = getMetaData(activity, "app_id")
        val appKey = getMetaData(activity, "app_key")
        val ldGameId = getMetaData(activity, "ld_game_id")
        val mockRecharge = getMetaData(activity, "mock_recharge")
        val appInfo = AppInfo(
            appId,
            appKey,
            ldGameId,
            channelId
        )
        ZySDK.init(
            debug,
            mockRecharge == "true",
            appInfo,
            activity,
            ZyCallback(this)
        )

        //游戏67在网页加载完成后再展示协议弹窗
        if (ldGameId != "67") {
            showAgreementPermission()
        }
    }

    /**
     * Also the only trigger of the agreement flow for game 67, which init skips.
     */
    override fun mt2webViewLoaded() {
        super.mt2webViewLoaded()
        showAgreementPermission()
    }

    /*
    * 展示用户协议与隐私协议权限
    * */
    private fun showAgreementPermission() {
        // When readAgreement() is true the agreement step is skipped and only permissions are
        // requested.
        if (readAgreement()) {
            // Game 147 uses the agreement activity instead of a dialog, and permissions are then
            // requested from onActivityAgreementAgree.
            if (gameId == "147") {
                //在用户协议页面进行权限申请
                checkPermissionActivity()
            } else {
                checkPermission()
            }
        } else {
            if (gameId == "147") {
                //调取游戏用户协议页面
                showAgreementActivity()
            } else {
                showAgreementDialog(object : AgreeListener {
                    override fun onAgree() {
                        checkPermission()
                    }

                    override fun onRefuse() {
                        // Refusing the agreement ends the process with status 0; the game cannot
                        // continue without consent.
                        exitProcess(0)
                    }
                })
            }
        }
    }


    /**
     * 游戏用户协议，Activity回调用户同意，调起权限申请
     */
    override fun onActivityAgreementAgree() {
        super.onActivityAgreementAgree()
        //权限申请
        checkPermissionActivity()
    }

    /*
    * 渠道登录
    * */
    override fun login() {
        super.login()
        ZySDK.login()
    }

    /*
    * 渠道支付
    * */
    override fun pay(params: Map<String, String>) {
        super.pay(params)
        // Kept so onOrderResponse can look up the product id; a second pay before the response
        // overwrites it.
        payParams = params
        //创建订单
        ldCreateOrder(params)
    }

    /*
    * 渠道退出
    * */
    override fun exit() {
        super.exit()
        ZySDK.exit()
    }

    override fun onOrderResponse(request: Int, response: OrderResponse) {
        super.onOrderResponse(request, response)
        // Code "1" is the only success; the product id falls back to an empty string if the params
        // lack it.
        if (response.code == "1") {
            ZySDK.pay(payParams?.get(GameMap.PRODUCT_ID) ?: "", response.order)
        } else {
            ldListener.onPayFailed(orderId)
        }
    }

    override fun onLoginResponse(request: Int, response: LoginResponse) {
        super.onLoginResponse(request, response)
        if (response.code == "1") {
            // Kept so onResume and onPause can report online and offline state; before a
            // successful login those reports are skipped.
            loginResponse = response
            //显示悬浮窗
            ZySDK.showFloatBar()
            //上报登录日志
            ZySDK.reportResume(
                userId,
                response.identity,
                response.idnum
            )
            // Only code "1" reaches the listener; any other login code produces no callback here.
            ldListener.onLoginSuccess(channelId, userId, sessionId, null)
        }
    }

    override fun logout() {
        super.logout()
        ZySDK.removeFloatBar()
    }

    override fun onResume() {
        super.onResume()
        loginResponse?.let {
            //上报登录日志
            ZySDK.reportResume(
                userId,
                it.identity,
                it.idnum
            )
        }

    }

    override fun onPause() {
        super.onPause()
        loginResponse?.let {
            //上报下线日志
            ZySDK.reportPause(
                userId,
                it.identity,
                it.idnum
            )
        }
    }

    /**
     * Bridges ZySDK events to the connector listener. loginSuccess does not finish login itself:
     * it passes uid, session and appId to ldLogin, and onLoginResponse completes it.
     */
    class ZyCallback(private val connector: ZenranexConnector) : ZySDKListener {
        override fun initSuccess() {
            ldLog("zhuoyue initSuccess")
            connector.ldListener.onInitSuccess(connector.channelId)
        }

        override fun loginSuccess(uid: String, session: String) {
            ldLog("zhuoyue loginSuccess uid $uid")
            val map = hashMapOf<String, String>()
            map["session"] = session
            map["appid"] = connector.appId
            connector.ldLogin(uid, map)
        }

        override fun payFailed() {
            ldLog("zhuoyue payFailed")
            connector.ldListener.onPayFailed(connector.orderId)
        }

        override fun paySuccess() {
            ldLog("zhuoyue paySuccess")
            connector.ldListener.onPaySuccess(connector.orderId)
        }

        override fun logoutSuccess() {
            ZySDK.removeFloatBar()
            ZySDK.logout()
            connector.ldListener.onLogoutSuccess()
        }

        override fun exitSuccess() {
            // Ends the process directly, so later lifecycle callbacks such as onPause do not run.
            exitProcess(0)
        }

    }
}
