/*
 * Fragment and view helpers: swap fragments inside one container with back-stack support, unwind
 * them, and size the login box to the screen.
 */
package com.zenranex.zhuoyue.model.utils

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.FrameLayout

/**
 * 在当前 fragment 所在的容器中打开 target，bundle 作为它的参数；返回时回到当前 fragment
 */
fun startFragment(fragment: Fragment, bundle: Bundle, target: Fragment) {
    target.arguments = bundle
    // With no fragment manager nothing is shown, but target keeps the arguments.
    fragment.fragmentManager?.beginTransaction()
        ?.replace(fragment.id, target)
        ?.addToBackStack(null)
        ?.commit()
}

/**
 * 返回上一个 fragment；已是第一个时关闭所在的 activity
 */
fun finish(fragment: Fragment) {
    val manager = fragment.fragmentManager
    if (manager != null && manager.backStackEntryCount > 0) manager.popBackStack()
    else fragment.activity?.finish()
}

/**
 * activity 的内容根布局(android.R.id.content)
 */
fun getRootView(activity: Activity): FrameLayout = activity.findViewById(android.R.id.content)

/**
 * 登录框宽度取屏幕短边的 9/10，横竖屏一致，高度不变
 */
fun setViewSize(activity: Activity, view: View) {
    val metrics = activity.resources.displayMetrics
    val params = view.layoutParams
    // At 1080 by 1920 pixels the width becomes 972 in either orientation; setting the params back
    // makes the view lay out again.
    params.width = minOf(metrics.widthPixels, metrics.heightPixels) * 9 / 10
    view.layoutParams = params
}
