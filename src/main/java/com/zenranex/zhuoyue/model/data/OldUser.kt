/*
 * Holds previously logged-in accounts as a list of User entries, each with account identity, login
 * token, binding and contact details, and a latestLogin flag.
 */
package com.zenranex.zhuoyue.model.data

/**
 * 以前登录的用户数据
 */
data class OldUser(val user: List<User>) {

    data class User(
        val accountName: String,
        val latestLogin: Boolean,
        val isBind: Boolean,
        val accountId: String,
        val userType: String,
        val NickName: String,
        val token: String,
        val mobile: String,
        val isBindEmail: Boolean,
        val email: String,
        val thirdNickName: String,
        val showType: String
    )
}
