/*
 * Account data from login. thirdnickname and password may be null, the other fields default to "".
 * create() gives an empty record.
 */
package com.zenranex.zhuoyue.model.data.response

/**
 * 登录返回，也是本地保存的账号记录。loginType and password are not in the server reply: they are
 * set on the device and kept with the stored account.
 */
class LoginResponse(
    var accountid: String = "",
    var token: String = "",
    // 帐号名
    var realaccountname: String = "",
    var mobile: String = "",
    // 第三方帐号昵称
    var thirdnickname: String? = null,
    // 实名状态，"0" 未实名
    var isidverify: String = "",
    var loginType: String = "",
    var password: String? = null
) : BaseResponse() {
    companion object {
        fun create(): LoginResponse {
            return LoginResponse()
        }
    }
}
