/*
 * Contract for persisting a login account record and for removing one again.
 */
package com.zenranex.zhuoyue.presenter

import com.zenranex.zhuoyue.model.data.response.LoginResponse

interface DataStorePresenter {
    fun saveLoginUser(newLoginUser: LoginResponse)

    fun deleteLoginUser(newLoginUser: LoginResponse)
}
