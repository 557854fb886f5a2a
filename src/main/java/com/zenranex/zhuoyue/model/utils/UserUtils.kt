/*
 * Shapes stored login records and bind info for the account screens. toMySettingList turns a
 * BindInfoRps into the account centre's rows, convert2pwdList keeps the stored accounts that can
 * log in by password, and old2newUser lifts old local records into LoginResponse, which
 * getRecentLoginName then labels.
 */
package com.zenranex.zhuoyue.model.utils

import com.zenranex.zhuoyue.model.data.MySettingData
import com.zenranex.zhuoyue.model.data.OldUser
import com.zenranex.zhuoyue.model.data.response.BindInfoRps
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.presenter.ZyPresenter

// 第三方登录类型：微博、微信、QQ
private val THIRD_LOGIN_TYPES = setOf(
    ZyPresenter.WEIBO_LOGIN_OR_BIND, ZyPresenter.WX_LOGIN_OR_BIND, ZyPresenter.QQ_LOGIN_OR_BIND
)

/**
 * 帐号中心列表：绑定项(被 disableLogin 关闭的第三方不显示)，分割线跟在最后一个绑定项下，然后是
 * 重置密码、修改密码、用户反馈
 */
fun toMySettingList(bindInfo: BindInfoRps, disableLogin: List<String>?): List<MySettingData> {
    // A null disableLogin hides nothing; matching is exact, so only the lowercase keys qq, weixin
    // and weibo take a row out.
    val disabled = disableLogin ?: listOf()
    val list = mutableListOf(
        MySettingData(MySettingData.SETTING_TYPE_BIND_MOBILE, "绑定手机", bindInfo.mobile, false)
    )
    if (!disabled.contains("qq"))
        list.add(MySettingData(MySettingData.SETTING_TYPE_BIND_QQ, "绑定QQ", bindInfo.qq, false))
    if (!disabled.contains("weixin"))
        list.add(MySettingData(MySettingData.SETTING_TYPE_BIND_WEIXIN, "绑定微信", bindInfo.weixin, false))
    if (!disabled.contains("weibo"))
        list.add(MySettingData(MySettingData.SETTING_TYPE_BIND_WEIBO, "绑定微博", bindInfo.weibo, false))
    // The mobile row is always there, so last() never fails; with disableLogin [weibo] the split
    // goes under WeChat, and with all three disabled it falls under the mobile row.
    list[list.size - 1] = list.last().copy(showSplit = true)
    list.add(MySettingData(MySettingData.SETTING_TYPE_RESET_PASS, "重置密码", "", false))
    list.add(MySettingData(MySettingData.SETTING_TYPE_MODIFY_PASS, "修改密码", "", false))
    list.add(MySettingData(MySettingData.SETTING_TYPE_USER_FEEDBACK, "用户反馈", "", false))
    return list
}

/**
 * 保存了密码的帐号，即可用帐号密码登录的，顺序不变。A new list, so removing from it leaves the
 * stored list alone.
 */
fun List<LoginResponse>?.convert2pwdList(): MutableList<LoginResponse> =
    this?.filter { !it.password.isNullOrEmpty() }?.toMutableList() ?: mutableListOf()

/**
 * 旧版本地帐号转为 LoginResponse，最近登录的排在最后(默认选中最后一个)。Old records hold no
 * password.
 */
fun old2newUser(oldUser: OldUser): List<LoginResponse> =
    oldUser.user.sortedBy { it.latestLogin }.map {
        // sortedBy is stable, so records with equal latestLogin keep their stored order; an empty
        // nickname becomes null so getRecentLoginName falls back to the account name.
        LoginResponse(
            accountid = it.accountId,
            token = it.token,
            realaccountname = it.accountName,
            mobile = it.mobile,
            thirdnickname = it.thirdNickName.ifEmpty { null },
            loginType = it.userType
        )
    }

/**
 * 最近登录列表显示的名字：第三方登录有昵称时显示昵称，否则显示帐号名
 */
fun getRecentLoginName(loginResponse: LoginResponse): String {
    val nickName = loginResponse.thirdnickname
    return if (loginResponse.loginType in THIRD_LOGIN_TYPES && !nickName.isNullOrEmpty()) nickName
    else loginResponse.realaccountname
}

/**
 * Both functions would otherwise compile to the same static getRecentLoginName(LoginResponse) on
 * the JVM and clash.
 */
@JvmName("recentLoginName")
fun LoginResponse.getRecentLoginName(): String = getRecentLoginName(this)
