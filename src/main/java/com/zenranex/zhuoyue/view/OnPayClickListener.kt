/*
 * Listener told of a pay click, with its activity and recharge flag, or of dismissal.
 */
package com.zenranex.zhuoyue.view

import android.app.Activity

interface OnPayClickListener {
    fun payClick(activity: Activity, recharge: Boolean)
    fun payDismiss()
}
