/*
 * Connector helpers: read an application meta-data value as text ("" when absent) and write debug
 * logs under one tag.
 */
package com.zenranex.connector.base.model

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

private const val TAG = "ldConnector"

/*
 * 读取application的meta-data，没有时返回空字符串
 * */
fun getMetaData(context: Context, key: String): String {
    val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    return info.metaData?.get(key)?.toString() ?: ""
}

fun ldLog(msg: String) {
    Log.d(TAG, msg)
}
