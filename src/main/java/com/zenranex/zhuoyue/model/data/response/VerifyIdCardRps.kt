package com.zenranex.zhuoyue.model.data.response

/**
 * 实名认证结果，loginResult "1" 时以当前用户完成登录
 */
class VerifyIdCardRps(val loginResult: String = "") : BaseResponse()
