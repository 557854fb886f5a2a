/*
 * Shows the agreement page with its layout built in code: a title, scrolling text that fills the
 * middle, and an agree button. Agreeing saves consent, calls onActivityAgreementAgree on the
 * connector stored by showAgreementActivity, clears that field, and finishes. Only the button
 * saves consent. Leaving the page any other way saves nothing and makes no callback.
 */
package com.zenranex.connector.base.view

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenranex.connector.base.BaseConnector

/*
 * 游戏用户协议页面，代码创建布局；同意后回调启动它的connector并关闭
 * */
class AgreementActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels. At density 2 that is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)

        val title = TextView(this)
        title.text = BaseConnector.AGREEMENT_TITLE
        title.textSize = 18f
        title.gravity = Gravity.CENTER
        root.addView(title)

        val scroll = ScrollView(this)
        val content = TextView(this)
        content.text = BaseConnector.AGREEMENT_TEXT
        content.setPadding(0, padding, 0, padding)
        scroll.addView(content)
        // A height of 0 with weight 1 gives the scroll view all the space left by the title and
        // button, so the button stays on screen however long the text is.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val agree = Button(this)
        agree.text = "同意"
        agree.setOnClickListener {
            BaseConnector.saveAgreement(this)
            connector?.onActivityAgreementAgree()
            // Clearing the field stops it from holding the connector, and its activity, after this
            // page closes.
            connector = null
            finish()
        }
        root.addView(agree)

        setContentView(root)
    }

    companion object {
        // 启动本页面的connector，由BaseConnector.showAgreementActivity设置
        internal var connector: BaseConnector? = null
    }
}
