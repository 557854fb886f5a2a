package com.zenranex.zhuoyue.model.data.response

/**
 * 剩余在线时长，"0" 表示需要下线
 */
class CheckRemainRps(val remain: String = "") : BaseResponse()
