/*
 * Carries app and devicetype; version, method, ip and mac start empty until assigned.
 */
package com.zenranex.zhuoyue.model.data.request

data class InitRequest(val app: String, val devicetype: String) : BaseRequest()
