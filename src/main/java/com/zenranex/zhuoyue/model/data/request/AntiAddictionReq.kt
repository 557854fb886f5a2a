/*
 * Request carrying channel and channelid, plus the inherited BaseRequest fields.
 */
package com.zenranex.zhuoyue.model.data.request

data class AntiAddictionReq(
    val channel: String,
    val channelid: String
) : BaseRequest()
