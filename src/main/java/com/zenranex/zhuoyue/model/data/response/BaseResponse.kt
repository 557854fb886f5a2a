package com.zenranex.zhuoyue.model.data.response

/**
 * 接口返回基类。Every parameter has a default, so Gson builds responses through the no-argument
 * constructor and a field missing from the JSON keeps its default. Code "1" is success.
 */
open class BaseResponse(
    var code: String = "",
    var message: String = ""
)
