/*
 * Shows one web page full screen in a WebView, with JavaScript, DOM storage, pop-up windows, a
 * wide viewport and zoom enabled, and clears the activity title.
 */
package com.elvirix.edt

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebSettings
import android.webkit.WebView

class SubViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_view)
        // 获取页面数据
        // Expects the page address in the "url" extra.
        val url = intent.getStringExtra("url")
        val webView = findViewById<WebView>(R.id.webView)
        val settings = webView.settings
      
        // 网页内容的设置
        settings.javaScriptEnabled = true
        // Lets pages use localStorage and sessionStorage, which some script-driven pages need in
        // order to work.
        settings.setDomStorageEnabled(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        // 结合前面的NarrowColumns、 setLoadWithOverviewMode使用，自适应宽度
        settings.useWideViewPort = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        settings.loadWithOverviewMode = true
        // 用WebView显示图片，可使用这个参数 设置网页布局类型：
        //1、LayoutAlgorithm.NARROW_COLUMNS ：适应内容大小
        //2、LayoutAlgorithm.SINGLE_COLUMN:适应屏幕
        // 开启缩放功能
        settings.builtInZoomControls = true
        settings.setSupportZoom(true)

        // Load a web page
        webView.loadUrl(url)
        // Cleared after loading starts, so the action bar shows no title text over the page.
        title = ""
    }

}
