/*
 * Loads one of two agreement pages into a WebView, picked by the title that BaseActivity set from
 * the launching intent. A progress bar tracks loading through a WebChromeClient. The layout is set
 * before super.onCreate because the title lookup happens there and the page choice reads it
 * afterwards.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.zenranex.zhuoyue.R

class AgreementWebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.zhuoyue_activity_webview)
        super.onCreate(savedInstanceState)

        val webView = findViewById<WebView>(R.id.zhuoyue_web_view)
        val progressBar = findViewById<ProgressBar>(R.id.zhuoyue_pb_web_view)

        webView.settings.javaScriptEnabled = true// 此方法设置是否支持JavaScript脚本。默认值为false。
        webView.settings.setSupportZoom(true)//设置是否支持缩放。
        webView.settings.domStorageEnabled = true // 设置是否启用DOM存储API。默认值为false。
        webView.settings.databaseEnabled = true//设置是否启用数据库存储API。默认值为false。

        webView.webChromeClient = object :WebChromeClient(){
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                // At 100 the bar is hidden for good; it is never shown again on a later load.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                }
            }
        }

        // tvTitle is filled in by super.onCreate, so this compare only works after that call; any
        // other title, including a missing one, falls through to the second page.
        if (tvTitle?.text == "用户协议") {
            webView.loadUrl(" http://sdk.vendor.example/pages/agreements/agreement.html")
        } else {
            webView.loadUrl(" http://sdk.vendor.example/pages/agreements/private.html")
        }
    }
}
