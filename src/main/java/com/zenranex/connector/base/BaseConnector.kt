/*
 * Base for channel connectors. init reads channel, game, debug and server settings from
 * application meta-data, and these must be set before ldLogin or ldCreateOrder build their URLs.
 * The agreement is shown either as a dialog or as AgreementActivity, and either one stores consent
 * in SharedPreferences. Requests go to the ld server as GET with query parameters, and replies are
 * posted to the main thread. A reply updates userId, sessionId or orderId before the
 * onLoginResponse or onOrderResponse hook runs. ldCreateOrder sends userId and sessionId, which
 * stay empty until a login succeeds.
 */
package com.zenranex.connector.base

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.google.gson.Gson
import com.zenranex.connector.base.model.data.response.LoginResponse
import com.zenranex.connector.base.model.data.response.OrderResponse
import com.zenranex.connector.base.model.getMetaData
import com.zenranex.connector.base.model.ldLog
import com.zenranex.connector.base.view.AgreeListener
import com.zenranex.connector.base.view.AgreementActivity
import com.zenranex.map.GameMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/*
 *  渠道对接基类：meta-data配置、用户协议、权限申请与ld服务器（登录校验、创建订单）
 * */
abstract class BaseConnector(
    private val activity: Activity,
    private val channelName: String
) {
    var debug = false
        private set
    var channelId = ""
        private set
    var gameId = ""
        private set
    /**
     * Changed only when a login reply has code "1". Until then both userId and sessionId are
     * empty, and ldCreateOrder sends them that way.
     */
    var userId = ""
        private set
    var sessionId = ""
        private set
    /**
     * Replaced on every order reply, whether it succeeded or failed.
     */
    var orderId = ""
        private set

    /**
     * Holds the default until init reads ld_server.
     */
    private var ldServer = LD_SERVER
    private val okHttpClient = OkHttpClient.Builder().build()
    private val gson = Gson()
    /**
     * okhttp calls back on its own threads, so replies are posted here and the hooks always run on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    open fun init() {
        // getMetaData returns "" when the key is absent, so debug is true only for the exact text
        // "true".
        debug = getMetaData(activity, "debug") == "true"
        channelId = getMetaData(activity, "ld_channel_id")
        gameId = getMetaData(activity, "ld_game_id")
        // A missing or empty ld_server keeps the default.
        ldServer = getMetaData(activity, "ld_server").ifEmpty { LD_SERVER }
        ldLog("$channelName init channelId $channelId gameId $gameId debug $debug")
    }

    open fun mt2webViewLoaded() {
        ldLog("$channelName mt2webViewLoaded")
    }

    open fun login() {
        ldLog("$channelName login")
    }

    open fun pay(params: Map<String, String>) {
        ldLog("$channelName pay $params")
    }

    open fun logout() {
        ldLog("$channelName logout")
    }

    open fun exit() {
        ldLog("$channelName exit")
    }

    open fun onResume() {
        ldLog("$channelName onResume")
    }

    open fun onPause() {
        ldLog("$channelName onPause")
    }

    /*
    * AgreementActivity点击同意后回调
    * */
    open fun onActivityAgreementAgree() {
        ldLog("$channelName onActivityAgreementAgree")
    }

    open fun onOrderResponse(request: Int, response: OrderResponse) {
        ldLog("$channelName onOrderResponse code ${response.code} message ${response.message} orderId $orderId")
    }

    open fun onLoginResponse(request: Int, response: LoginResponse) {
        ldLog("$channelName onLoginResponse code ${response.code} message ${response.message} userId $userId")
    }

    /*
    * 用户之前是否已同意协议
    * */
    fun readAgreement(): Boolean {
        // Stays false until saveAgreement has run, so a first launch reads false.
        return activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_AGREEMENT, false)
    }

    /*
    * 用户协议弹窗，不可取消
    * */
    fun showAgreementDialog(listener: AgreeListener) {
        // The dialog cannot be cancelled, so only the two buttons close it. Consent is saved
        // before onAgree, so the listener already sees readAgreement() as true. Refusing saves
        // nothing.
        AlertDialog.Builder(activity)
            .setTitle(AGREEMENT_TITLE)
            .setMessage(AGREEMENT_TEXT)
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ ->
                saveAgreement(activity)
                listener.onAgree()
            }
            .setNegativeButton("不同意") { _, _ ->
                listener.onRefuse()
            }
            .show()
    }

    /*
    * 用户协议页面，同意后回调onActivityAgreementAgree
    * */
    fun showAgreementActivity() {
        // The connector is handed over through a static field. AgreementActivity calls it back on
        // agree and then clears it.
        AgreementActivity.connector = this
        activity.startActivity(Intent(activity, AgreementActivity::class.java))
    }

    fun checkPermission() {
        requestPermissions(REQUEST_PERMISSION)
    }

    /*
    * 协议页面同意后的权限申请
    * */
    fun checkPermissionActivity() {
        requestPermissions(REQUEST_PERMISSION_ACTIVITY)
    }

    private fun requestPermissions(requestCode: Int) {
        // Only permissions not yet granted are requested. When all are granted, no request is
        // made, so no permission result comes back for that request code.
        val denied = PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        ldLog("$channelName request permissions $denied")
        if (denied.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, denied.toTypedArray(), requestCode)
        }
    }

    /*
    * ld登录校验，成功后保存userId与sessionId
    * */
    fun ldLogin(uid: String, map: Map<String, String>) {
        // Parameters are appended in order: gameid, channelid, uid, then the map's entries.
        // addQueryParameter appends, so a map key that repeats a fixed one sends both values.
        val url = ldUrl("/ld/login")
            .addQueryParameter("gameid", gameId)
            .addQueryParameter("channelid", channelId)
            .addQueryParameter("uid", uid)
        map.forEach { (k, v) -> url.addQueryParameter(k, v) }
        ldGet(url.build()) { body, error ->
            val response = parse(body, LoginResponse::class.java) ?: LoginResponse("0", error)
            // A failed login keeps the previous userId and sessionId.
            if (response.code == "1") {
                userId = response.userId
                sessionId = response.sessionId
            }
            onLoginResponse(REQUEST_LOGIN, response)
        }
    }

    /*
    * ld创建订单，订单号取返回的orderId，为空时取游戏传入的orderId
    * */
    fun ldCreateOrder(params: Map<String, String>) {
        val url = ldUrl("/ld/order")
            .addQueryParameter("gameid", gameId)
            .addQueryParameter("channelid", channelId)
            .addQueryParameter("userid", userId)
            .addQueryParameter("sessionid", sessionId)
        params.forEach { (k, v) -> url.addQueryParameter(k, v) }
        ldGet(url.build()) { body, error ->
            val response = parse(body, OrderResponse::class.java) ?: OrderResponse("0", error)
            // Example: if the reply's orderId is "" and the game passed orderId "A1", orderId
            // becomes "A1". If both are absent, it becomes "".
            orderId = response.orderId.ifEmpty { params[GameMap.ORDER_ID] ?: "" }
            onOrderResponse(REQUEST_ORDER, response)
        }
    }

    private fun ldUrl(path: String): HttpUrl.Builder {
        return "${ldServer.trimEnd('/')}$path".toHttpUrl().newBuilder()
    }

    /*
    * GET请求，结果回到主线程；失败时body为空，error为原因
    * */
    private fun ldGet(url: HttpUrl, callback: (body: String, error: String) -> Unit) {
        ldLog("$channelName ld request $url")
        okHttpClient.newCall(Request.Builder().url(url).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // An empty body makes parse fall back, so the failure reaches the hook with the
                // exception message.
                mainHandler.post { callback("", e.message ?: "network error") }
            }

            override fun onResponse(call: Call, response: Response) {
                // onResponse runs for every HTTP status. The "http <code>" error is used only when
                // the body does not parse.
                val body = response.body?.string() ?: ""
                ldLog("$channelName ld response $body")
                mainHandler.post { callback(body, "http ${response.code}") }
            }
        })
    }

    // 返回不是JSON时为null，按失败处理
    private fun <T> parse(body: String, clazz: Class<T>): T? {
        // Any exception is turned into null.
        return try {
            gson.fromJson(body, clazz)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val LD_SERVER = "https://ld.example"
        private const val SP_NAME = "ld_connector"
        private const val KEY_AGREEMENT = "agreement"
        /**
         * The request codes tell the hooks which call produced the reply. 100 and 101 tell the
         * permission results of the dialog path from those of the activity path.
         */
        private const val REQUEST_LOGIN = 1
        private const val REQUEST_ORDER = 2
        private const val REQUEST_PERMISSION = 100
        private const val REQUEST_PERMISSION_ACTIVITY = 101
        private val PERMISSIONS = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        internal const val AGREEMENT_TITLE = "用户协议与隐私政策"
        internal const val AGREEMENT_TEXT = "欢迎进入游戏！请您在使用前仔细阅读《用户协议》与《隐私政策》。" +
                "为保障账号安全与保存游戏数据，我们将申请读取手机状态与存储权限。" +
                "点击“同意”即表示您已阅读并同意上述协议。"

        /*
        * 保存用户已同意协议
        * */
        internal fun saveAgreement(context: Context) {
            // apply() writes in the background, but readAgreement reads the same in-memory
            // preferences and sees true at once.
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AGREEMENT, true).apply()
        }
    }
}
