/*
 * Reply to init. settings stays null when the JSON omits it, so readers must handle its absence.
 * create() gives an empty reply with no settings.
 */
package com.zenranex.zhuoyue.model.data.response

/**
 * 初始化返回，settings 为后台开关
 */
class InitResponse(
    val settings: Settings? = null
) : BaseResponse() {

    /**
     * disableLogin holds "qq", "weixin", "weibo"; disablePay holds "weixin", "zhifubao".
     * guestMode "on" shows the quick login; identity is "on", "force" or anything else for no
     * real-name check.
     */
    class Settings(
        val disableLogin: List<String> = listOf(),
        val disablePay: List<String> = listOf(),
        val guestMode: String = "",
        val identity: String = ""
    )

    companion object {
        fun create(): InitResponse {
            return InitResponse()
        }
    }
}
