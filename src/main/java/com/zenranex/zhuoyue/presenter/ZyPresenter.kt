/*
 * Declares the operations behind the SDK's account and payment flows: initialisation, login,
 * registration and verification codes, password changes, phone binding, ID-card checks, orders,
 * recharge and records. Every method returns Unit and takes a view interface as its last
 * parameter, so outcomes reach the caller through that view rather than through a return value.
 * The companion holds the string codes for login types, request methods and actions that callers
 * and the account stores compare against.
 */
package com.zenranex.zhuoyue.presenter

import android.app.Activity
import com.zenranex.zhuoyue.view.BindInfoView
import com.zenranex.zhuoyue.view.BindMobileView
import com.zenranex.zhuoyue.view.BindVerifyView
import com.zenranex.zhuoyue.view.CheckRemainView
import com.zenranex.zhuoyue.view.CoinRateView
import com.zenranex.zhuoyue.view.ConsumeRecordView
import com.zenranex.zhuoyue.view.CreateOrderView
import com.zenranex.zhuoyue.view.InfoReportView
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.MockRechargeView
import com.zenranex.zhuoyue.view.ModifyPwdView
import com.zenranex.zhuoyue.view.ProductBuyView
import com.zenranex.zhuoyue.view.ProductInfoView
import com.zenranex.zhuoyue.view.RechargeRecordView
import com.zenranex.zhuoyue.view.RechargeView
import com.zenranex.zhuoyue.view.ThirdUrlView
import com.zenranex.zhuoyue.view.VerifyCodeView
import com.zenranex.zhuoyue.view.VerifyIdCardView
import com.zenranex.zhuoyue.view.VerifyIsBindView

//presenter定义处理接口交互的函数
interface ZyPresenter {
    /**
     * Values repeat across groups: "21" is both QUICK_LOGIN and ProductInfoMethod, "20" is both
     * MOBILE_LOGIN and GetOrderMethod, and "2" is both EMAIL_LOGIN and RegisterMethod. A code
     * therefore only has meaning together with the field it is compared with.
     */
    companion object {
        const val QUICK_LOGIN = "21"
        const val DeviceType = "2"

        const val WEIBO_LOGIN_OR_BIND = "1"
        /**
         * DataStorePresenterImpl compares a saved response's loginType with this value to decide
         * whether a null password should inherit the stored one.
         */
        const val MOBILE_LOGIN = "20"//手机快速登录&注册

        const val LoginMethod = "3"
        const val BindMethod = "4"
        const val FindPassWordMethod = "5"
        const val UpdatePassWordMethod = "6"
        const val WX_LOGIN_OR_BIND = "7"
        const val QQ_LOGIN_OR_BIND = "8"

        const val EMAIL_LOGIN = "2" //邮箱登录
        const val SendResetpasswordMSGMethod = "9" //发送重置密码验证码
        const val SendBindPhoneMSGMethod = "10" //发送绑定手机验证码
        const val SendPhoneLoginCodeMethod = "11" //发送快速登录验证码
        const val PhoneLoginMethod = "12" //手机号快速注册登陆

        const val infoReportMethod = "203"
        const val checkRemainMethod = "204"

        const val Version = "1000"   //SDK版本号

        const val AppWebSiteMethod = "34"
        const val ProductInfoMethod = "21"
        const val InitMethod = "1"
        const val GetOrderMethod = "20"
        const val ConsumeOrderMethod = "22"
        const val CoinMethod = "24"
        const val ConsumeRecordMethod = "25"
        const val RechargeRecordMethod = "26"
        const val antiAddictionMethod = "200"
        const val RechargeMethod = "23"
        const val RegGetVerifyCodeMethod = "27" //发送注册验证码
        const val RegisterMethod = "2" //手机号注册
        const val GetThirdLoginURL = "28" //获取第三方登录URL
        const val ThirdLoginAndBind = "29" // QQ和微信授权登录
        const val NORegisterMethod = "30" //无密码注册
        const val VerifyTokenMethod = "31" //验证Token登录
        const val VerifyBindMethod = "33"
        const val GetBindState = "58"//查询绑定信息

        const val BindBeforeCodeMethod = "35" //绑定手机第一步(第一次绑定)
        const val ChangeBindBeforeVerifyMethod = "36" // 更换绑定第一步：验证原绑定手机号
        const val ChangeBindCodeMethod = "37" // 更换绑定第二步：发送绑定验证码
        const val ChangeBindMethod = "38" // 更换绑定第三步：更换绑定

        /**
         * These three constants hold key names, not the ids themselves.
         */
        const val WX_APP_ID_KEY = "WX_APP_ID"
        const val WX_PARTNER_ID_KEY = "WX_PARTNER_ID"
        const val QQ_APP_ID_KEY = "QQ_APP_ID"
        const val ACTION_LOGIN = "1"
        const val ACTION_BIND = "2"
        const val VerifyIdCard = "50"
    }

