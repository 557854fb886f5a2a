/*
 * Holds randomnum and mobile; the inherited fields are set separately after construction.
 */
package com.zenranex.zhuoyue.model.data.request

data class MobileLoginReq(val randomnum: String, val mobile: String) : BaseRequest()
