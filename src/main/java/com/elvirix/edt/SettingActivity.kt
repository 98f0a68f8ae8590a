/*
 * Lets the user choose which server the app talks to and whether screen rotation is locked, and
 * keeps both in the "edtServer" SharedPreferences. onCreate restores the radio buttons and the
 * switch from the saved values. Each radio click in onClick writes "serverOption" and a built
 * "url". The custom address can be typed or filled from a QR scan that returns through
 * onActivityResult, and it is saved to "customUrl" and "url" only by back(), when the user leaves
 * by the back key or the home icon.
 */
package com.elvirix.edt

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.PermissionChecker
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.elvirix.edt.permissions.OnPermission
import com.elvirix.edt.permissions.XXPermissions
import com.elvirix.edt.zxing.android.CaptureActivity

/* 本地设置 */
class SettingActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var spf: SharedPreferences // 保存配置
    private lateinit var screenLayout: Switch   
    private lateinit var privateNetRB: RadioButton  // 内网
    private lateinit var internetRB: RadioButton    // 外网
    private lateinit var verTextView: TextView  // APP版本号
    private lateinit var currentDeviceRB: RadioButton //本机
    private lateinit var customRB: RadioButton      // 自定义
    private lateinit var editText: TextView
    private lateinit var scanBtn: Button
    /**
     * Request code that onActivityResult matches to recognise the scanner's result.
     */
    private var REQUEST_CODE_SCAN = 0
    /**
     * Extra key under which the scanned string is read from the returned Intent.
     */
    private val DECODED_CONTENT_KEY = "codedContent"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        privateNetRB = findViewById(R.id.privateNetRB)
        internetRB = findViewById(R.id.internetRB)
        currentDeviceRB = findViewById(R.id.currentDeviceRB)
        customRB = findViewById(R.id.customRB)
        editText = findViewById(R.id.editText)
        scanBtn = findViewById(R.id.scanButton)
        verTextView = findViewById(R.id.verNameTextView)
        screenLayout = findViewById(R.id.screenLayout)
        privateNetRB.setOnClickListener(this)
        internetRB.setOnClickListener(this)
        currentDeviceRB.setOnClickListener(this)
        customRB.setOnClickListener(this)
        scanBtn.setOnClickListener { goScan() }
        //获取APP版本号
        val manager = this.packageManager
        var info: PackageInfo? = null
        // Stays empty if the package lookup fails, so the label then shows only its prefix.
        var verStr = ""
        try {
            info = manager.getPackageInfo(this.packageName,0)
            verStr = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        verTextView.text = "APP版本：" + verStr
        //读取配置，判断Radio状态
        spf = this@SettingActivity.getSharedPreferences("edtServer", Context.MODE_PRIVATE)
        // When nothing was saved, the default 1 selects the internal network, and values outside
        // 1–4 leave every radio button unchecked. Only option 4 shows the edit field, filled from
        // the saved custom address.
        when (spf.getInt("serverOption", 1)) {
            1 -> privateNetRB.isChecked = true
            2 -> internetRB.isChecked = true
            3 -> currentDeviceRB.isChecked = true
            4 -> {
                customRB.isChecked = true
                editText.visibility = View.VISIBLE
                editText.text = spf.getString("customUrl","10.0.1.3")
            }
        }
        // 切换横竖屏
        screenLayout.isChecked = spf.getBoolean("SCREEN_ORIENTATION",false)
        // Here the switch only shows the saved flag, and changeScreenLayout saves and applies it
        // on each toggle.
        screenLayout.setOnClickListener{changeScreenLayout()}
    }

    /**
     * Opens the QR scanner for a result, asking for the camera permission first if it is missing.
     * If the permission is denied, the app's permission settings open instead of the scanner.
     */
    private fun goScan() {
        if (XXPermissions.isHasPermission(this, Manifest.permission.CAMERA)) {
            startActivityForResult(
                    Intent(this, CaptureActivity::class.java),
                    REQUEST_CODE_SCAN)
        } else {
            XXPermissions.with(this)
                    .permission(Manifest.permission.CAMERA)
                    .request(object : OnPermission {
                        override fun hasPermission(granted: List<String>, all: Boolean) {
                            Log.d("edt","获取权限")
                            startActivityForResult(
                                    Intent(this@SettingActivity, CaptureActivity::class.java),
                                    REQUEST_CODE_SCAN)
                        }
                        override fun noPermission(denied: List<String>, quick: Boolean) {
                            Log.d("edt","没有获取权限")
                            XXPermissions.gotoPermissionSettings(this@SettingActivity)
                        }
                    })
        }
    }

    private fun changeScreenLayout() {
        // The flag is saved before the orientation changes, so onCreate reads back the state of
        // the last toggle.
        val editor = spf.edit() //按钮切换时的状态保存
        editor.putBoolean("SCREEN_ORIENTATION",this.screenLayout.isChecked)
        editor.apply()
        // 判断横竖屏
        if (this.screenLayout.isChecked) {
            // LOCKED keeps the screen in its current rotation, while FULL_SENSOR below lets the
            // rotation follow the sensor.
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            Toast.makeText(this, "屏幕已锁定", Toast.LENGTH_SHORT).show()
        } else {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            Toast.makeText(this, "屏幕已解锁", Toast.LENGTH_SHORT).show()
        }
    }

    private fun initPermission(): Boolean {
         return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && PermissionChecker.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun applicationInfo(activity: Activity) {
        /*如果没有权限，跳转到系统设置里面打开相应的权限*/
        try {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            activity.startActivity(intent)
        } catch (ignored: Exception) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans and results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            if (null != data) {
                val result = data.getStringExtra(DECODED_CONTENT_KEY)
                //处理扫描结果（在界面上显示）
                onClick(customRB)
                // Checks the custom button and clears the other three, so that only one stays
                // checked.
                customRB.isChecked = true
                privateNetRB.isChecked = false
                internetRB.isChecked = false
                currentDeviceRB.isChecked = false
                editText.text = result //填写扫描内容
            }
        }
    }
    /**
     * Runs every time the screen becomes visible, including on return from the Wi‑Fi settings, so
     * a connection that is still missing opens those settings again.
     */
    override fun onStart() {
        super.onStart()
        Log.d("edtOnStart", "获取网络信息")
        this.getNetInfo()
    }

    override fun onClick(v: View?) {
        val msg: String
        val editor = spf.edit() //按钮切换时的状态保存
        // Hidden for every choice, and only option 4 shows it again.
        this.editText.visibility = View.INVISIBLE

        when (v?.tag.toString().toInt()) {
            1 -> {
                editor.putInt("serverOption", 1)
                editor.putString("url", "192.168.1.3/"+this.tail())
                msg = "切换到内网"
            }
            2 -> {
                editor.putInt("serverOption", 2)
                editor.putString("url", "www.edtserver.example/"+this.tail()+"-demo")
                msg = "切换到远程"
            }
            3 -> {
                editor.putInt("serverOption", 3)
                editor.putString("url","127.0.0.1/"+this.tail())
                msg = "切换到本机"
            }
            4 -> {
                editor.putInt("serverOption", 4)
                // Uses the last saved custom address, not the text currently in the field.
                val customStr = spf.getString("customUrl", "10.0.1.3")
                editor.putString("url", customStr + "/" + this.tail())
                editText.text = customStr
                editText.visibility = View.VISIBLE
                msg = "切换到" + customStr
            }
            else -> msg = "出错"
        }
        Toast.makeText(this@SettingActivity, msg, Toast.LENGTH_SHORT).show()
        // For an unknown tag the editor holds no changes, so apply() leaves the stored values as
        // they were.
        editor.apply()
    }

    /** 获取网络信息 */
    private fun getNetInfo() {
        val manager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetInfo = manager.activeNetworkInfo
        // A null active network, or one that is not connected, counts as offline and opens the
        // Wi‑Fi settings.
        if (activeNetInfo == null || !activeNetInfo.isConnected) {
            Toast.makeText(this@SettingActivity, "网络断开，请先设置网络", Toast.LENGTH_SHORT).show()
            Log.d("edtNetwork","网络断开")
            this@SettingActivity.wifiSetting()
        }
    }

    /** 打开Wifi设置 */
    private fun wifiSetting() {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        startActivity(intent)
    }

    /**
     * Picks the url suffix by screen size class: large and extra-large screens get "ipad", while
     * small and normal ones get "iphone".
     */
    private fun tail():String {
        val screenSize = resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK
        return if (screenSize >=  Configuration.SCREENLAYOUT_SIZE_LARGE) "ipad" else "iphone"
    }

    /** 保存设置并退出 */
    private fun back() {
        // Only the custom option needs saving here, because onClick already stored the url for the
        // other three.
        if (customRB.isChecked) {
            val editor = spf.edit()
            // 判断结尾是否有"/"
            val url = if (editText.text.toString().endsWith("/")) editText.text.toString() + this.tail()
                      else editText.text.toString() + "/" + this.tail()
            editor.putString("url", url)
            editor.putString("customUrl", editText.text.toString())
            editor.apply()
        }
    }
    override fun onBackPressed() {
        // Saves before the superclass finishes the activity.
        this.back()
        super.onBackPressed()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home icon also saves, and the method still returns whatever the superclass
            // returns.
            android.R.id.home ->// 点击返回图标事件
                this.back()
        }
        return super.onOptionsItemSelected(item)
    }
}
