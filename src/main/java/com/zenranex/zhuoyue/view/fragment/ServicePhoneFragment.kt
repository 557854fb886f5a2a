/*
 * Shows a fixed layout whose one button starts FeedbackActivity with the title extra set to 联系客服.
 * The view is inflated in onCreateView and the listener wired in onViewCreated, which runs right
 * after, so the button already exists.
 */
package com.zenranex.zhuoyue.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.view.activity.FeedbackActivity

/**
 * 其他方式找回密码：没有绑定手机时，引导用户联系客服。The button opens the customer service page.
 */
class ServicePhoneFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // False leaves adding the view to the container to the fragment manager; true would add it
        // a second time.
        return inflater.inflate(R.layout.zhuoyue_fragment_service_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnContact = view.findViewById<Button>(R.id.zhuoyue_service_btn_contact)
        btnContact.setOnClickListener(ClickProxy {
            val intent = Intent(activity, FeedbackActivity::class.java)
            intent.putExtra("title", "联系客服")
            startActivity(intent)
        })
    }
}
