/*
 * Builds signed GET requests for the SDK's account, payment, binding and anti-addiction endpoints,
 * sends them with OkHttp and delivers each parsed response to a view callback. Every public method
 * fills a request object and passes it to doGetAsync. buildRequest stamps shared fields,
 * serialises the object to JSON and signs it into the query string. The network reply, or an empty
 * string on failure, is posted through the handler, so parsing and view callbacks run on the
 * looper of the thread that built this presenter. Several callbacks also write shared state into
 * ZySDK (initData, coinRate, loginUser, bindInfo, antiAddiction), which later requests read back,
 * such as the login token.
 */
package com.zenranex.zhuoyue.presenter

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.google.gson.Gson
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.data.CallbackData
import com.zenranex.zhuoyue.model.data.request.AntiAddictionReq
import com.zenranex.zhuoyue.model.data.request.BaseRequest
import com.zenranex.zhuoyue.model.data.request.BindMobileCodeReq
import com.zenranex.zhuoyue.model.data.request.BindMobileReq
import com.zenranex.zhuoyue.model.data.request.BindVerifyReq
import com.zenranex.zhuoyue.model.data.request.CheckRemainReq
import com.zenranex.zhuoyue.model.data.request.InfoReportReq
import com.zenranex.zhuoyue.model.data.request.InitRequest
import com.zenranex.zhuoyue.model.data.request.LoginReq
import com.zenranex.zhuoyue.model.data.request.MobileLoginReq
import com.zenranex.zhuoyue.model.data.request.MockPayReq
import com.zenranex.zhuoyue.model.data.request.ModifyPwdReq
import com.zenranex.zhuoyue.model.data.request.NoRegisterReq
import com.zenranex.zhuoyue.model.data.request.PayRecordReq
import com.zenranex.zhuoyue.model.data.request.ProductBuyReq
import com.zenranex.zhuoyue.model.data.request.ProductInfoReq
import com.zenranex.zhuoyue.model.data.request.RechargeReq
import com.zenranex.zhuoyue.model.data.request.RegisterCodeReq
import com.zenranex.zhuoyue.model.data.request.RegisterReq
import com.zenranex.zhuoyue.model.data.request.ResetPwdReq
import com.zenranex.zhuoyue.model.data.request.ResetVerifyCodeReq
import com.zenranex.zhuoyue.model.data.request.ThirdLoginReq
import com.zenranex.zhuoyue.model.data.request.TokenReq
import com.zenranex.zhuoyue.model.data.request.VerifyCodeReq
import com.zenranex.zhuoyue.model.data.request.VerifyIdCardReq
import com.zenranex.zhuoyue.model.data.request.VerifyIsBindReq
import com.zenranex.zhuoyue.model.data.request.VerifyTokenReq
import com.zenranex.zhuoyue.model.data.request.WebSiteReq
import com.zenranex.zhuoyue.model.data.response.AntiAddictionRps
import com.zenranex.zhuoyue.model.data.response.BaseResponse
import com.zenranex.zhuoyue.model.data.response.BindInfoRps
import com.zenranex.zhuoyue.model.data.response.CheckRemainRps
import com.zenranex.zhuoyue.model.data.response.CoinRateRps
import com.zenranex.zhuoyue.model.data.response.ConsumeRecordRps
import com.zenranex.zhuoyue.model.data.response.CreateOrderRps
import com.zenranex.zhuoyue.model.data.response.InitResponse
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.data.response.MockRechargeRps
import com.zenranex.zhuoyue.model.data.response.ProductBuyRps
import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.model.data.response.RechargeRecordRps
import com.zenranex.zhuoyue.model.data.response.RechargeRps
import com.zenranex.zhuoyue.model.data.response.ThirdUrlRps
import com.zenranex.zhuoyue.model.data.response.VerifyIdCardRps
import com.zenranex.zhuoyue.model.data.response.VerifyIsBindRps
import com.zenranex.zhuoyue.model.utils.SysUtils
import com.zenranex.zhuoyue.model.utils.ascii2native
import com.zenranex.zhuoyue.model.utils.baseDecode
import com.zenranex.zhuoyue.model.utils.baseEncode
import com.zenranex.zhuoyue.model.utils.getDeviceId
import com.zenranex.zhuoyue.model.utils.getMetaData
import com.zenranex.zhuoyue.model.utils.getPhoneInfo
import com.zenranex.zhuoyue.model.utils.zyLog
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

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The constructor must run on a thread that has a Looper, because the handler is bound to it. The
 * debug flag only picks the starting pair of base URLs, and init can still replace both of them.
 */
