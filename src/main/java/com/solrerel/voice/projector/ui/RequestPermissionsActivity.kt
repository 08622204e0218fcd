/*
 * Asks for permissions from any Context by relaying through this activity. The two companion
 * starters put a type code, plus the permission names for runtime requests, into the intent and
 * launch the activity in a new task. onCreate reads the type and either requests the runtime
 * permissions or explains the overlay permission; a missing or unknown type leaves the activity
 * open with no prompt. Each path finishes in one of three cases: the permissions are granted, the
 * user cancels, or the matching system settings screen is opened.
 */
package com.solrerel.voice.projector.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import unnamed.BroadcastSender

class RequestPermissionsActivity : AppCompatActivity() {
    companion object {
        private const val REQUEST_CODE = 101
        private const val KEY_TYPE = "extra_key_type"

        /**
         * Shares the value 101 with REQUEST_CODE, so the type code doubles as the permission
         * request code.
         */
        private const val TYPE_RUNTIME_PERMISSIONS = REQUEST_CODE
        private const val TYPE_OVERLAY = 102
        private const val KEY_PERMISSIONS = "extra_key_permissions"

        fun startPermissions(context: Context, permissions: Array<String>) {
            val intent = Intent(context, RequestPermissionsActivity::class.java)
            // Needed because callers may pass a non-activity Context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(KEY_TYPE, TYPE_RUNTIME_PERMISSIONS)
            intent.putExtra(KEY_PERMISSIONS, permissions)
            context.startActivity(intent)
        }

        fun startOverlay(context: Context) {
            val intent = Intent(context, RequestPermissionsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(KEY_TYPE, TYPE_OVERLAY)
            context.startActivity(intent)
        }
    }

    /**
     * Defaults to 0, which matches neither type.
     */
    private val requestType by lazy { intent.getIntExtra(KEY_TYPE, 0) }
    private val permissions: Array<String>? by lazy { intent.getStringArrayExtra(KEY_PERMISSIONS) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        when (requestType) {
            TYPE_RUNTIME_PERMISSIONS -> requestRuntimePermissions()
            TYPE_OVERLAY -> showOverlayPermissionDialog()
        }
    }

    /**
     * 请求权限
     */
    private fun requestRuntimePermissions() {
        // Copies the lazy property into a local so the null check below smart-casts it.
        val permissions = permissions
        if (permissions.isNullOrEmpty()) {
            finish()
            return
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE)
    }

    /**
     * 提示用户开启悬浮窗权限
     */
    @SuppressLint("InlinedApi")
    private fun showOverlayPermissionDialog() {
        // If overlay drawing is already allowed, the activity closes without showing the dialog.
        if (BroadcastSender.canShowOverlay()) {
            finish()
            return
        }
        val activity = this@RequestPermissionsActivity
        AlertDialog.Builder(this)
            .setTitle("权限申请")
            .setMessage("开启悬浮窗权限，以正常使用云声功能获得更好的使用体验")
            .setNegativeButton("取消") { _, _ -> activity.finish() }
            .setPositiveButton("去开启") { _, _ ->
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The package URI opens the overlay settings for this app rather than the general
                // list.
                intent.data = Uri.parse("package:" + activity.packageName)
                activity.startActivity(intent)
                activity.finish()
            }
            .create()
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE) {
            // An empty result array returns without finishing, so the activity stays open.
            if (grantResults.isEmpty()) return
            // A single denied permission is enough to show the settings dialog instead of closing.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                finish()
            } else {
                showSettingsDialog()
            }
        }
    }

    private fun showSettingsDialog() {
        val activity = this@RequestPermissionsActivity
        AlertDialog.Builder(this)
            .setTitle("权限申请")
            .setMessage("您拒绝了我们必要的一些权限，在设置-应用-云声-权限中开启权限，以正常使用云声功能")
            .setNegativeButton("取消") { _, _ -> activity.finish() }
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Builds a package:<name> URI so the app details screen opens directly for this
                // app.
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivity(intent)
                activity.finish()
            }
            .create()
            .show()
    }
}
