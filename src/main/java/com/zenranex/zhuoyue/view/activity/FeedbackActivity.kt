/*
 * Loads a fixed feedback page in a WebView. A ProgressBar follows the load progress and is hidden
 * when the load completes.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import com.zenranex.zhuoyue.R

class FeedbackActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_webview)
        super.onCreate(savedInstanceState)

        val webView = findViewById<WebView>(R.id.zhuoyue_web_view)
        val pb = findViewById<ProgressBar>(R.id.zhuoyue_pb_web_view)

        // Turns on JavaScript, zoom, DOM storage and database storage for the loaded page.
        webView.settings.apply {
            javaScriptEnabled = true
            setSupportZoom(true)
            domStorageEnabled = true
            databaseEnabled = true
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                pb.progress = newProgress
                // Hidden at 100, and nothing here makes it visible again for later loads.
                if(newProgress == 100) pb.visibility = View.GONE
            }
        }

        webView.loadUrl("https://cs.example")


    }
}
