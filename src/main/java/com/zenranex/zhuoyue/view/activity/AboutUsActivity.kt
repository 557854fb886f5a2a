/*
 * Shows the installed app's version name, read from the package manager and formatted into a
 * string resource, beneath the shared title bar.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.widget.TextView
import com.zenranex.zhuoyue.R

class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // The layout is set before super.onCreate so BaseActivity can find the title bar views in
        // it.
        setContentView(R.layout.zhuoyue_activity_about_us)
        super.onCreate(savedInstanceState)

        val tvVersion = findViewById<TextView>(R.id.zhuoyue_about_tv_version)
        val info = packageManager.getPackageInfo(packageName, 0)
        val txt = resources.getString(R.string.zhuoyue_version)
        val version = String.format(txt, info.versionName)
        tvVersion.text = version

    }
}
