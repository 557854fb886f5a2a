/*
 * The SDK calls these on the integrating app for init, login, payment, logout and exit.
 */
package com.zenranex.zhuoyue

/**
 * SDK 回调，由接入方在 ZySDK.init 时传入
 */
interface ZySDKListener {
    fun initSuccess()

    // uid 为帐号 id，session 为登录 token
    fun loginSuccess(uid: String, session: String)

    fun payFailed()

    fun paySuccess()

    fun logoutSuccess()

    fun exitSuccess()
}
