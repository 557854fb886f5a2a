/*
 * Hosts one login fragment in a container sized by setViewSize. The Intent's "fragment" extra
 * chooses the fragment. Activity results go to the Tencent SDK. New intents go to a
 * SelectLoginFragment reached through a shared static soft reference.
 */
package com.zenranex.zhuoyue.view.activity

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.FragmentActivity

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.utils.setViewSize
import com.zenranex.zhuoyue.model.utils.zyLog
import com.zenranex.zhuoyue.view.fragment.BaseFragment
import com.zenranex.zhuoyue.view.fragment.SelectLoginFragment
import com.zenranex.zhuoyue.view.fragment.TokenLoginFragment
import com.tencent.tauth.Tencent

import java.lang.ref.SoftReference

class CheckLoginActivity : FragmentActivity() {

    companion object {
        /**
         * Static SoftReference, so the fragment can be reclaimed. When it is null or cleared,
         * onNewIntent forwards nothing.
         */
        var selectLoginFragmentSoft: SoftReference<SelectLoginFragment>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zhuoyue_activity_check_login)
        val container = findViewById<ConstraintLayout>(R.id.fragment_container)
        setViewSize(this, container)
        // A missing extra defaults to NOT_LOGIN, which shows SelectLoginFragment. Values other
        // than NOT_LOGIN and HAS_LOGIN fall back to a plain BaseFragment.
        val fragment = when(intent.getIntExtra("fragment", BaseFragment.NOT_LOGIN)) {
            BaseFragment.NOT_LOGIN -> SelectLoginFragment()
            BaseFragment.HAS_LOGIN -> TokenLoginFragment()
            else -> BaseFragment()
        }
        val ft = this.supportFragmentManager.beginTransaction()
        ft.add(R.id.fragment_container, fragment)
        ft.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        zyLog("CheckLoginActivity onActivityResult")
        // Passes the result to the Tencent SDK with a null listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent() below returns the new one.
        setIntent(intent)
        zyLog("CheckLoginActivity onNewIntent")
        selectLoginFragmentSoft?.get()?.onNewIntent(getIntent())
    }
}
