/*
 * Splits a popup row's taps into two callbacks, so picking a stored account and removing it are
 * handled apart.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.LoginResponse

/**
 * Receives taps on a row of the recent accounts popup: the row itself or its delete icon, with the
 * name the row shows.
 */
interface OnPopClickListener {
    fun onPopItemClick(showName: String, loginResponse: LoginResponse)
    fun onPopItemDelete(showName: String, loginResponse: LoginResponse)
}
