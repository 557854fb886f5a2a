/*
 * A draggable floating button that snaps to the left or right side of its parent and slides mostly
 * out of view when left alone. onMeasure caches the parent size, which drags are clamped to and
 * which toSide and toHide use to pick targets. A drag or cancelled gesture ends in toSide, whose
 * animation listener calls toHide; a tap calls performClick and then toHide. toHide waits three
 * seconds on hideHandler, and a new touch clears pending hides.
 */
package com.zenranex.zhuoyue.view.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.zenranex.zhuoyue.R

class FloatToolBar : ImageView {
    private var mParentWidth = 0
    private var mParentHeight = 0
    private val sideMargin = 20f
    private val backListener: BackAnimatorListener by lazy {
        BackAnimatorListener(this)
    }
    private var lastEventX = 0f
    private var lastEventY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var canHide = true
    /**
     * Created on first use with the current thread's looper, so the first touch or toHide must run
     * on a looper thread such as the UI thread, or myLooper()!! throws.
     */
    private val hideHandler by lazy { Handler(Looper.myLooper()!!) }

    /**
     * All three constructors do the same setup: a square of the zhuoyue_float_bar_size dimension,
     * sideMargin from the left and 300 px from the top.
     */
    constructor(context: Context) : super(context) {
        val size = resources.getDimension(R.dimen.zhuoyue_float_bar_size).toInt()
        layoutParams = FrameLayout.LayoutParams(size, size)
        x = sideMargin
        y = 300f
        this.setImageResource(R.mipmap.zhuoyue_float_nomoral)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        val size = resources.getDimension(R.dimen.zhuoyue_float_bar_size).toInt()
        layoutParams = FrameLayout.LayoutParams(size, size)
        x = sideMargin
        y = 300f
        this.setImageResource(R.mipmap.zhuoyue_float_nomoral)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        val size = resources.getDimension(R.dimen.zhuoyue_float_bar_size).toInt()
        layoutParams = FrameLayout.LayoutParams(size, size)
        x = sideMargin
        y = 300f
        this.setImageResource(R.mipmap.zhuoyue_float_nomoral)
    }
    
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The parent must be a ViewGroup, or this cast throws.
        val mViewGroup = this.parent as ViewGroup
        mParentWidth = mViewGroup.width
        mParentHeight = mViewGroup.height
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A pending toHide checks this when its delay ends, so a hide is skipped only if a
                // finger is down at that moment. Hides queued before this touch are dropped.
                hideHandler.removeCallbacksAndMessages(null)
                canHide = false
                lastEventX = event.x
                lastEventY = event.y
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                // event.x is relative to the view, which moves with each step, so the offset from
                // the down point is how far to move it.
                val distanceX = event.x - lastEventX
                val distanceY = event.y - lastEventY
                x += distanceX
                y += distanceY
                // Clamping keeps the whole view inside the parent: with a 1080 px parent and a 120
                // px view, x stays within 0..960.
                if (x < 0) { //左边缘检测
                    x = 0f
                } else if (x > mParentWidth - width) { //右边缘检测
                    x = (mParentWidth - width).toFloat()
                }
                if (y < 0) { //上边缘检测
                    y = 0f
                } else if (y > mParentHeight - height) { //下边缘检测
                    y = (mParentHeight - height).toFloat()
                }
            }
            MotionEvent.ACTION_UP -> {
                canHide = true
                // An unchanged position means a tap; a view still partly off-screen from toHide is
                // brought back instead of clicked.
                if (lastX == x && lastY == y) {
                    if (x < 0 || x > mParentWidth - width) {
                        toSide()
                    } else {
                        performClick()
                        toHide()
                    }
                } else {
                    toSide()
                }
            }
            // A parent took the gesture: it ends as a drag does.
            MotionEvent.ACTION_CANCEL -> {
                canHide = true
                toSide()
            }
        }
        return true
    }

    private fun toSide() {
        // Picks the nearer side by comparing x with half the parent width: with 1080 and 120, x =
        // 700 animates to 1080 - 120 - 20 = 940. translationX starts from the current x.
        val anim = if (x > mParentWidth / 2) {
            //靠近右边边缘
            ObjectAnimator.ofFloat(this, "translationX", x, mParentWidth - width - sideMargin)
        } else {
            //靠近左边边缘
            ObjectAnimator.ofFloat(this, "translationX", x, sideMargin)
        }
        anim.addListener(backListener)
        anim.duration = 250
        anim.start()
    }

    fun toHide() {
        hideHandler.postDelayed({
            if (canHide) {
                // Leaves a third of the view showing: with 1080 and 120, it slides to 1040 on the
                // right or -80 on the left.
                val anim = if (x > mParentWidth / 2) {
                    //靠近右边边缘
                    ObjectAnimator.ofFloat(this, "translationX", x, mParentWidth - width / 3f)
                } else {
                    //靠近左边边缘
                    ObjectAnimator.ofFloat(this, "translationX", x, -width * 2 / 3f)
                }
                anim.duration = 200
                anim.start()
            }
        }, 3000)
    }

    /**
     * Only onAnimationEnd acts, so each finished toSide snap schedules a hide.
     */
    internal class BackAnimatorListener(private val floatBar: FloatToolBar) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator?) {
            println()
        }

        override fun onAnimationEnd(animator: Animator?) {
            floatBar.toHide()
        }

        override fun onAnimationCancel(animator: Animator?) {
            println()
        }

        override fun onAnimationRepeat(animator: Animator?) {
            println()
        }
    }
}
