/*
 * Serves HTTP on the loopback address through a single context: answer runs route while holding
 * the instance lock, so requests and the test hooks lastCode, markPaid and account reach the
 * in-memory accounts, codes, orders and online maps one at a time, and the reply map is then
 * written as JSON. route passes /ld/ paths to ld with no sign check. Every other path needs a
 * known appid and a matching sign, and any exception raised while handling it becomes code "0".
 * backend serves sign-up, login and password-reset calls before it looks at the token. Every later
 * call needs an account whose token matches, and since login issues a new token each time, an
 * older token then gets code "5".
 */
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

/*
 * 服务端替身：拿不到的三个服务由这一个小服务器代替，照调用方的代码写成，数据都在内存里。
 * A stand-in for the servers that can't be had, written from their callers, doing their work for real:
 *  - the SDK backend: GET /api/v1/<Name>.ashx?data=<URL-encoded JSON>&appid=<appId>&sign=<md5> (ZyPresenterImpl);
 *  - the anti-addiction service: GET /client/entrance, same form, method "200", "203" or "204" in the JSON;
 *  - the channel (ld) server of the connector: GET /ld/login and /ld/order (BaseConnector).
 * sign = MD5(appKey + appId + X), X being the URL-encoded data or the raw JSON: both are accepted. An unknown
 * appid or a wrong sign is refused with code "0".
 * Backend messages are sent as \uXXXX escapes (the SDK runs ascii2native on them); productname, productdesc
 * and the desc of Pay / ThirdLogin are Base64 (UTF-8). Codes: "1" success, "0" refused, "5" unknown or replaced
 * token (message 登录信息已过期，请重新登录), "2" Buy with too few coins.
 * Real-name state, LoginResponse.isidverify: "0" no record, "1" adult, "2" minor.
 * ld identity, which the connector hands to ZySDK.reportResume where "1" starts the remaining-time timer:
 * "1" for a minor by the account's id record, "0" for an adult or an account without a record; idnum is the
 * record's number or "". The ld userId is "ld" + the SDK accountid.
 * Sign-in services are not rebuilt: a third-party code (or token) stands for the third-party user.
 * Alipay / WeChat recharges stay unpaid until markPaid; MockPay credits at once. Coins: 100 a yuan. Log times
 * are epoch seconds.
 */
