package com.zenranex.zhuoyue.model.utils

import android.content.Context
import android.util.Base64
import com.zenranex.zhuoyue.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private const val UNBOUND = "未绑定"

// 身份证前 17 位的加权因子与校验码(余数 0-10 对应的字符)
private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
private const val ID_CHECK_CODES = "10X98765432"

/**
 * 大陆手机号：1 开头，第二位 3-9，共 11 位
 */
fun isMobile(mobile: String): Boolean = "^1[3-9]\\d{9}$".toRegex().matches(mobile)

/**
 * The extension and top-level function would share the JVM signature isMobile(String), so they
 * need different names.
 */
@JvmName("isMobileExt")
fun String.isMobile(): Boolean = isMobile(this)

/**
 * A property named isMobile gets a getter also named isMobile, which would clash with the
 * functions.
 */
@get:JvmName("isMobileProp")
val String.isMobile: Boolean
    get() = isMobile(this)

fun isEmail(email: String): Boolean =
    "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$".toRegex().matches(email)

/**
 * 校验 18 位身份证号：格式、出生日期与第 18 位校验码。Returns "" when valid, otherwise the reason.
 * The last character must be an upper-case X when it is not a digit.
 */
fun isIDCardValidate(idCard: String): String {
    // The 18th character must be a digit or an upper-case X. A lower-case x fails here.
    if (!"^\\d{17}[\\dX]$".toRegex().matches(idCard)) return "身份证号码应为18位，最后一位可为X"
    val birthday = idCardBirthday(idCard)
    // A date that does not exist, one before 1900, or one after now is rejected.
    if (birthday == null || birthday.get(Calendar.YEAR) < 1900 || birthday.after(Calendar.getInstance())) {
        return "身份证号码出生日期无效"
    }
    var sum = 0
    // Subtracting '0' gives each digit's value, which is then weighted.
    for (i in 0 until 17) sum += (idCard[i] - '0') * ID_WEIGHTS[i]
    // Example: a weighted sum of 200 gives 200 % 11 = 2, so the 18th character must be
    // ID_CHECK_CODES[2], 'X'.
    if (ID_CHECK_CODES[sum % 11] != idCard[17]) return "身份证号码校验码错误"
    return ""
}

/**
 * 按身份证号中的出生日期判断是否已满 18 周岁；日期无效时按未成年处理
 */
fun isAdult(idCard: String): Boolean {
    // A number with no usable birth date counts as under age.
    val birthday = idCardBirthday(idCard) ?: return false
    birthday.add(Calendar.YEAR, 18)
    // The birth date plus 18 years must not be after now, so a person counts as adult on their
    // 18th birthday itself.
    return !birthday.after(Calendar.getInstance())
}

private fun idCardBirthday(idCard: String): Calendar? {
    // substring(6, 14) needs at least 14 characters.
    if (idCard.length < 14) return null
    // Strict parsing rejects dates such as month 13 or day 32 instead of rolling them over.
    val format = SimpleDateFormat("yyyyMMdd", Locale.CHINA).apply { isLenient = false }
    val date = try {
        format.parse(idCard.substring(6, 14))
    } catch (e: ParseException) {
        null
    } ?: return null
    return Calendar.getInstance().apply { time = date }
}

/**
 * 把 \uXXXX 转义还原为字符，其余文字不变
 */
fun ascii2native(ascii: String): String =
    "\\\\u([0-9a-fA-F]{4})".toRegex().replace(ascii) { it.groupValues[1].toInt(16).toChar().toString() }

/**
 * Base64 (UTF-8) 编码，不换行
 */
fun baseEncode(text: String): String =
    Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

/**
 * DEFAULT accepts line breaks in the input. Text that is not Base64 makes Base64.decode throw
 * IllegalArgumentException.
 */
fun baseDecode(text: String): String = String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8)

/**
 * This name avoids a clash with baseDecode(String) in the compiled class.
 */
@JvmName("baseDecodeExt")
fun String.baseDecode(): String = baseDecode(this)

/**
 * 秒级时间戳格式化为 yyyy-MM-dd HH:mm:ss
 */
fun formatTime(time: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(time * 1000))

/**
 * 绑定手机显示：11 位号码隐藏中间 4 位，空号码显示未绑定
 */
fun toFormatMobile(mobile: String, context: Context): String = when {
    mobile.isEmpty() -> UNBOUND
    // Only 11-character numbers are masked: the first 3 and last 4 characters are passed to the
    // resource format. Any other length is shown unchanged.
    mobile.length == 11 -> String.format(
        context.resources.getString(R.string.zhuoyue_bind_mobile),
        mobile.substring(0, 3), mobile.substring(7)
    )
    else -> mobile
}

/**
 * 第三方绑定显示：已绑定显示昵称，否则显示未绑定
 */
fun toBindName(name: String): String = name.ifEmpty { UNBOUND }
