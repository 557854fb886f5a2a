/*
 * Holds process-wide SDK state in one object and drives login, payment, the float bar, exit and
 * the anti-addiction time checks. init must run first: it stores the app info, the listener and a
 * soft reference to the activity, and builds the presenters. Later calls log a message and return
 * while activityRf is null, and do nothing if the activity has been reclaimed. reportResume and
 * reportPause toggle the checkRemain flag and send an info report. When anti-addiction is enabled
 * and a report succeeds for identity "1", timeLoop starts one background thread that polls the
 * remaining time for loopUserId.
 */
package com.zenranex.zhuoyue

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.zenranex.zhuoyue.model.data.AppInfo
import com.zenranex.zhuoyue.model.data.response.AntiAddictionRps
import com.zenranex.zhuoyue.model.data.response.BaseResponse
import com.zenranex.zhuoyue.model.data.response.BindInfoRps
import com.zenranex.zhuoyue.model.data.response.CheckRemainRps
import com.zenranex.zhuoyue.model.data.response.CoinRateRps
import com.zenranex.zhuoyue.model.data.response.InitResponse
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.utils.createZyConfirmDialog
import com.zenranex.zhuoyue.model.utils.zyLog
import com.zenranex.zhuoyue.presenter.DataStorePresenter
import com.zenranex.zhuoyue.presenter.DataStorePresenterImpl2
import com.zenranex.zhuoyue.presenter.ZyPresenter
import com.zenranex.zhuoyue.presenter.ZyPresenterImpl
import com.zenranex.zhuoyue.view.CheckRemainView
import com.zenranex.zhuoyue.view.InfoReportView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.activity.CheckLoginActivity
import com.zenranex.zhuoyue.view.fragment.BaseFragment
import com.zenranex.zhuoyue.view.helper.FloatBarHelper
import com.zenranex.zhuoyue.view.helper.PayForBuyHelper
import java.lang.ref.SoftReference
import kotlin.system.exitProcess

object ZySDK {
    internal var appInfo: AppInfo? = null//应用信息
    internal var loginUser: LoginResponse? = null//当前登录用户
    internal var loginUserList: MutableList<LoginResponse>? = null//已登录用户列表
    internal var zySDKListener: ZySDKListener? = null//sdk回调
    internal var storePresenter: DataStorePresenter? = null//用户账号本地存储
    internal var zyPresenter: ZyPresenter? = null
    /**
     * Soft, so the SDK does not by itself keep the activity alive; once the activity is reclaimed,
     * get() returns null and every call that needs it does nothing.
     */
    internal var activityRf: SoftReference<Activity>? = null
    /**
     * Read by reportInfo for fcm_enable and by the timer thread for fcm_interval.
     */
    internal var antiAddiction: AntiAddictionRps? = null//反沉迷信息
    internal var coinRate: CoinRateRps? = null
    internal var bindInfo: BindInfoRps? = null//绑定信息
    internal var initData: InitResponse? = null//初始化信息
    internal var mockRecharge: Boolean = false//是否模拟支付模式

    internal var closeByUser: Boolean = true

    //检测用户剩余时长的定时线程
    private var loopThread: Thread? = null

    //fcm 检测用户在线时长定时器开关,游戏切换到后台停止，回到游戏运行
    @Volatile
    private var checkRemain: Boolean = true

    //fcm 定时器开关,剩余时长为0时关闭
    @Volatile
    internal var isLoop: Boolean = true

    // The user the timer checks: the latest one handed to timeLoop, none after a logout.
    @Volatile
    private var loopUserId: String? = null

    // Getter-style access used by the login fragments; the list is the stored instance itself.
    fun getLoginUser() = loginUser
    fun setLoginUser(user: LoginResponse?) { loginUser = user }
    fun getLoginUserList() = loginUserList
    fun getZyPresenter() = zyPresenter
    fun getStorePresenter() = storePresenter
    fun getCoinRate() = coinRate

    /*
    * 初始化sdk
    * */
    fun init(
        debug: Boolean,
        mockRecharge: Boolean,
        appInfo: AppInfo,
        activity: Activity,
        zySDKListener: ZySDKListener
    ) {
        // Each call overwrites every field, and a new presenter is built and initialised with the
        // activity.
        ZySDK.mockRecharge = mockRecharge
        ZySDK.appInfo = appInfo
        storePresenter = DataStorePresenterImpl2(activity)
        ZySDK.zySDKListener = zySDKListener
        activityRf = SoftReference(activity)
        zyPresenter =
            ZyPresenterImpl(debug).apply {
                init(activity)
            }
    }

    /*
    * 调用sdk登录
    * */
    fun login() {
        if (activityRf == null) {
            zyLog("请先调用ZySDK.init()初始化SDK")
            return
        }
        activityRf?.get()?.apply {
            val intent = Intent(this, CheckLoginActivity::class.java)
            // The login choice when there are no stored users, the stored accounts otherwise.
            if (loginUserList.isNullOrEmpty()) intent.putExtra("fragment", BaseFragment.NOT_LOGIN)
            else intent.putExtra("fragment", BaseFragment.HAS_LOGIN)
            startActivity(intent)
        }
    }

