/*
 * Launch screen with two entry points. The settings button always opens SettingActivity. The open
 * button reads the server "url" saved in the "edtServer" preferences and shows that page, or sends
 * the user to settings first when nothing has been saved yet.
 */
package com.elvirix.edt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.Toast

/* 启动页 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.settingButton).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
        findViewById<Button>(R.id.openButton).setOnClickListener { openPage() }
    }

    /** 打开所选服务器的页面，未选服务器时先进入设置 */
    private fun openPage() {
        val url = getSharedPreferences("edtServer", Context.MODE_PRIVATE).getString("url", null)
        if (url == null) {
            Toast.makeText(this, "请先选择服务器", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, SettingActivity::class.java))
        } else {
            startActivity(Intent(this, SubViewActivity::class.java).putExtra("url", "http://" + url))
        }
    }
}
