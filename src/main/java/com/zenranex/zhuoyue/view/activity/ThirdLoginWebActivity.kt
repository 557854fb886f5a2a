/*
 * Shows a third-party login page in a WebView and watches navigation for the callback page held in
 * sinaLoginSuccess. When a URL contains that page, the activity returns the code query value as
 * the "code" extra of its result and finishes; any other URL loads as usual. A progress bar
 * follows loading and is hidden at 100. The back key steps back through WebView history before it
 * can leave the screen.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.zenranex.zhuoyue.R

class ThirdLoginWebActivity : BaseActivity() {

    /**
     * Matched with contains, so the callback URL still matches when query parameters such as code
     * follow it.
     */
    private val sinaLoginSuccess = "http://sdk.gamesdk.example/pages/ThirdParty/weibo.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_webview)
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url") ?: ""

        val webView = findViewById<WebView>(R.id.zhuoyue_web_view)
        val progressBar = findViewById<ProgressBar>(R.id.zhuoyue_pb_web_view)

        // JavaScript, DOM storage and database storage are switched on for the scripts of the
        // loaded login page.
        webView.settings.run {
            javaScriptEnabled = true
            setSupportZoom(true)
            domStorageEnabled = true
            databaseEnabled = true
        }

        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.contains(sinaLoginSuccess)) {
                    // Takes everything after "code=", e.g. "...weibo.html?code=ab12" gives "ab12"; none gives "".
                    val code = url.substringAfter("code=", "")
                    val intent = Intent()
                    intent.putExtra("code", code)
                    setResult(Activity.RESULT_CANCELED, intent)
                    finish()
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                // Once hidden, the bar is not shown again, even when a later page starts loading.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                }
            }
        }

        // Only a key-down back press with history to go back to is consumed; returning false lets
        // the activity handle the key.
        webView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack()
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }

        // A missing "url" extra loads an empty string.
        webView.loadUrl(url)
    }
}
