/*
 * Writes debug logs under one SDK tag, called directly or on a String.
 */
package com.zenranex.zhuoyue.model.utils

import android.util.Log

private const val TAG = "zhuoyue"

/**
 * SDK 日志
 */
fun zyLog(msg: String) {
    Log.d(TAG, msg)
}

@JvmName("zyLogExt")
fun String.zyLog() = zyLog(this)
