/*
 * Shows the main layout full screen, initializing HashUtils on creation and resetting the update
 * manager's dialog state on destroy. Each resume hides the system bars again and runs an update
 * check with its check dialog and tips switched off.
 */
package com.solrerel.voice.projector.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.solrerel.voice.projector.tv.R

import unnamed.HashUtils
import unnamed.UpdateManager

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        HashUtils.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        UpdateManager.getInstance().resetDialogState()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so bars shown while the activity was in the background are hidden
        // again.
        val controller =
            WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())

        UpdateManager.getInstance().showCheckDialog = false
        UpdateManager.getInstance().showTips = false
        UpdateManager.getInstance()
            .withContext(this)
            .checkUpdate()
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
    }
}