internal class ZyPresenterImpl(debug : Boolean) : ZyPresenter {
    /**
     * Stays empty until init stores the phone description. quickLogin, login and thirdLoginOrBind
     * send whatever value is here, so calling them before init sends an empty string.
     */
    private var deviceInfo : String = ""
    /**
     * Starts as the release host, becomes the staging host when debug is set, and is overwritten
     * in init when the zy_server meta-data is present.
     */
    private var baseUrl : String = "https://api.example"
    /**
     * Used only by antiAddiction, infoReport and checkRemain. It changes together with baseUrl in
     * both the debug switch and the zy_server override.
     */
    private var antiAddictionUrl : String = "https://cozy.example"
    /**
     * Fixed channel name sent with every anti-addiction, info-report and check-remain request,
     * next to the app's own channelId.
     */
    private val channel : String = "zenranex"
    /**
     * Carries every network result back to the constructing thread. It is public, so other code
     * can post to the same looper.
     */
    val handler: Handler
    private val okHttpClient = OkHttpClient.Builder().build()
    /**
     * Created on first use, which is the first buildRequest call. It is shared by request
     * serialisation and every response parser.
     */
    private val gson : Gson by lazy { Gson() }
    /**
     * Like ipAddress below, it is read once on the first request and then reused for every later
     * request, so a network change after that is not reflected.
     */
    private val macAddress by lazy { SysUtils.getMacAddress() }
    private val ipAddress by lazy { SysUtils.getIpAddress() }

    init {
        // The switch happens before init runs, so a zy_server meta-data value still overrides the
        // staging hosts.
        if(debug){
            baseUrl = "https://api-staging.example"
            antiAddictionUrl = "https://cozy-staging.example"
        }
        // The non-null assertion throws if the presenter is built on a thread without a Looper,
        // for example a plain worker thread.
        val looper = Looper.myLooper()!!
        // Each message carries a CallbackData pairing the caller's ZyCallback with the response
        // text. Nothing else decides which code runs for a reply.
        handler = Handler(looper, Handler.Callback { msg: Message ->
            val callback = msg.obj as CallbackData
                    callback.zyCallback.onUiThreadResponse(callback.string)
                    // Returning false lets Handler.handleMessage run after this callback. A plain
                    // Handler leaves that method empty, so the callback above is the only effect.
                    false
        })
    }

    private fun doGetAsync(baseUrl: String, urlPath: String, method: String, requestData: BaseRequest,
                          zyCallback: ZyCallback){
        // The request is built on the calling thread. That means the lazy gson, MAC and IP values
        // and the request serialisation all happen before enqueueing.
        val request = buildRequest(baseUrl, urlPath, method, requestData)
        // Responses are handed back to the looper thread through the handler.
        okHttpClient.newCall(request).enqueue(object : Callback {
            // Network failures send an empty string. Gson returns null for empty input, so every
            // parser falls back to its default response object and the view is still called.
            override fun onFailure(call: Call, e: IOException) {
                val message = handler.obtainMessage()
                message.obj = CallbackData(zyCallback, "")
                handler.sendMessage(message)
            }

            override fun onResponse(call: Call, response: Response) {
                val message = handler.obtainMessage()
                // The body is read in full on OkHttp's worker thread, and only the resulting
                // string crosses to the looper. A missing body is treated like a failure and
                // becomes "".
                message.obj = CallbackData(zyCallback, response.body?.string() ?: "")
                handler.sendMessage(message)
            }
        })
    }

    private fun buildRequest(baseUrl: String, urlPath: String, method: String,
                             requestData: BaseRequest) : Request {
        // These four fields are overwritten on the caller's object. Any values set on ip, mac,
        // version or method before this point are lost.
        requestData.ip = ipAddress
        requestData.mac = macAddress
        requestData.version = ZyPresenter.Version
        requestData.method = method
        // The JSON is produced after the stamped fields are set, so they are included in both the
        // data parameter and the signature.
        val data = gson.toJson(requestData)
        // URLEncoder uses form encoding, so a space in the JSON becomes "+" and quotes and braces
        // become percent escapes before being placed in the query.
        val encodeData = URLEncoder.encode(data, "utf-8")
        val appInfo = ZySDK.appInfo
        // Hosts containing "zy" are signed over the raw JSON, the others over the encoded data.
        val jsonData = if (baseUrl.contains("zy")) data else encodeData
        // The signature is the MD5 of appKey, then appId, then the chosen data string,
        // concatenated with no separator.
        val sign = SysUtils.getMD5(appInfo?.appKey + appInfo?.appId + jsonData)
        zyLog("request url $baseUrl$urlPath data $data appId ${appInfo?.appId}")
        val url = "$baseUrl$urlPath?data=$encodeData&appid=${appInfo?.appId}&sign=$sign"
        // Every call, including password and payment calls, goes out as GET with all parameters in
        // the query string.
        return Request.Builder().url(url).get().build()
    }

