/*
 * Attaches a clickable FloatToolBar to the activity's root view, together with two 1x1 marker
 * views at its top-left and bottom-right corners, and later detaches all three. The showFloatBar
 * flag makes show do nothing until remove is called. remove clears the flag but keeps the old
 * references, so the next show builds new views.
 */
package com.zenranex.zhuoyue.view.helper

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.utils.getRootView
import com.zenranex.zhuoyue.view.activity.MyHomeActivity
import com.zenranex.zhuoyue.view.widget.FloatToolBar

internal class FloatBarHelper(private val activity: Activity) {

    private var floatToolBar: FloatToolBar? = null
    private var viewTopLeft: View? = null
    private var viewBottomRight: View? = null
    private var showFloatBar: Boolean = false

    /**
     * 添加两个View，使其对齐屏幕大小
     */
    fun show() {
        if (showFloatBar) return
        showFloatBar = true
        val content = getRootView(activity)
        viewTopLeft = View(activity)
        viewBottomRight = View(activity)
        val params = FrameLayout.LayoutParams(1, 1)
        viewTopLeft?.layoutParams = params
        viewBottomRight?.layoutParams = params
        // The bottom-right marker sits on the last pixel of the root view, using the root's width
        // and height at the moment show runs; for a 1080x1920 root it lands at (1079, 1919).
        viewBottomRight?.x = (content.width - 1).toFloat()
        viewBottomRight?.y = (content.height - 1).toFloat()

        // 添加一个悬浮窗
        floatToolBar = FloatToolBar(activity).apply {
            setOnClickListener(ClickProxy {
                val intent = Intent(activity, MyHomeActivity::class.java).apply {
                    putExtra("title", "我")
                }
                activity.startActivity(intent)
            })
        }

        // 添加View， 这个View指向左上角
        // 添加View， 这个View指向右下角
        // 添加整个FloatToolBar
        content.addView(viewTopLeft)
        content.addView(viewBottomRight)
        // Added last so it is the topmost child and is drawn above the two markers.
        content.addView(floatToolBar)

        floatToolBar?.toHide()
    }

    fun remove() {
        showFloatBar = false

        // 移除View， 这个View指向左上角
        // 移除View， 这个View指向右下角
        // 移除整个FloatToolBar
        val content = getRootView(activity)
        viewTopLeft?.let { content.removeView(it) }
        viewBottomRight?.let { content.removeView(it) }
        floatToolBar?.let { content.removeView(it) }
    }
}
