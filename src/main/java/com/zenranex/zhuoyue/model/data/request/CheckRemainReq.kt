/*
 * Request keyed by uid, channel and channelid, each required and non-null.
 */
package com.zenranex.zhuoyue.model.data.request

data class CheckRemainReq(
    val uid: String, val channel: String, val channelid: String
) : BaseRequest()
