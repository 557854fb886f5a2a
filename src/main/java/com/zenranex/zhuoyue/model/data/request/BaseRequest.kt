/*
 * Shared parent whose mutable fields start as empty strings; subclasses pass no arguments, so the
 * fields must be assigned after construction.
 */
package com.zenranex.zhuoyue.model.data.request

open class BaseRequest(
    var version: String = "",
    var method: String = "",
    var ip: String = "",
    var mac: String = ""
)
