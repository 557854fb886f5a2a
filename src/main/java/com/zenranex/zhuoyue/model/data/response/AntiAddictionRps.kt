package com.zenranex.zhuoyue.model.data.response

/**
 * 防沉迷配置：fcm_enable "1" 开启上报，fcm_interval 为检测间隔(分钟)
 */
class AntiAddictionRps(
    val fcm_enable: String = "",
    val fcm_interval: String = ""
) : BaseResponse()
