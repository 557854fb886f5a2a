/*
 * Three-string request; copy() builds a new instance whose base fields reset to their empty
 * defaults.
 */
package com.zenranex.zhuoyue.model.data.request

data class BindVerifyReq(val randomnum: String, val mobile: String, val token: String) :
    BaseRequest()
