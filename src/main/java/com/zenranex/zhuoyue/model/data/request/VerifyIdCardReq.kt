/*
 * Groups token, idcardname and idcardnum into one read-only BaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class VerifyIdCardReq(
    val token: String,
    val idcardname: String,
    val idcardnum: String
) : BaseRequest()
