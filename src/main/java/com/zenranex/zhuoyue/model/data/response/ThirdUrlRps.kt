package com.zenranex.zhuoyue.model.data.response

/**
 * 第三方登录页地址，desc 为 Base64 编码的 URL，解码后再交给页面
 */
class ThirdUrlRps(var desc: String = "") : BaseResponse()
