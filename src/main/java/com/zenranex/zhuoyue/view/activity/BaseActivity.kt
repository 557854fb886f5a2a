/*
 * Base for the SDK's screens: after a subclass sets its layout, onCreate finds an optional back
 * button and title view in it. It fills the title from the intent's "title" extra and wires back
 * to finish. It also offers a lazily built progress dialog and a helper that builds confirm
 * dialogs bound to this activity.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.widget.ImageView
import android.widget.TextView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.utils.createProgressDialog
import com.zenranex.zhuoyue.model.utils.createZyConfirmDialog
import com.zenranex.zhuoyue.view.OnConfirmListener

open class BaseActivity : FragmentActivity() {

    /**
     * Built on first access only, so screens that never show it create no dialog.
     */
    protected val progressDialog: AlertDialog by lazy { createProgressDialog(this@BaseActivity) } //等待对话框

    private var ivBack: ImageView? = null
    protected var tvTitle: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives an empty title; both views are nullable so layouts without a title
        // bar still work.
        val mTitle = intent.getStringExtra("title") ?: ""

        ivBack = findViewById(R.id.zhuoyue_iv_back)
        tvTitle = findViewById(R.id.zhuoyue_tv_title)
        tvTitle?.text = mTitle

        ivBack?.setOnClickListener { finish() }
    }

    protected fun createConfirmDialog(cancelable: Boolean,
                                      title: String,
                                      showNo: Boolean,
                                      confirmListener: OnConfirmListener): AlertDialog {
        return createZyConfirmDialog(this@BaseActivity, cancelable, title, showNo, confirmListener)
    }
}
