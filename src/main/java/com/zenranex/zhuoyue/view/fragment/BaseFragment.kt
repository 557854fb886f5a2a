/*
 * Gives each screen fragment a shared, lazily created progress dialog, a title taken from the
 * "title" argument, a back button that finishes the fragment, and a shortcut for confirm dialogs.
 */
package com.zenranex.zhuoyue.view.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.utils.createProgressDialog
import com.zenranex.zhuoyue.model.utils.createZyConfirmDialog
import com.zenranex.zhuoyue.model.utils.finish
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.R

open class BaseFragment : Fragment() {

    /**
     * Created on first access from the current activity, so subclasses should only use it once the
     * fragment is attached.
     */
    protected val progressDialog: AlertDialog by lazy {
        createProgressDialog(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument leaves the title empty.
        val mTitle: String = arguments?.getString("title") ?: ""
        // Either view may be absent from a layout; the null checks then skip it.
        val ivBack: ImageView? = view.findViewById(R.id.zhuoyue_iv_back)
        val tvTitle: TextView? = view.findViewById(R.id.zhuoyue_tv_title)
        tvTitle?.text = mTitle
        ivBack?.setOnClickListener(ClickProxy {
            finish(this)
        })
    }

    /**
     * Passes the host activity along with the caller's settings.
     */
    protected fun createConfirmDialog(cancelable: Boolean, title: String, showNo: Boolean, confirmListener: OnConfirmListener): AlertDialog {
        return createZyConfirmDialog(activity, cancelable, title, showNo, confirmListener)
    }

    companion object {
        const val NOT_LOGIN = 0
        const val HAS_LOGIN = 1
    }
}
