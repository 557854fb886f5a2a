/*
 * Drops repeated taps on a view to one tap per 500 ms.
 */
package com.zenranex.zhuoyue.model

import android.os.SystemClock
import android.view.View

/**
 * Wraps a click listener and drops a repeat tap that comes within INTERVAL ms of the last one
 * passed on, so a double tap does not send a request twice. Each instance keeps its own time.
 */
class ClickProxy(private val origin: View.OnClickListener) : View.OnClickListener {
    private var lastClick = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // The first tap always passes.
        if (lastClick != 0L && now - lastClick < INTERVAL) return
        lastClick = now
        origin.onClick(v)
    }

    companion object {
        const val INTERVAL = 500L
    }
}
