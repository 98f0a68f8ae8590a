/*
 * Robolectric tests for the server settings screen and the launch screen. They check that each
 * server option is saved to the "edtServer" preferences with a screen-size page suffix, and that
 * it is shown again on reopening. They also cover saving the custom address on leaving, the
 * orientation lock switch, the offline redirect to Wi-Fi settings, and that the open button loads
 * the saved page in a JavaScript-enabled WebView.
 */
package com.elvirix.edt

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.*
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Opens SettingActivity the way the user does: from MainActivity's settings button. */
fun openSettings(): SettingActivity {
    val main = Robolectric.setupActivity(MainActivity::class.java)
    main.findViewById<Button>(R.id.settingButton).performClick()
    // Building SettingActivity from the intent MainActivity actually started keeps any extras it
    // sets.
    return Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty in every
     * test.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("edtServer", Context.MODE_PRIVATE)

    private fun openFromMain(): Intent {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        main.findViewById<Button>(R.id.openButton).performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun openButtonAsksForAServerFirst() {
        // With no saved "url", the open button must go to settings and show a toast.
        assertEquals(".SettingActivity", openFromMain().component!!.shortClassName)
        assertEquals("请先选择服务器", ShadowToast.getTextOfLatestToast())
        openSettings().findViewById<RadioButton>(R.id.privateNetRB).performClick()
        val page = openFromMain()
        assertEquals(".SubViewActivity http://192.168.1.3/iphone", page.component!!.shortClassName + " " + page.getStringExtra("url"))
    }

    @Test
    fun eachServerOptionIsSavedAndShownOnReopening() {
        // Each pair is a radio button and the expected "url" value joined to the toast text. The
        // page suffix is appended to the address.
        listOf(R.id.privateNetRB to "192.168.1.3/iphone 切换到内网",
                R.id.internetRB to "www.edtserver.example/iphone-demo 切换到远程",
                R.id.currentDeviceRB to "127.0.0.1/iphone 切换到本机",
                R.id.customRB to "10.0.1.3/iphone 切换到10.0.1.3").forEachIndexed { i, (id, saved) ->
            openSettings().findViewById<RadioButton>(id).performClick()
            // Options are saved as 1-based positions in this list order. For example, the third
            // option, currentDeviceRB, stores 3.
            assertEquals(i + 1, prefs.getInt("serverOption", 0))
            assertEquals(saved, prefs.getString("url", null) + " " + ShadowToast.getTextOfLatestToast())
            // A new activity instance must read the choice back from preferences and check the
            // same button.
            assertTrue(openSettings().findViewById<RadioButton>(id).isChecked)
        }
        // The loop ends on the custom option, so the reopened screen shows its field along with
        // the stored address.
        val field = openSettings().findViewById<TextView>(R.id.editText)
        assertEquals(View.VISIBLE, field.visibility)
        assertEquals("10.0.1.3", field.text.toString())
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun largeScreensGetTheIpadPage() {
        openSettings().findViewById<RadioButton>(R.id.privateNetRB).performClick()
        assertEquals("192.168.1.3/ipad", prefs.getString("url", null))
    }

    @Test
    fun customAddressIsSavedOnLeavingByBackOrHome() {
        var settings = openSettings()
        settings.findViewById<RadioButton>(R.id.customRB).performClick()
        // An entry that ends in a slash only gets "iphone" added. The second case, which has no
        // slash, gets "/iphone", so the separator is never doubled.
        settings.findViewById<TextView>(R.id.editText).text = "10.0.0.9:8080/"
        settings.onBackPressed()
        assertEquals("10.0.0.9:8080/iphone 10.0.0.9:8080/", prefs.getString("url", null) + " " + prefs.getString("customUrl", null))

        // The custom option is still selected from the first part, so only the text changes before
        // leaving.
        settings = openSettings()
        settings.findViewById<TextView>(R.id.editText).text = "10.0.0.7"
        // Leaving through the action-bar home item must save just like back does. clickMenuItem
        // returns true when the item was handled.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home))
        assertEquals("10.0.0.7/iphone 10.0.0.7", prefs.getString("url", null) + " " + prefs.getString("customUrl", null))
    }

    @Test
    fun switchLocksOrientationAndIsShownOnReopening() {
        // The first pass starts unlocked and locks; the second starts from that saved lock and
        // unlocks. The preference default is the opposite of the expected value, so the check
        // cannot pass unless the value was actually written.
        for (locked in listOf(true, false)) {
            val settings = openSettings()
            val switch = settings.findViewById<Switch>(R.id.screenLayout)
            assertEquals(!locked, switch.isChecked)
            switch.performClick()
            assertEquals(locked, prefs.getBoolean("SCREEN_ORIENTATION", !locked))
            assertEquals(if (locked) SCREEN_ORIENTATION_LOCKED else SCREEN_ORIENTATION_FULL_SENSOR, settings.requestedOrientation)
            assertEquals(if (locked) "屏幕已锁定" else "屏幕已解锁", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun versionIsShown() {
        assertEquals("APP版本：1.0", openSettings().findViewById<TextView>(R.id.verNameTextView).text.toString())
    }

    @Test
    fun offlineStartOpensWifiSettings() {
        // With the default shadow network connected, opening settings starts nothing.
        assertNull(shadowOf(openSettings()).nextStartedActivity)
        // Clearing the active network makes the device look offline to the settings screen.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(openSettings()).nextStartedActivity.action)
        assertEquals("网络断开，请先设置网络", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageLoadsTheUrlWithJavaScript() {
        // commit writes synchronously, so the open button reads this value right away.
        prefs.edit().putString("url", "127.0.0.1/iphone").commit()
        val page = Robolectric.buildActivity(SubViewActivity::class.java, openFromMain()).setup().get()
        val webView = page.findViewById<WebView>(R.id.webView)
        assertEquals("http://127.0.0.1/iphone", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // The page activity is expected to show an empty title.
        assertEquals("", page.title.toString())
    }
}
