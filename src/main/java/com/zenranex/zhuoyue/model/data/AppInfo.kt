package com.zenranex.zhuoyue.model.data

/**
 * 应用信息，由接入方在 ZySDK.init 时传入
 */
data class AppInfo(
    val appId: String,
    // 请求签名用的密钥
    val appKey: String,
    val gameId: String,
    val channelId: String
)
