/*
 * Device helpers: a UTF-8 MD5 hex digest, the MAC and IPv4 address found by scanning network
 * interfaces, meta-data read as text, a device summary, and a device id. The id falls back to a
 * UUID that is stored once and reused. Each lookup returns "" when nothing is found, so callers
 * always get a string.
 */
package com.zenranex.zhuoyue.model.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.UUID

object SysUtils {

    /**
     * 32 位小写 MD5，按 UTF-8 取字节
     */
    fun getMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * wlan0 的 MAC，没有时取第一个非回环网卡的；都没有时为空串
     */
    fun getMacAddress(): String {
        // getNetworkInterfaces can return null, which gives "".
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: return ""
        // wlan0 comes first. Otherwise the first non-loopback interface that has a hardware
        // address is used.
        val nif = interfaces.find { it.name == "wlan0" }
            ?: interfaces.find { !it.isLoopback && it.hardwareAddress != null }
        // Example: bytes 0A 1B 2C 3D 4E 5F become "0A:1B:2C:3D:4E:5F".
        return nif?.hardwareAddress?.joinToString(":") { "%02X".format(it) } ?: ""
    }

    /**
     * 第一个非回环的 IPv4 地址，没有时为空串
     */
    fun getIpAddress(): String {
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: return ""
        // Addresses from all interfaces are searched together, in interface order.
        return interfaces.flatMap { it.inetAddresses.toList() }
            .find { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: ""
    }
}

/**
 * 读取 application 的 meta-data，数字等非字符串值也按文字返回，没有时为空串
 */
fun getMetaData(context: Context, key: String): String {
    val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    // metaData is null when the application declares no meta-data, which gives "".
    return info.metaData?.get(key)?.toString() ?: ""
}

/**
 * The extension and top-level function would both compile to getMetaData(Context, String).
 */
@JvmName("getMetaDataExt")
fun Context.getMetaData(key: String): String = getMetaData(this, key)

/**
 * 设备型号、系统版本与屏幕分辨率
 */
fun getPhoneInfo(context: Context): String {
    val metrics = context.resources.displayMetrics
    // Example result: "MANUFACTURER MODEL|Android RELEASE|1080x2340".
    return "${Build.MANUFACTURER} ${Build.MODEL}|Android ${Build.VERSION.RELEASE}|${metrics.widthPixels}x${metrics.heightPixels}"
}

/**
 * 设备标识：ANDROID_ID；取不到时生成一个 UUID 并保存，之后一直用它
 */
fun getDeviceId(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    if (!androidId.isNullOrEmpty()) return androidId
    val sp = context.getSharedPreferences("zhuoyue_sdk", Context.MODE_PRIVATE)
    // The UUID is stored on first use, so later calls return the same id until the app's data is
    // cleared.
    return sp.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        sp.edit().putString("device_id", it).apply()
    }
}
