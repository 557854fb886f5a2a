/*
 * One settings-list row: type code, title, updatable value and showSplit flag; the companion holds
 * the type codes and builds the starting rows.
 */
package com.zenranex.zhuoyue.model.data

/**
 * 个人中心绑定帐号
 */
data class MySettingData(val type: Int, val title: String, var value: String, val showSplit: Boolean) {

    companion object {

        const val SETTING_TYPE_BIND_MOBILE = 0
        const val SETTING_TYPE_BIND_QQ = 1
        const val SETTING_TYPE_BIND_WEIXIN = 3
        const val SETTING_TYPE_BIND_WEIBO = 2
        const val SETTING_TYPE_RESET_PASS = 100
        const val SETTING_TYPE_MODIFY_PASS = 200
        const val SETTING_TYPE_USER_FEEDBACK = 300

        /**
         * Builds seven new rows on each call, all with empty values, so callers may edit them
         * freely; only the Weibo row sets showSplit, and WEIXIN (3) is listed before WEIBO (2).
         */
        fun defaultList(): MutableList<MySettingData> {
            return mutableListOf(
                MySettingData(SETTING_TYPE_BIND_MOBILE, "绑定手机", "", false),
                MySettingData(SETTING_TYPE_BIND_QQ, "绑定QQ", "", false),
                MySettingData(SETTING_TYPE_BIND_WEIXIN, "绑定微信", "", false),
                MySettingData(SETTING_TYPE_BIND_WEIBO, "绑定微博", "", true),
                MySettingData(SETTING_TYPE_RESET_PASS, "重置密码", "", false),
                MySettingData(SETTING_TYPE_MODIFY_PASS, "修改密码", "", false),
                MySettingData(SETTING_TYPE_USER_FEEDBACK, "用户反馈", "", false)
            )
        }
    }
}