    /*
    * 调用sdk支付
    * */
    fun pay(productId: String, productOrder: String) {
        if (activityRf == null) {
            zyLog("请先调用ZySDK.init()初始化SDK")
            return
        }
        activityRf?.get()?.apply {
            // The argument order flips here: PayForBuyHelper.pay takes the order first, then the
            // product id.
            PayForBuyHelper(this).pay(productOrder, productId)
        }
    }

    /*
   * 上报登录状态
   * */
    fun reportResume(userId: String, identity: String, idNum: String) {
        // Set before the report is sent, so the timer's next wake-up checks again even if the
        // report fails.
        checkRemain = true
        reportInfo(userId, identity, idNum, "i")
    }

    /*
    * 上报下线状态
    * */
    fun reportPause(userId: String, identity: String, idNum: String) {
        // Cleared before the report is sent; the timer thread keeps running but skips its checks
        // until the next reportResume.
        checkRemain = false
        reportInfo(userId, identity, idNum, "o")
    }

    private fun reportInfo(userId: String, identity: String, idNum: String, flag: String) {
        // Reports go out only when fcm_enable is "1"; with antiAddiction null, nothing is sent and
        // the timer never starts.
        if (antiAddiction?.fcm_enable == "1") {
            zyPresenter?.infoReport(userId, identity, idNum, flag, object : InfoReportView {
                override fun onInfoReportResponse(data: BaseResponse) {
                    // The timer starts only after a successful report whose identity is "1". A
                    // pause report that passes these checks also calls timeLoop, which only swaps
                    // the user when a thread already exists.
                    if (data.code == "1" && identity == "1") timeLoop(userId)
                }
            })
        }
    }

    /*
    * 显示悬浮窗
    * */
    fun showFloatBar() {
        if (activityRf == null) {
            zyLog("请先调用ZySDK.init()初始化SDK")
            return
        }
        floatBarHelper?.show()
    }

    /*
    * 移除悬浮窗
    * */
    fun removeFloatBar() {
        if (activityRf == null) {
            zyLog("请先调用ZySDK.init()初始化SDK")
            return
        }
        floatBarHelper?.remove()
    }

    /**
     * Built on first use from the current activity; lazy caches the result, null included, so a
     * helper is created at most once.
     */
    private val floatBarHelper: FloatBarHelper? by lazy {
        activityRf?.get()?.let {
            FloatBarHelper(it)
        }
    }

    /*
   * 调用登出方法
   * */
    fun logout() {
        // loginUserList and antiAddiction are left as they are; the timer stops checking this user.
        ZySDK.loginUser = null
        loopUserId = null
        ZySDK.coinRate = null
        ZySDK.bindInfo = null
    }

    /*
    * 调用sdk退出
    * */
    fun exit() {
        if (activityRf == null) {
            zyLog("请先调用ZySDK.init()初始化SDK")
            return
        }
        activityRf?.get()?.apply {
            // Only the confirm button reaches the listener's exitSuccess; cancel does not call the
            // listener.
            createZyConfirmDialog(this, true, "确定要退出吗?", true, object : OnConfirmListener {
                override fun dialogConfirm() {
                    zySDKListener?.exitSuccess()
                }

                override fun dialogCancel() {
                    println()
                }
            }).show()
        }
    }

    /*
    * 创建检测用户剩余时长的定时器
    * */
    internal fun timeLoop(userId: String) {
        // The user is updated on every call, so a running thread checks the newest one; no second
        // thread starts while loopThread is set.
        loopUserId = userId
        if (loopThread != null) return
        loopThread = Thread {
            // Each pass checks first and then sleeps fcm_interval minutes: "5" gives 5*60*1000 =
            // 300000 ms, and a null antiAddiction or interval gives one minute.
            while (isLoop) {
                // While paused, checks are skipped, but the thread keeps sleeping and waking.
                if (checkRemain) {
                    loopUserId?.let { checkRemain(it) }
                }
                val time =
                    antiAddiction?.fcm_interval?.toLong() ?: 1L
                Thread.sleep(time * 60 * 1000)
            }
        }
        loopThread?.start()
    }

    private fun checkRemain(userId: String) {
        zyPresenter?.checkRemain(userId, object : CheckRemainView {
            override fun onCheckRemainResponse(data: CheckRemainRps) {
                // A remaining time of "0" shows a dialog that cannot be cancelled and whose only
                // button ends the process. isLoop then turns false, so the loop stops after its
                // current sleep.
                if (data.code == "1" && data.remain == "0") AlertDialog.Builder(activityRf?.get()).setTitle(
                    "为了您的健康，请您立即下线休息。"
                ).setPositiveButton(
                    "是"
                ) { _, _ -> exitProcess(0) }.setCancelable(false).create().show()
                    .also { isLoop = false }
            }
        })
    }
}
