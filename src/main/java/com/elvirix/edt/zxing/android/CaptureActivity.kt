/*
 * Full-screen QR scanner. onResume opens the camera and registers this activity for every preview
 * frame. The preview starts from onResume or surfaceCreated, whichever finds both a camera and a
 * valid surface. Each frame's luminance plane is decoded. The first success returns the text under
 * "codedContent" with RESULT_OK, then the camera is released and the activity finishes. onPause
 * always releases the camera, so each resume opens a fresh one.
 */
package com.elvirix.edt.zxing.android

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.elvirix.edt.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/* 扫描二维码，结果放在 "codedContent" 中返回 */
class CaptureActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Kept internal so tests in the module can drive the preview callback on the open camera.
     */
    internal var camera: Camera? = null
    private lateinit var holder: SurfaceHolder
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        holder = findViewById<SurfaceView>(R.id.previewView).holder
        holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        // 后置摄像头，每一帧预览交给onPreviewFrame
        camera = Camera.open()
        camera?.setPreviewCallback(this)
        // On first launch the surface does not exist yet, so surfaceCreated starts the preview
        // instead. This check covers a resume where the surface survived the pause.
        if (holder.surface?.isValid == true) startPreview()
    }

    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) = startPreview()

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    private fun startPreview() {
        // Does nothing while camera is null, as it is after releaseCamera.
        camera?.apply { setPreviewDisplay(holder); startPreview() }
    }

    private fun releaseCamera() {
        // The callback is cleared before release so no frame is delivered to a released camera.
        // Nulling the field makes later startPreview calls no-ops.
        camera?.apply { setPreviewCallback(null); stopPreview(); release() }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // NV21的前 width*height 字节为亮度
        val size = camera.parameters.previewSize
        // The crop covers the whole frame with no mirroring. For a 640x480 preview, only the first
        // 307200 bytes are read as luminance.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        try {
            val result = reader.decode(BinaryBitmap(HybridBinarizer(source)))
            setResult(Activity.RESULT_OK, Intent().putExtra("codedContent", result.text))
            // Releasing before finish stops further frames, so a result is set only once.
            releaseCamera()
            finish()
        } catch (e: ReaderException) {
            // 本帧没有二维码，继续扫描
        }
    }
}