    override fun init(activity: Activity){
        // The host may point both base URLs at its own server (meta-data zy_server).
        getMetaData(activity, "zy_server").takeIf { it.isNotEmpty() }?.let { baseUrl = it; antiAddictionUrl = it }
        // This must come before any login-type request, since those send deviceInfo as it stands.
        deviceInfo = getPhoneInfo(activity)
        // The init request is sent to baseUrl after the meta-data override above, so a zy_server
        // value also receives initialisation.
        val initRequest = InitRequest(deviceInfo, ZyPresenter.DeviceType)
        doGetAsync(baseUrl,"/api/v1/Initialize.ashx", ZyPresenter.InitMethod, initRequest, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                // A null result from empty input and a parse exception both become
                // InitResponse.create(), and that object does not satisfy the check below unless
                // its code is "1".
                val response : InitResponse = try {
                    gson.fromJson(string, InitResponse::class.java) ?: InitResponse.create()
                }
                catch (e: java.lang.Exception) {
                    InitResponse.create()
                }
                // Messages arrive escaped from the server and are turned into native text before
                // any use. Every other parser below repeats this step except the anti-addiction
                // ones.
                response.message = ascii2native(response.message)
                // On any other code, nothing is stored and the listener is not called, so the host
                // app gets no init callback at all.
                if (response.code == "1") {
                    // This starts its own request, so its result lands in ZySDK.antiAddiction some
                    // time after initSuccess below has already fired.
                    antiAddiction()
                    ZySDK.initData = response
                    // initData is set before the listener runs, so code inside initSuccess can
                    // read it.
                    ZySDK.zySDKListener?.initSuccess()
                }
            }
        })
    }

    override fun bindMobile(mobile: String, password: String, code: String,
                            bindView: BindMobileView) {
        // With no logged-in user, an empty token is sent and the server decides the outcome. The
        // same rule holds for every token-based call below.
        val token = ZySDK.loginUser?.token ?: ""
        // Only the MD5 of the password leaves the device. The literal "true" is passed as a fixed
        // argument of BindMobileReq.
        val passwordMd5 = SysUtils.getMD5(password)
        val req = BindMobileReq(token, mobile,code, "true", passwordMd5)
        doGetAsync(baseUrl, "/api/v1/BindMobile.ashx", ZyPresenter.BindMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                // This resolves to the private bindMobile(String, BindMobileView) overload, which
                // parses a BaseResponse, not to this public method.
                bindMobile(string, bindView)
            }
        })
    }

    override fun modifyPassword(password: String, newPassword: String, modifyPwdView: ModifyPwdView) {
        val token = ZySDK.loginUser?.token ?: ""
        // Both the old and the new password are hashed the same way before sending.
        val passwordMd5 = SysUtils.getMD5(password)
        val newPasswordMd5 = SysUtils.getMD5(newPassword)
        val req = ModifyPwdReq(token, passwordMd5, newPasswordMd5)
        doGetAsync(baseUrl, "/api/v1/ModifyPassword.ashx", ZyPresenter.UpdatePassWordMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                // Shares the BaseResponse parser with resetPassword.
                modifyPwd(string, modifyPwdView)
            }
        })
    }

    override fun getCoinRate(coinRateView: CoinRateView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = TokenReq(token)
        doGetAsync(baseUrl, "/api/v1/GetUserCoins.ashx", ZyPresenter.CoinMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : CoinRateRps = try {
                    // Both the null and the exception paths fall back to CoinRateRps(0, 0), and
                    // its code then decides whether it is cached.
                    gson.fromJson(string, CoinRateRps::class.java) ?: CoinRateRps(0, 0)
                }
                catch (e: java.lang.Exception) {
                    CoinRateRps(0, 0)
                }
                response.message = ascii2native(response.message)
                if (response.code == "1") {
                    // When the code is "1", the server's rate is replaced with a fixed 100 before
                    // the response is cached. For other codes, ZySDK.coinRate keeps its previous
                    // value, but the response still reaches the view.
                    response.rate = 100
                    ZySDK.coinRate = response
                }
                coinRateView.onCoinRateResponse(response)
            }
        })
    }

    override fun createOrder(createOrderView: CreateOrderView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = TokenReq(token)
        doGetAsync(baseUrl, "/api/v1/CreateOrder.ashx", ZyPresenter.GetOrderMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : CreateOrderRps = try {
                    // Failures produce CreateOrderRps(""). The view gets the object either way and
                    // has to check its code itself.
                    gson.fromJson(string, CreateOrderRps::class.java) ?: CreateOrderRps("")
                }
                catch (e: java.lang.Exception) {
                    CreateOrderRps("")
                }
                response.message = ascii2native(response.message)
                createOrderView.onCreateOrderResponse(response)
            }
        })
    }

    override fun rechargeRecord(page: Int, pageSize: Int, rechargeRecordView: RechargeRecordView) {
        val token = ZySDK.loginUser?.token ?: ""
        // Arguments are given as token, pageSize, page, in that order. consumeRecord uses the same
        // request type.
        val req = PayRecordReq(token, pageSize, page)
        doGetAsync(baseUrl, "/api/v1/GetPayLog.ashx", ZyPresenter.RechargeRecordMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : RechargeRecordRps = try {
                    // An empty list is used as the default, so the view always gets a list and
                    // never null from this fallback.
                    gson.fromJson(string, RechargeRecordRps::class.java) ?: RechargeRecordRps(0, arrayListOf())
                }
                catch (e: java.lang.Exception) {
                    RechargeRecordRps(0, arrayListOf())
                }
                response.message = ascii2native(response.message)
                rechargeRecordView.onRechargeRecordResponse(response)
            }
        })
    }

    override fun consumeRecord(page: Int, pageSize: Int, consumeRecordView: ConsumeRecordView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = PayRecordReq(token, pageSize, page)
        doGetAsync(baseUrl, "/api/v1/GetBuyLog.ashx", ZyPresenter.ConsumeRecordMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : ConsumeRecordRps = try {
                    gson.fromJson(string, ConsumeRecordRps::class.java) ?: ConsumeRecordRps(0, arrayListOf())
                }
                catch (e: java.lang.Exception) {
                    ConsumeRecordRps(0, arrayListOf())
                }
                response.message = ascii2native(response.message)
                consumeRecordView.onConsumeRecordResponse(response)
            }
        })
    }

    override fun getProductInfo(productId: String, productInfoView: ProductInfoView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = ProductInfoReq(token, productId)
        doGetAsync(baseUrl, "/api/v1/GetProduct.ashx", ZyPresenter.ProductInfoMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : ProductInfoRps = try {
                    gson.fromJson(string, ProductInfoRps::class.java) ?: ProductInfoRps.create()
                }
                catch (e: java.lang.Exception) {
                    ProductInfoRps.create()
                }
                response.message = ascii2native(response.message)
                if (response.code == "1") {
                    // Name and description are decoded only for code "1". Any other response
                    // reaches the view with these fields still encoded.
                    response.productname = baseDecode(response.productname)
                    response.productdesc = baseDecode(response.productdesc)
                }
                productInfoView.onProductInfoResponse(response)
            }
        })
    }

    override fun buyProduct(productId: String, order: String, self: String, productBuyView: ProductBuyView) {
        val token = ZySDK.loginUser?.token ?: ""
        // self is encoded with baseEncode before it is sent. The other fields are sent as given,
        // apart from the URL encoding of the whole JSON.
        val req = ProductBuyReq(token, productId, order, baseEncode(self))
        doGetAsync(baseUrl, "/api/v1/Buy.ashx", ZyPresenter.ConsumeOrderMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : ProductBuyRps = try {
                    gson.fromJson(string, ProductBuyRps::class.java) ?: ProductBuyRps("", "")
                }
                catch (e: java.lang.Exception) {
                    ProductBuyRps("", "")
                }
                response.message = ascii2native(response.message)
                productBuyView.onProductBuyResponse(response)
            }
        })
    }

    override fun recharge(order: String, charge: String, chargechannel: String, weixinpay: String,
                          rechargeView: RechargeView) {
        val token = ZySDK.loginUser?.token ?: ""
        // Parsed on the calling thread and outside any try, so malformed weixinpay text throws
        // from this call before any request is sent.
        val wxpay = gson.fromJson(weixinpay, RechargeReq.WeixinPay::class.java)
        val req = RechargeReq(token, order, charge, chargechannel, wxpay)
        doGetAsync(baseUrl, "/api/v1/Pay.ashx", ZyPresenter.RechargeMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : RechargeRps = try {
                    gson.fromJson(string, RechargeRps::class.java) ?: RechargeRps.create()
                }
                catch (e: java.lang.Exception) {
                    RechargeRps.create()
                }
                response.message = ascii2native(response.message)
                rechargeView.onRechargeResponse(response)
            }
        })
    }

    override fun quickLogin(type: String, activity: Activity, loginView: LoginView) {
        // The device id fills both of the first two fields of NoRegisterReq, and the deviceInfo
        // from init fills the third.
        val deviceId = getDeviceId(activity)
        val req = NoRegisterReq(deviceId, deviceId, deviceInfo)
        doGetAsync(baseUrl, "/api/v1/QuickLogin.ashx", ZyPresenter.NORegisterMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                // Like the other login-type calls, it passes ZyPresenter.ACTION_LOGIN.
                // loginCallback compares that value with "1" when deciding whether to store the
                // user.
                loginCallback(string, ZyPresenter.ACTION_LOGIN, type, loginView)
            }
        })
    }

    override fun verifyTokenLogin(type: String, mobile: String, loginView: LoginView) {
        val token = ZySDK.loginUser?.token ?: ""
        // The mobile is checked against the token currently stored, so this only works after a
        // user has been restored or logged in.
        val req = VerifyTokenReq(token, mobile)
        doGetAsync(baseUrl, "/api/v1/VerifyToken.ashx", ZyPresenter.VerifyTokenMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, ZyPresenter.ACTION_LOGIN, type, loginView)
            }
        })
    }

    override fun mobileLogin(type: String, mobile: String, code: String, loginView: LoginView) {
        // Sends only the code and the mobile. No deviceInfo or token is included.
        val req = MobileLoginReq(code, mobile)
        doGetAsync(baseUrl, "/api/v1/MobileLogin.ashx", ZyPresenter.PhoneLoginMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, ZyPresenter.ACTION_LOGIN, type, loginView)
            }
        })

    }

    override fun login(type: String, mobile : String, password : String, loginView : LoginView) {
        val passwordMd5 = SysUtils.getMD5(password)
        val req = LoginReq(mobile, deviceInfo, passwordMd5)
        doGetAsync(baseUrl, "/api/v1/Login.ashx", ZyPresenter.LoginMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, ZyPresenter.ACTION_LOGIN, type, loginView)
            }
        })

    }

    override fun register(type: String, mobile : String, password : String, code : String,
                          loginView : LoginView) {
        // Registration routes through loginCallback, so a registration reply is handled and stored
        // exactly like a login reply.
        val registerRequest = RegisterReq(mobile, SysUtils.getMD5(password), code)
        doGetAsync(baseUrl, "/api/v1/Register.ashx", ZyPresenter.RegisterMethod, registerRequest, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, ZyPresenter.ACTION_LOGIN, type, loginView)
            }
        })
    }

    override fun thirdLoginOrBind(type: String, code: String, other: String, action: String,
                                  loginView: LoginView) {
        // For a login action the uid is empty. For any other action it is the current account id,
        // or empty when no user is stored.
        val uid = if (action == ZyPresenter.ACTION_LOGIN) "" else ZySDK.loginUser?.accountid ?: ""
        val req = ThirdLoginReq(type, code, other, deviceInfo, action, uid)
        doGetAsync(baseUrl, "/api/v1/ThirdVerify.ashx", ZyPresenter.ThirdLoginAndBind, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                // The caller's action is passed through, so bind replies reach the view without
                // replacing the stored login user.
                loginCallback(string, action, type, loginView)
            }
        })
    }

    override fun getThirdLoginUrl(type: String, thirdUrlView: ThirdUrlView) {
        val req = WebSiteReq(type)
        doGetAsync(baseUrl, "/api/v1/ThirdLogin.ashx", ZyPresenter.GetThirdLoginURL, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : ThirdUrlRps = try {
                    gson.fromJson(string, ThirdUrlRps::class.java) ?: ThirdUrlRps("")
                }
                catch (e: java.lang.Exception) {
                    ThirdUrlRps("")
                }
                response.message = ascii2native(response.message)
                // desc is decoded whatever the code is, including the empty fallback.
                response.desc = baseDecode(response.desc)
                thirdUrlView.onThirdUrlResponse(response)
            }
        })
    }

    override fun verifyIsBind(accountName: String, verifyIsBindView: VerifyIsBindView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = VerifyIsBindReq(token, accountName)
        doGetAsync(baseUrl, "/api/v1/IsBindMobile.ashx", ZyPresenter.VerifyBindMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : VerifyIsBindRps = try {
                    gson.fromJson(string, VerifyIsBindRps::class.java) ?: VerifyIsBindRps(0, "")
                }
                catch (e: java.lang.Exception) {
                    VerifyIsBindRps(0, "")
                }
                response.message = ascii2native(response.message)
                verifyIsBindView.onVerifyResponse(response)
            }
        })
    }

    override fun resetPassword(mobile: String, accountName: String, password: String,
                                randomNum: String, modifyPwdView: ModifyPwdView) {
        val passwordMd5 = SysUtils.getMD5(password)
        // Resetting needs no token; it relies on the account name, the mobile and the SMS code
        // passed as randomNum.
        val req = ResetPwdReq(accountName, mobile, randomNum, passwordMd5)
        doGetAsync(baseUrl, "/api/v1/ResetPassword.ashx", ZyPresenter.FindPassWordMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                modifyPwd(string, modifyPwdView)
            }
        })
    }

    override fun sendLoginVerifyCode(mobile: String, verifyCodeView: VerifyCodeView) {
        val req = VerifyCodeReq(mobile)
        doGetAsync(baseUrl, "/api/v1/SendMobileLoginSMS.ashx", ZyPresenter.SendPhoneLoginCodeMethod, req,
                object : ZyCallback {
            override fun onUiThreadResponse(string: String) {
                // All four SMS senders and changeMobile steps 1 and 3 share this parser, so one
                // VerifyCodeView callback serves them all.
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    override fun sendBindMobileVerifyCode(mobile: String, verifyCodeView: VerifyCodeView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = BindMobileCodeReq(token, mobile)
        doGetAsync(baseUrl, "/api/v1/SendBindSMS.ashx", ZyPresenter.SendBindPhoneMSGMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    override fun sendRegisterVerifyCode(mobile: String, verifyCodeView: VerifyCodeView) {
        val req = RegisterCodeReq(mobile)
        doGetAsync(baseUrl, "/api/v1/SendRegisterSMS.ashx", ZyPresenter.RegGetVerifyCodeMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    override fun sendResetVerifyCode(mobile: String, accountName: String, verifyCodeView: VerifyCodeView) {
        val req = ResetVerifyCodeReq(accountName, mobile)
        doGetAsync(baseUrl, "/api/v1/SendResetPwdSMS.ashx", ZyPresenter.SendResetpasswordMSGMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    override fun verifyIDCard(idCardName: String, idCardNumber: String, verifyIdCardView: VerifyIdCardView) {
        val token = ZySDK.loginUser?.token ?: ""
        // Name and number are sent as given. Only the reply message is post-processed.
        val req = VerifyIdCardReq(token, idCardName, idCardNumber)
        doGetAsync(baseUrl, "/api/v1/BindIdentity.ashx", ZyPresenter.VerifyIdCard, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : VerifyIdCardRps = try {
                    gson.fromJson(string, VerifyIdCardRps::class.java) ?: VerifyIdCardRps("")
                }
                catch (e: java.lang.Exception) {
                    VerifyIdCardRps("")
                }
                response.message = ascii2native(response.message)
                verifyIdCardView.onVerifyIdCardResponse(response)
            }
        })
    }

    /**
     * First step of a mobile change: it asks for a code for the current mobile. Step 2 verifies
     * it, step 3 requests a code for the new mobile, and step 4 binds it. Each step needs the
     * stored token.
     */
    override fun changeMobileStep1(mobile: String, verifyCodeView: VerifyCodeView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = VerifyTokenReq(token, mobile)
        doGetAsync(baseUrl,"/api/v1/ChangeMobileStep1.ashx", ZyPresenter.BindBeforeCodeMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    override fun changeMobileStep2(mobile: String, code: String, bindVerifyView: BindVerifyView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = BindVerifyReq(code, mobile, token)
        doGetAsync(baseUrl,"/api/v1/ChangeMobileStep2.ashx", ZyPresenter.ChangeBindBeforeVerifyMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : BaseResponse = try {
                    // Verification uses a plain BaseResponse, so only its code and message tell
                    // the view whether to continue.
                    gson.fromJson(string, BaseResponse::class.java) ?: BaseResponse()
                }
                catch (e: java.lang.Exception) {
                    BaseResponse()
                }
                response.message = ascii2native(response.message)
                bindVerifyView.onBindVerifyResponse(response)
            }
        })
    }

    override fun changeMobileStep3(mobile: String, verifyCodeView: VerifyCodeView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = VerifyTokenReq(token, mobile)
        doGetAsync(baseUrl,"/api/v1/ChangeMobileStep3.ashx", ZyPresenter.ChangeBindCodeMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    override fun changeMobileStep4(mobile: String, code: String, bindView: BindMobileView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = BindVerifyReq(code, mobile, token)
        doGetAsync(baseUrl,"/api/v1/ChangeMobileStep3.ashx", ZyPresenter.ChangeBindMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                // Finishes through the same parser as bindMobile, so both bind paths report
                // through onBindMobileResponse.
                bindMobile(string, bindView)
            }
        })
    }

    override fun getBindInfo(bindInfoView: BindInfoView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = TokenReq(token)
        doGetAsync(baseUrl, "/api/v1/GetBindingStatus.ashx", ZyPresenter.GetBindState, req, object : ZyCallback {
            override fun onUiThreadResponse(string: String) {
                val response: BindInfoRps = try {
                    gson.fromJson(string, BindInfoRps::class.java) ?: BindInfoRps.create()
                } catch (e :Exception) {
                    BindInfoRps.create()
                }
                response.message = ascii2native(response.message)
                // Only code "1" replaces ZySDK.bindInfo. On a failure, the earlier cached state is
                // kept while the view still sees the failed response.
                if (response.code == "1") {
                    ZySDK.bindInfo = response
                }
                bindInfoView.onBindInfoResponse(response)
            }
        })
    }

    override fun mockRecharge(recharge: String, mockRechargeView: MockRechargeView) {
        val token = ZySDK.loginUser?.token ?: ""
        // recharge is passed through unchanged. Only the token is taken from the stored user.
        val req = MockPayReq(recharge, token)
        doGetAsync(baseUrl, "/api/v1/MockPay.ashx", ZyPresenter.RechargeMethod, req, object : ZyCallback{
            override fun onUiThreadResponse(string: String) {
                val response : MockRechargeRps = try {
                    gson.fromJson(string, MockRechargeRps::class.java) ?: MockRechargeRps("")
                } catch (e: Exception) {
                    MockRechargeRps("")
                }
                response.message = ascii2native(response.message)
                mockRechargeView.onRechargeResponse(response)
            }
        })
    }

    private fun antiAddiction() {
        val appInfo = ZySDK.appInfo
        // An app without appInfo sends an empty channelId. The request still goes out.
        val channelId = appInfo?.channelId ?: ""
        val req = AntiAddictionReq(channel, channelId)
        // antiAddiction, infoReport and checkRemain share one path, and the server can only tell
        // them apart by the method field that buildRequest writes into the JSON.
        doGetAsync(antiAddictionUrl, "/client/entrance", ZyPresenter.antiAddictionMethod, req, object : ZyCallback {
            override fun onUiThreadResponse(string: String) {
                val response : AntiAddictionRps = try {
                    gson.fromJson(string, AntiAddictionRps::class.java) ?: AntiAddictionRps("", "")
                } catch (e: Exception) {
                    AntiAddictionRps("", "")
                }
                // Stored whatever the code is, and without ascii2native. A failed request replaces
                // any earlier value with the empty fallback.
                ZySDK.antiAddiction = response
            }
        })
    }

    override fun infoReport(userId: String, identity: String, idNum: String, action: String,
                            infoReportView: InfoReportView) {
        val appInfo = ZySDK.appInfo
        val channelId = appInfo?.channelId ?: ""
        // The caller's user id, identity, id number and action are sent unchanged, together with
        // the fixed channel and the app's channelId.
        val req = InfoReportReq(userId, identity, idNum, action, channel, channelId)
        doGetAsync(antiAddictionUrl, "/client/entrance", ZyPresenter.infoReportMethod, req, object : ZyCallback {
            override fun onUiThreadResponse(string: String) {
                val response : BaseResponse = try {
                    gson.fromJson(string, BaseResponse::class.java) ?: BaseResponse()
                } catch (e: Exception) {
                    BaseResponse()
                }
                // The message is passed to the view raw, unlike on the baseUrl endpoints.
                infoReportView.onInfoReportResponse(response)
            }
        })
    }

    override fun checkRemain(userId: String, checkRemainView: CheckRemainView) {
        val appInfo = ZySDK.appInfo
        val channelId = appInfo?.channelId ?: ""
        // Needs only the user id. The token is not part of this request.
        val req = CheckRemainReq(userId, channel, channelId)
        doGetAsync(antiAddictionUrl, "/client/entrance", ZyPresenter.checkRemainMethod, req, object : ZyCallback {
            override fun onUiThreadResponse(string: String) {
                val response : CheckRemainRps = try {
                    gson.fromJson(string, CheckRemainRps::class.java) ?: CheckRemainRps("")
                } catch (e: Exception){
                    CheckRemainRps("")
                }
                // Like the other anti-addiction replies, its message field is not passed through
                // ascii2native.
                checkRemainView.onCheckRemainResponse(response)
            }
        })
    }

    /**
     * Shared by the public bindMobile and changeMobileStep4. An empty or malformed body becomes a
     * default BaseResponse, so onBindMobileResponse is always called.
     */
    private fun bindMobile(string : String, bindView : BindMobileView) {
        val response : BaseResponse = try {
            gson.fromJson(string, BaseResponse::class.java) ?: BaseResponse()
        }
        catch (e: java.lang.Exception) {
            BaseResponse()
        }
        response.message = ascii2native(response.message)
        bindView.onBindMobileResponse(response)
    }

    /**
     * Every failure is reduced to a default BaseResponse, so the view has to rely on that object's
     * code and message instead of an exception.
     */
    private fun sendVerifyCode(string : String, verifyCodeView : VerifyCodeView) {
        val response : BaseResponse = try {
            gson.fromJson(string, BaseResponse::class.java) ?: BaseResponse()
        }
        catch (e: java.lang.Exception) {
            BaseResponse()
        }
        response.message = ascii2native(response.message)
        verifyCodeView.onVerifyCodeResponse(response)
    }

    /**
     * Shared by modifyPassword and resetPassword. Both report through onModifyPwdResponse.
     */
    private fun modifyPwd(string : String, modifyPwdView : ModifyPwdView) {
        val response : BaseResponse = try {
            gson.fromJson(string, BaseResponse::class.java) ?: BaseResponse()
        }
        catch (e: java.lang.Exception) {
            BaseResponse()
        }
        response.message = ascii2native(response.message)
        modifyPwdView.onModifyPwdResponse(response)
    }

    /**
     * Single sink for all login, register and third-party replies. It decides whether the reply
     * becomes the session user that token-based calls read.
     */
    private fun loginCallback(string : String, action : String, loginType: String, loginView : LoginView) {
        val loginResponse : LoginResponse = try {
            gson.fromJson(string, LoginResponse::class.java) ?: LoginResponse.create()
        }
        catch (e: java.lang.Exception) {
            LoginResponse.create()
        }
        loginResponse.message = ascii2native(loginResponse.message)
        // Both conditions are required. With any other action, such as a bind, or any other code,
        // the stored user and the persisted copy are left alone.
        if (action == "1" && loginResponse.code == "1") {
            // A reported "3" is stored as "0". Every other value is kept as it is.
            loginResponse.isidverify = if (loginResponse.isidverify == "3") "0" else loginResponse.isidverify
            // The caller's type is stamped onto the response before it is stored, so the persisted
            // user records how it logged in.
            loginResponse.loginType = loginType
            // Set before saving and before the view callback, so the view already sees the new
            // user in ZySDK.loginUser.
            ZySDK.loginUser = loginResponse
            // If storePresenter is null, the user is kept only in memory for this run.
            ZySDK.storePresenter?.saveLoginUser(loginResponse)
        }
        // Called for every outcome, including the default object from a failed request.
        loginView.onLoginResponse(loginResponse)
    }
    
    //-----------------------------------Inner class-----------------------------------------------------
    internal interface ZyCallback {
        /**
         * Always runs on the handler's looper thread. It receives the raw body text, or "" when
         * the call failed or had no body.
         */
        fun onUiThreadResponse(string : String)
    }
}
