/*
 * One callback shared by all login and bind paths, each handing over a LoginResponse.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.LoginResponse

/**
 * Receives the server reply to a login, register, token or third-party login or bind request.
 */
interface LoginView {
    fun onLoginResponse(response: LoginResponse)
}