class StandInServer(
    port: Int,
    private val apps: Map<String, String>, // appId -> appKey
    @Volatile var fcmMinutes: Int = 90, // 每个用户每天可在线的分钟数
    productsFile: File = File("stubs/server/products.json")
) {
    /** Initialize 返回的 settings，测试可以改 */
    val settings: MutableMap<String, Any> = mutableMapOf(
        "disableLogin" to listOf<String>(), "disablePay" to listOf<String>(),
        "guestMode" to "on", "identity" to "on"
    )

    /** 防沉迷配置（method 200） */
    val fcm: MutableMap<String, String> = mutableMapOf("fcm_enable" to "1", "fcm_interval" to "1")

    class Account(val accountid: String) {
        val name = "zy$accountid"
        var mobile = ""
        var email = ""
        var password = "" // md5, as the SDK sends it
        var deviceId = "" // guest accounts
        var token = ""
        var coin = 0
        var idName = ""
        var idNumber = ""
        var changeVerified = false // ChangeMobileStep2 passed, rebind allowed
        val third = HashMap<String, Pair<String, String>>() // qq / weixin / weibo -> (third-party id, nickname)
        val payLog = ArrayList<Map<String, String>>() // newest first
        val buyLog = ArrayList<Map<String, String>>()
    }

    private class Product(val id: String = "", val name: String = "", val desc: String = "", val price: Int = 0)
    private class Recharge(val account: Account, var charge: Int = 0, var paytype: String = "", var paid: Boolean = false)
    private class Online(var day: LocalDate = LocalDate.now(), var used: Long = 0, var since: Long = 0)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val products = gson.fromJson(productsFile.readText(), Array<Product>::class.java).toList()
    private val accounts = ArrayList<Account>()
    private val codes = HashMap<String, String>() // mobile -> code sent and not yet used
    private val orders = HashMap<String, Recharge>()
    private val online = HashMap<String, Online>() // anti-addiction uid -> today's online time
    private val ldSessions = HashMap<String, String>() // ld userId -> sessionId
    private var seq = 0

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { answer(it) }
    }
    val port: Int get() = server.address.port

    fun start() = server.start()

    fun stop() = server.stop(1) // lets an answer being written finish

    /** 发到该手机、还没用掉的验证码 */
    @Synchronized
    fun lastCode(mobile: String): String? = codes[mobile]

    /** 支付宝/微信充值由测试标记已支付：给账号加币并记充值记录 */
    @Synchronized
    fun markPaid(order: String): Boolean {
        val o = orders[order] ?: return false
        if (o.charge <= 0 || o.paid) return false
        o.paid = true
        credit(o.account, order, o.charge, o.paytype)
        return true
    }

    /** 按账号名、手机、邮箱或 accountid 找账号 */
    @Synchronized
    fun account(name: String): Account? = find(name) ?: accounts.find { it.accountid == name }

    private fun answer(ex: HttpExchange) {
        val reply = synchronized(this) { route(ex.requestURI.path, query(ex.requestURI.rawQuery)) }
        val bytes = gson.toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, q: Map<String, String>): MutableMap<String, Any?> {
        if (path.startsWith("/ld/")) return ld(path, q)
        val api = path.startsWith("/api/v1/") && path.endsWith(".ashx")
        val appId = q["appid"] ?: ""
        val appKey = apps[appId]
        val data = q["data"] ?: ""
        val reply = try {
            when {
                !api && path != "/client/entrance" -> fail("0", "接口不存在")
                appKey == null -> fail("0", "应用不存在")
                listOf(URLEncoder.encode(data, "utf-8"), data)
                    .none { md5(appKey + appId + it).equals(q["sign"], true) } -> fail("0", "签名错误")
                api -> backend(path.removePrefix("/api/v1/").removeSuffix(".ashx"),
                    JsonParser.parseString(data).asJsonObject, appId, appKey)
                else -> antiAddiction(JsonParser.parseString(data).asJsonObject)
            }
        } catch (e: Exception) {
            fail("0", "请求有误")
        }
        if (api) reply["message"] = escape(reply["message"] as String)
        return reply
    }

    private fun backend(name: String, r: JsonObject, appId: String, appKey: String): MutableMap<String, Any?> {
        // 不需要登录的接口
        when (name) {
            "Initialize" -> return ok("", "settings" to settings)
            "SendRegisterSMS" -> return if (byMobile(r.s("bind")) != null) fail("0", "该手机号已注册") else sms(r.s("bind"))
            "Register" -> {
                val m = r.s("accountname")
                return when {
                    byMobile(m) != null -> fail("0", "该手机号已注册")
                    r.s("password").isEmpty() -> fail("0", "密码不能为空")
                    !useCode(m, r.s("randomnum")) -> fail("0", "验证码错误")
                    else -> login(newAccount().apply { mobile = m; password = r.s("password") }, "注册成功")
                }
            }
            "SendMobileLoginSMS" -> return sms(r.s("mobile"))
            "MobileLogin" -> {
                val m = r.s("mobile")
                if (!useCode(m, r.s("randomnum"))) return fail("0", "验证码错误")
                return login(byMobile(m) ?: newAccount().apply { mobile = m }, "登录成功")
            }
            "Login" -> {
                val a = find(r.s("accountname"))
                return if (a == null || a.password.isEmpty() || a.password != r.s("password")) fail("0", "账号或密码错误")
                else login(a, "登录成功")
            }
            "QuickLogin" -> {
                val d = r.s("deviceid")
                if (settings["guestMode"] != "on") return fail("0", "游客登录未开放")
                if (d.isEmpty()) return fail("0", "设备号为空")
                return login(accounts.find { it.deviceId == d } ?: newAccount().apply { deviceId = d }, "登录成功")
            }
            "ThirdVerify" -> return thirdVerify(r)
            "ThirdLogin" -> {
                if (r.s("type") != "1") return fail("0", "不支持的登录方式")
                val url = "https://api.weibo.com/oauth2/authorize?client_id=$appId&response_type=code&redirect_uri=" +
                        URLEncoder.encode(WEIBO_DONE, "utf-8")
                return ok("", "desc" to b64(url))
            }
            "IsBindMobile" -> {
                val a = find(r.s("accountname")) ?: return fail("0", "账号不存在")
                return ok("", "isbind" to if (a.mobile.isEmpty()) 0 else 1, "mobile" to a.mobile)
            }
            "SendResetPwdSMS", "ResetPassword" -> {
                val a = find(r.s("accountname"))
                if (a == null || a.mobile.isEmpty() || a.mobile != r.s("bind")) return fail("0", "该账号未绑定此手机号")
                if (name == "SendResetPwdSMS") return sms(a.mobile)
                if (r.s("password").isEmpty()) return fail("0", "密码不能为空")
                if (!useCode(a.mobile, r.s("randomnum"))) return fail("0", "验证码错误")
                a.password = r.s("password")
                return ok("密码重置成功")
            }
        }
        val a = r.s("token").let { t -> accounts.find { t.isNotEmpty() && it.token == t } } ?: return fail("5", EXPIRED)
        return when (name) {
            "VerifyToken" -> user(a, "登录成功")
            "SendBindSMS", "BindMobile" -> {
                val m = r.s("bind")
                when {
                    a.mobile.isNotEmpty() -> fail("0", "已绑定手机")
                    byMobile(m) != null -> fail("0", "该手机号已被绑定")
                    name == "SendBindSMS" -> sms(m)
                    !useCode(m, r.s("randomnum")) -> fail("0", "验证码错误")
                    else -> {
                        a.mobile = m
                        if (r.s("resetpassword") == "true" && r.s("password").isNotEmpty()) a.password = r.s("password")
                        ok("绑定成功")
                    }
                }
            }
            "ModifyPassword" -> when {
                a.password.isEmpty() || a.password != r.s("password") -> fail("0", "原密码错误")
                r.s("newpassword").isEmpty() -> fail("0", "新密码不能为空")
                else -> ok("密码修改成功").also { a.password = r.s("newpassword") }
            }
            "ChangeMobileStep1", "ChangeMobileStep2" -> when {
                a.mobile.isEmpty() || a.mobile != r.s("mobile") -> fail("0", "手机号与绑定手机不一致")
                name == "ChangeMobileStep1" -> sms(a.mobile)
                !useCode(a.mobile, r.s("randomnum")) -> fail("0", "验证码错误")
                else -> ok("验证成功").also { a.changeVerified = true }
            }
            "ChangeMobileStep3" -> {
                val m = r.s("mobile")
                when {
                    !a.changeVerified -> fail("0", "请先验证原手机")
                    byMobile(m) != null -> fail("0", "该手机号已被绑定")
                    r.s("method") == "37" -> sms(m)
                    r.s("method") != "38" -> fail("0", "接口不存在")
                    !useCode(m, r.s("randomnum")) -> fail("0", "验证码错误")
                    else -> ok("绑定成功").also { a.mobile = m; a.changeVerified = false }
                }
            }
            "BindIdentity" -> {
                val id = r.s("idcardnum").uppercase()
                when {
                    a.idNumber.isNotEmpty() -> fail("0", "已实名认证")
                    r.s("idcardname").isBlank() -> fail("0", "姓名不能为空")
                    !validId(id) -> fail("0", "身份证号码错误")
                    else -> {
                        a.idName = r.s("idcardname")
                        a.idNumber = id
                        ok(if (adult(id)) "实名认证成功，已成年" else "实名认证成功，未成年，已纳入防沉迷系统",
                            "loginResult" to "1")
                    }
                }
            }
            "GetBindingStatus" -> ok("", "mobile" to a.mobile, "qq" to nick(a, "qq"),
                "weixin" to nick(a, "weixin"), "weibo" to nick(a, "weibo"))
            "GetUserCoins" -> ok("", "coin" to a.coin, "rate" to RATE)
            "CreateOrder" -> newId("R").let { orders[it] = Recharge(a); ok("", "order" to it) }
            "GetProduct" -> {
                val p = products.find { it.id == r.s("productid") } ?: return fail("0", "商品不存在")
                ok("", "productid" to p.id, "productname" to b64(p.name), "productdesc" to b64(p.desc),
                    "productprice" to p.price.toString())
            }
            "Buy" -> {
                val p = products.find { it.id == r.s("productid") } ?: return fail("0", "商品不存在")
                if (a.coin < p.price) return fail("2", "卓越币余额不足")
                a.coin -= p.price
                a.buyLog.add(0, mapOf("coin" to p.price.toString(), "date" to (now() / 1000).toString(),
                    "orderid" to r.s("order"), "pname" to p.name, "pnum" to "1"))
                ok("购买成功", "order" to r.s("order"), "coin" to a.coin.toString())
            }
            "Pay" -> pay(a, r, appId, appKey)
            "MockPay" -> {
                val charge = r.s("charge").toIntOrNull() ?: 0
                if (charge <= 0) return fail("0", "充值金额错误")
                val id = newId("M")
                credit(a, id, charge, "0")
                ok("充值成功", "order" to id)
            }
            "GetPayLog" -> page(a.payLog, r)
            "GetBuyLog" -> page(a.buyLog, r)
            else -> fail("0", "接口不存在")
        }
    }

    // action "1" 登录（没有就建账号），"2" 绑定到 platformid 指定的账号
    private fun thirdVerify(r: JsonObject): MutableMap<String, Any?> {
        val type = THIRD[r.s("type")] ?: return fail("0", "不支持的登录方式")
        // QQ 以 other 的 access token 代表用户；微信、微博要非空的 code
        val key = if (r.s("type") == "8") r.s("other") else r.s("code")
        if (key.isEmpty()) return fail("0", "授权失败")
        val owner = accounts.find { it.third[type]?.first == key }
        val nickname = NAMES[type] + md5(key).takeLast(4)
        if (r.s("action") == "2") {
            val a = accounts.find { it.accountid == r.s("platformid") } ?: return fail("0", "账号不存在")
            if (owner != null && owner != a) return fail("0", "该第三方账号已绑定其他账号")
            a.third[type] = key to nickname
            return user(a, "绑定成功")
        }
        return login(owner ?: newAccount().apply { third[type] = key to nickname }, "登录成功")
    }

    // 充值下单：CreateOrder 给的订单，支付宝(11)返回 Base64 订单信息，微信(41)返回预支付参数
    private fun pay(a: Account, r: JsonObject, appId: String, appKey: String): MutableMap<String, Any?> {
        val order = r.s("order")
        val o = orders[order]
        val charge = r.s("charge").toIntOrNull() ?: 0
        if (o == null || o.account != a || o.charge > 0) return fail("0", "订单无效")
        if (charge <= 0) return fail("0", "充值金额错误")
        val reply = when (r.s("chargechannel")) {
            "11" -> {
                val info = "app_id=$appId&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=$order" +
                        "&total_amount=${String.format(Locale.ROOT, "%.2f", charge.toDouble() / RATE)}&subject=" +
                        URLEncoder.encode("${charge}卓越币", "utf-8")
                o.paytype = "1"
                ok("", "desc" to b64(info))
            }
            "41" -> {
                val w = r.getAsJsonObject("weixinpay") ?: JsonObject()
                val wx = sortedMapOf("appid" to w.s("weixinappid"), "partnerid" to w.s("mchid"),
                    "prepayid" to "wx$order", "noncestr" to uuid(), "timestamp" to (now() / 1000).toString(),
                    "package" to "Sign=WXPay")
                wx["sign"] = md5(wx.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=$appKey").uppercase()
                o.paytype = "13"
                ok("", "weixinparam" to wx)
            }
            else -> return fail("0", "不支持的支付方式")
        }
        o.charge = charge
        return reply
    }

    // 203 上报上线(i)/下线(o)，按天累计在线时长；204 返回当天剩余分钟
    private fun antiAddiction(r: JsonObject): MutableMap<String, Any?> {
        if (r.s("method") == "200") return ok("", *fcm.toList().toTypedArray())
        val uid = r.s("uid")
        if (uid.isEmpty()) return fail("0", "用户为空")
        val now = now()
        val o = online.getOrPut(uid) { Online() }
        if (o.day != LocalDate.now()) {
            o.day = LocalDate.now()
            o.used = 0
            if (o.since != 0L) o.since = now
        }
        return when (r.s("method")) {
            "203" -> when (r.s("action")) {
                "i" -> ok("").also { if (o.since == 0L) o.since = now }
                "o" -> ok("").also { if (o.since != 0L) o.used += now - o.since; o.since = 0 }
                else -> fail("0", "未知操作")
            }
            "204" -> {
                val used = (o.used + if (o.since != 0L) now - o.since else 0) / 60000
                ok("", "remain" to maxOf(0L, fcmMinutes - used).toString())
            }
            else -> fail("0", "未知方法")
        }
    }

    private fun ld(path: String, q: Map<String, String>): MutableMap<String, Any?> = when (path) {
        "/ld/login" -> {
            val a = accounts.find { it.accountid == q["uid"] }
            if (a == null || a.token.isEmpty() || a.token != q["session"]) fail("0", "登录校验失败")
            else {
                val userId = "ld${a.accountid}"
                val session = uuid()
                ldSessions[userId] = session
                val minor = a.idNumber.isNotEmpty() && !adult(a.idNumber)
                ok("", "userId" to userId, "sessionId" to session, "identity" to if (minor) "1" else "0",
                    "idnum" to a.idNumber)
            }
        }
        "/ld/order" -> {
            val userId = q["userid"] ?: ""
            if (userId.isEmpty() || ldSessions[userId] != q["sessionid"]) fail("0", "会话无效")
            else newId("LD").let { ok("", "orderId" to it, "order" to it) }
        }
        else -> fail("0", "接口不存在")
    }

    private fun login(a: Account, message: String): MutableMap<String, Any?> {
        a.token = uuid()
        return user(a, message)
    }

    private fun user(a: Account, message: String) = ok(message, "accountid" to a.accountid, "token" to a.token,
        "realaccountname" to a.name, "mobile" to a.mobile,
        "thirdnickname" to a.third.values.firstOrNull()?.second, // null: not sent, the SDK keeps what it had
        "isidverify" to when { a.idNumber.isEmpty() -> "0"; adult(a.idNumber) -> "1"; else -> "2" })

    private fun credit(a: Account, order: String, charge: Int, paytype: String) {
        a.coin += charge
        a.payLog.add(0, mapOf("coin" to charge.toString(), "money" to charge.toString(), "paytype" to paytype,
            "date" to (now() / 1000).toString(), "orderid" to order))
    }

    // pageindex 从 0 开始
    private fun page(log: List<Map<String, String>>, r: JsonObject): MutableMap<String, Any?> {
        val size = (r.s("pagesize").toIntOrNull() ?: 30).coerceAtLeast(1)
        val index = (r.s("pageindex").toIntOrNull() ?: 0).coerceAtLeast(0)
        return ok("", "count" to log.size, "info" to log.drop(index * size).take(size))
    }

    private fun sms(mobile: String): MutableMap<String, Any?> {
        if (!MOBILE.matches(mobile)) return fail("0", "手机号格式错误")
        codes[mobile] = Random.nextInt(1000000).toString().padStart(6, '0')
        return ok("验证码已发送")
    }

    private fun useCode(mobile: String, code: String): Boolean =
        (code.isNotEmpty() && codes[mobile] == code).also { if (it) codes.remove(mobile) }

    // 18 位身份证：出生日期有效且校验位正确
    private fun validId(id: String): Boolean {
        if (!Regex("\\d{17}[\\dX]").matches(id)) return false
        val birth = try {
            LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE)
        } catch (e: Exception) {
            return false
        }
        val sum = (0 until 17).sumOf { (id[it] - '0') * ID_WEIGHTS[it] }
        return !birth.isAfter(LocalDate.now()) && "10X98765432"[sum % 11] == id[17]
    }

    private fun adult(id: String) =
        !LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE).plusYears(18).isAfter(LocalDate.now())

    private fun find(name: String) =
        if (name.isEmpty()) null else accounts.find { it.name == name || it.mobile == name || it.email == name }

    private fun byMobile(mobile: String) = if (mobile.isEmpty()) null else accounts.find { it.mobile == mobile }

    private fun nick(a: Account, type: String) = a.third[type]?.second ?: ""

    private fun newAccount() = Account((100001 + accounts.size).toString()).also { accounts.add(it) }

    private fun newId(prefix: String) = "$prefix${System.currentTimeMillis()}${++seq}"

    private fun ok(message: String, vararg fields: Pair<String, Any?>) =
        mutableMapOf<String, Any?>("code" to "1", "message" to message, *fields)

    private fun fail(code: String, message: String) = mutableMapOf<String, Any?>("code" to code, "message" to message)

    private fun JsonObject.s(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun query(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
    }

    private fun decode(s: String) = URLDecoder.decode(s, "utf-8")

    private fun escape(s: String) = buildString {
        s.forEach { if (it.code < 128) append(it) else append("\\u%04x".format(it.code)) }
    }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun uuid() = UUID.randomUUID().toString().replace("-", "")

    private fun now() = System.currentTimeMillis()

    companion object {
        const val RATE = 100 // 1 元兑换的卓越币
        const val EXPIRED = "登录信息已过期，请重新登录"
        private const val WEIBO_DONE = "http://sdk.gamesdk.example/pages/ThirdParty/weibo.html"
        private val MOBILE = Regex("1\\d{10}")
        private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        private val THIRD = mapOf("1" to "weibo", "7" to "weixin", "8" to "qq")
        private val NAMES = mapOf("weibo" to "微博用户", "weixin" to "微信用户", "qq" to "QQ用户")
    }
}
