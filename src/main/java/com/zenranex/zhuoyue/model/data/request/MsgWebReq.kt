package com.zenranex.zhuoyue.model.data.request

/**
 * @Description: 消息web地址
 */
data class MsgWebReq(
        val time:Long//时间戳
): BaseRequest()
