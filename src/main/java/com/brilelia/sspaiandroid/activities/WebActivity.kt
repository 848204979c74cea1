/*
 * Shows one URL in a WebView with a back button and hands every link the page tries to open to
 * URLParseManager instead of following it. The URL comes from the "url" extra that startInstance
 * sets. onCreate wires the back button, configures the WebView, then loads that URL.
 */
package com.brilelia.sspaiandroid.activities

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import butterknife.bindView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.manager.URLParseManager

class WebActivity : BaseActivity() {

    private val webView:WebView by bindView<WebView>(R.id.web_view)
    private val icBack: ImageView by bindView<ImageView>(R.id.ic_back)
    /**
     * Read from the intent on first use in onCreate, and null if the extra is absent.
     */
    private val url: String? by lazy {
        intent.getStringExtra("url")
    }

    companion object {
        fun startInstance(context: Context, url: String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        icBack.setOnClickListener {
            finish()
        }
        initialWebView()
        // This first load does not go through shouldOverrideUrlLoading; only later navigations
        // from the page are redirected.
        webView.loadUrl(url)
    }

    private fun initialWebView(){
        // Scripts and DOM storage are enabled and network loads and images explicitly unblocked,
        // so script-driven pages can render.
        webView.settings.javaScriptEnabled = true
        webView.settings.setBlockNetworkLoads(false)
        webView.settings.setBlockNetworkImage(false)
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient(){
            // Callback used before API 24. Both overloads delegate to the private helper, so link
            // handling is identical on all API levels.
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                return shouldOverrideUrlLoading(url)
            }

            // Used on API 24 and later, where the URL arrives wrapped in a WebResourceRequest.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
                return shouldOverrideUrlLoading(request.url.toString())
            }

            // 所有链接都交给 URLParseManager 处理，WebView 自身不再加载
            private fun shouldOverrideUrlLoading(url:String):Boolean{
                //todo:优化判断条件，将状态返回并处理
                URLParseManager.sharedInstance.parseUrl(url, this@WebActivity)
                return true
            }
        }
    }
}
