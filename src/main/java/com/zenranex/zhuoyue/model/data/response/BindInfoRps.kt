/*
 * Reply with the bound phone and third-party names. create() gives an all-empty reply.
 */
package com.zenranex.zhuoyue.model.data.response

/**
 * 绑定信息：已绑定的手机号与第三方昵称，未绑定为空串
 */
class BindInfoRps(
    val mobile: String = "",
    val qq: String = "",
    val weixin: String = "",
    val weibo: String = ""
) : BaseResponse() {
    companion object {
        fun create(): BindInfoRps {
            return BindInfoRps()
        }
    }
}
