package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import com.zenranex.zhuoyue.R

/**
 * Shows a help page bundled in the app's assets inside a WebView, with a progress bar that follows
 * the page load.
 */
class PayHelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_webview)

        super.onCreate(savedInstanceState)

        val webView = findViewById<WebView>(R.id.zhuoyue_web_view)
        val pbLoad = findViewById<ProgressBar>(R.id.zhuoyue_pb_web_view)

        // JavaScript, zoom, DOM storage and database storage are turned on so the page's scripts
        // and storage calls can run.
        val webSet: WebSettings = webView.settings
        webSet.javaScriptEnabled = true
        webSet.setSupportZoom(true)
        webSet.setDomStorageEnabled(true)
        webSet.databaseEnabled = true

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress runs from 0 to 100 and the bar mirrors it; at 100 the bar is hidden,
                // and nothing here shows it again for a later load.
                pbLoad.progress = newProgress
                if (newProgress == 100) pbLoad.visibility = View.GONE
            }
        }
        webView.loadUrl("file:///android_asset/lj_payhelp.html")
    }
}
