/*
 * Six required strings; equals and hashCode cover only these, never the base fields.
 */
package com.zenranex.zhuoyue.model.data.request

data class InfoReportReq(
    val uid: String,
    val identity: String,
    val idnum: String,
    val action: String,
    val channel: String,
    val channelid: String
) : BaseRequest()
