/*
 * Robolectric tests for the scan flow in SettingActivity. The scan button must first ask for the
 * camera permission, which the shadow activity answers by returning a fake permission result.
 * Granting leads to CaptureActivity, and denying leads to the app's system settings page. A second
 * test drives CaptureActivity with generated NV21 frames. It then feeds the result back and checks
 * that the scanned address lands in the custom field and in preferences.
 */
package com.elvirix.edt

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.*
import com.elvirix.edt.zxing.android.CaptureActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scan button: camera permission, the scanner, then the custom address. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("edtServer", Context.MODE_PRIVATE)

    /**
     * The queue is cleared first so the returned intent is the one started by this click, not an
     * earlier one.
     */
    private fun clickScan(settings: SettingActivity): Intent {
        shadowOf(settings).clearNextStartedActivities()
        settings.findViewById<Button>(R.id.scanButton).performClick()
        return shadowOf(settings).nextStartedActivityForResult.intent
    }

    /** Asks for the camera, answers with result and returns what the settings screen starts next. */
    private fun askAndAnswer(result: Int): Intent? {
        val settings = openSettings()
        val request = clickScan(settings)
        // A runtime permission request shows up under Robolectric as an activity started for
        // result with this action. The request is answered by sending back the names and results
        // extras.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        val next = shadowOf(settings).nextStartedActivityForResult?.intent
        // Reading the next started activity removes it from the queue, so this null check proves
        // exactly one activity followed the answer.
        assertNull(shadowOf(settings).nextStartedActivityForResult)
        return next
    }

    @Test
    fun cameraPermissionIsAskedBeforeTheScanner() {
        // A granted camera permission must start the scanner for a result.
        assertEquals(".zxing.android.CaptureActivity", askAndAnswer(PackageManager.PERMISSION_GRANTED)!!.component!!.shortClassName)
        // A denial is expected to open the same details page that gotoPermissionSettings targets,
        // with this app's package as data.
        val page = askAndAnswer(PackageManager.PERMISSION_DENIED)!!
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.elvirix.edt", page.action + " " + page.dataString)
    }

    @Test
    fun scannedAddressGoesIntoTheCustomFieldUnlessCancelled() {
        // Pre-granting the camera skips the permission request, so the scan click starts
        // CaptureActivity directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val settings = openSettings()
        val scan = clickScan(settings)
        // A cancelled scan must leave the "url" preference unwritten.
        shadowOf(settings).receiveResult(scan, Activity.RESULT_CANCELED, null)
        assertFalse(prefs.contains("url"))
        val capture = Robolectric.buildActivity(CaptureActivity::class.java, scan).setup().get()
        // A blank frame contains no code, so the decoder throws and the scanner keeps running.
        shadowOf(capture.camera).invokePreviewCallback(frame(null))
        assertFalse(capture.isFinishing)
        shadowOf(capture.camera).invokePreviewCallback(frame("10.0.0.5:8080"))
        assertTrue(capture.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)

        // Passes the scanner's own result intent back to settings, as the system would on return.
        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).resultIntent)
        assertTrue(settings.findViewById<RadioButton>(R.id.customRB).isChecked)
        assertEquals("10.0.0.5:8080", settings.findViewById<TextView>(R.id.editText).text.toString())
        // Leaving by back saves the custom entry. The "url" value gains the "/iphone" page suffix,
        // while "customUrl" keeps the text as typed.
        settings.onBackPressed()
        assertEquals("10.0.0.5:8080/iphone 10.0.0.5:8080", prefs.getString("url", null) + " " + prefs.getString("customUrl", null))
    }

    /** A white 640x480 NV21 frame (the shadow camera's preview size) with the QR code of text in it. */
    private fun frame(text: String?): ByteArray {
        // NV21 uses 640*480 luma bytes followed by half as many chroma bytes, 460800 bytes in
        // total. The luma is set to -1 (0xFF, white) and the chroma to -128 (0x80, no colour).
        val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) -1 else -128 }
        val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) }
        // Dark modules are written as luma 0. The offsets 170 = (640-300)/2 and 90 = (480-300)/2
        // centre the 300x300 code in the frame.
        for (y in 0 until 300) for (x in 0 until 300) if (code?.get(x, y) == true) frame[(y + 90) * 640 + x + 170] = 0
        return frame
    }
}
