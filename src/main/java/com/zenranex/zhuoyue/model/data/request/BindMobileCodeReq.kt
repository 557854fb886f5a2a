/*
 * As a data class, equals, hashCode and toString ignore the inherited version, method, ip and mac.
 */
package com.zenranex.zhuoyue.model.data.request

data class BindMobileCodeReq(val token: String, val bind: String) : BaseRequest()
