/*
 * Lets the connector notify the game of init, login, payment results and logout.
 */
package com.zenranex.connector.base

/*
 * 渠道回调给游戏
 * */
interface ConnectorListener {
    fun onInitSuccess(channelId: String)

    fun onLoginSuccess(channelId: String, userId: String, sessionId: String, extra: Map<String, String>?)

    fun onPaySuccess(orderId: String)

    fun onPayFailed(orderId: String)

    fun onLogoutSuccess()
}
