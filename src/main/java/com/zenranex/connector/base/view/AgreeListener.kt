/*
 * Reports whether the user agreed, after saving consent, or refused.
 */
package com.zenranex.connector.base.view

/*
 * 用户协议弹窗回调
 * */
interface AgreeListener {
    fun onAgree()

    fun onRefuse()
}
