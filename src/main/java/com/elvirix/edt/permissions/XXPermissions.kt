/*
 * Runtime permission requests through a fluent call chain:
 * with(activity).permission(...).request(callback). When every permission is already granted, the
 * callback fires at once. Otherwise a headless PermissionFragment is attached to the activity. It
 * asks the system and receives the answer in its own onRequestPermissionsResult. It then detaches
 * itself and splits the answer into granted and denied lists for OnPermission.
 */
package com.elvirix.edt.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat

/* 动态权限申请 */
class XXPermissions private constructor(private val activity: FragmentActivity) {
    private var permissions = listOf<String>()

    fun permission(vararg permissions: String): XXPermissions {
        this.permissions = permissions.toList()
        return this
    }

    fun request(callback: OnPermission) {
        // With no permissions set, all() over an empty vararg is true, so the callback gets an
        // empty list and true, and no fragment is added.
        if (isHasPermission(activity, *permissions.toTypedArray())) {
            callback.hasPermission(permissions, true)
            return
        }
        // 由无界面的Fragment申请，结果也回到它
        val fragment = PermissionFragment()
        fragment.permissions = permissions
        fragment.callback = callback
        // commitNow attaches the fragment synchronously, so its onCreate, and with it the system
        // request, has already run when request returns.
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
    }

    class PermissionFragment : Fragment() {
        /**
         * Both lateinit fields must be assigned before the fragment's onCreate runs; request
         * assigns them before committing.
         */
        lateinit var permissions: List<String>
        lateinit var callback: OnPermission

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(permissions.toTypedArray(), 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // Names and results are matched by index, so each permission takes the result at the
            // same position in grantResults.
            val granted = permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }
            val denied = permissions.filter { it !in granted }
            // The fragment is single-use and removes itself before reporting. Allowing state loss
            // lets the removal go through even after the activity has saved its state.
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            // A partial grant fires both callbacks in turn. For example, with two permissions and
            // one granted, hasPermission(one, false) runs and then noPermission follows. quick is
            // true if any denied permission no longer shows a rationale.
            if (granted.isNotEmpty()) callback.hasPermission(granted, denied.isEmpty())
            // 不再显示说明即被永久拒绝
            if (denied.isNotEmpty()) callback.noPermission(denied, denied.any { !shouldShowRequestPermissionRationale(it) })
        }
    }

    companion object {
        fun with(activity: FragmentActivity) = XXPermissions(activity)

        /** 是否已授予全部权限 */
        fun isHasPermission(context: Context, vararg permissions: String) = permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        /** 跳转到本应用的系统设置页面 */
        fun gotoPermissionSettings(activity: Activity) {
            // A "package:" URI naming this app opens its own page in the system app settings.
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
        }
    }
}