    fun init(activity: Activity)

    fun infoReport(
        userId: String, identity: String, idNum: String,
        action: String, infoReportView: InfoReportView
    )

    fun login(
        type: String, mobile: String, password: String,
        loginView: LoginView
    )

    /**
     * register differs from login only by the extra code parameter.
     */
    fun register(
        type: String, mobile: String, password: String,
        code: String, loginView: LoginView
    )

    fun sendBindMobileVerifyCode(mobile: String, verifyCodeView: VerifyCodeView)

    fun sendRegisterVerifyCode(mobile: String, verifyCodeView: VerifyCodeView)

    /**
     * verifyTokenLogin takes no password or code, only the type and mobile.
     */
    fun verifyTokenLogin(type: String, mobile: String, loginView: LoginView)

    fun modifyPassword(
        password: String,
        newPassword: String,
        modifyPwdView: ModifyPwdView
    )

    fun createOrder(createOrderView: CreateOrderView)

    fun consumeRecord(page: Int, pageSize: Int, consumeRecordView: ConsumeRecordView)

    fun checkRemain(userId: String, checkRemainView: CheckRemainView)

    fun mobileLogin(type: String, mobile: String, code: String, loginView: LoginView)

    fun thirdLoginOrBind(
        type: String, code: String, other: String,
        action: String, loginView: LoginView
    )

    fun buyProduct(
        productId: String, order: String,
        self: String, productBuyView: ProductBuyView
    )

    fun getCoinRate(coinRateView: CoinRateView)

    fun mockRecharge(recharge: String, mockRechargeView: MockRechargeView)

    fun getBindInfo(bindInfoView: BindInfoView)

    fun sendLoginVerifyCode(mobile: String, verifyCodeView: VerifyCodeView)

    fun getThirdLoginUrl(type: String, thirdUrlView: ThirdUrlView)

    /**
     * Takes the same mobile and accountName that resetPassword later needs alongside the new
     * password and randomNum.
     */
    fun sendResetVerifyCode(mobile: String, accountName: String, verifyCodeView: VerifyCodeView)

    fun resetPassword(
        mobile: String,
        accountName: String,
        password: String,
        randomNum: String,
        modifyPwdView: ModifyPwdView
    )

    /**
     * bindMobile takes a mobile, password and code in one call and reports through the same
     * BindMobileView as changeMobileStep4.
     */
    fun bindMobile(
        mobile: String, password: String, code: String, bindView: BindMobileView
    )

    fun getProductInfo(productId: String, productInfoView: ProductInfoView)

    fun rechargeRecord(page: Int, pageSize: Int, rechargeRecordView: RechargeRecordView)

    /**
     * Apart from init, this is the only method that also takes an Activity.
     */
    fun quickLogin(type: String, activity: Activity, loginView: LoginView)

    fun recharge(
        order: String, charge: String, chargechannel: String,
        weixinpay: String, rechargeView: RechargeView
    )

    fun verifyIsBind(accountName: String, verifyIsBindView: VerifyIsBindView)

    /**
     * The change-of-mobile flow is split into four calls numbered in order. Steps 1 and 3 take
     * only a mobile and report through VerifyCodeView. Steps 2 and 4 add a code and report through
     * BindVerifyView and BindMobileView.
     */
    fun changeMobileStep1(mobile: String, verifyCodeView: VerifyCodeView)

    fun changeMobileStep2(mobile: String, code: String, bindVerifyView: BindVerifyView)

    fun changeMobileStep3(mobile: String, verifyCodeView: VerifyCodeView)

    fun changeMobileStep4(
        mobile: String, code: String, bindView: BindMobileView
    )

    fun verifyIDCard(idCardName: String, idCardNumber: String, verifyIdCardView: VerifyIdCardView)
}
