/*
 * Serves as the entry screen: it either jumps straight to MainActivity when a saved token exists,
 * or shows a login QR code supplied by QRCodeLoginViewModel. onCreate requests permissions and
 * starts the audio receiver service. Only when no token is stored does it configure the update
 * check, inflate the layout and open the socket. setupViews binds the spinner, mask, QR image and
 * login result to the view model's LiveData, and a successful login goes through exitToMain. A
 * hidden D-pad key sequence lets the user switch the API host and reconnect.
 */
package com.solrerel.voice.projector.ui

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.solrerel.voice.projector.databinding.ActivityQrcodeLoginBinding
import com.solrerel.voice.projector.service.NetWorkerService
import com.solrerel.voice.projector.service.ReceiveAudioService
import unnamed.ApiConfig
import unnamed.BroadcastSender
import unnamed.PermissionHelper
import unnamed.ServiceCleaner
import unnamed.AccountPrefs
import unnamed.UpdateManager

class QRCodeLoginActivity : AppCompatActivity() {

    private val viewModel by lazy { ViewModelProvider(this).get(QRCodeLoginViewModel::class.java) }
    private val binding by lazy { ActivityQrcodeLoginBinding.inflate(layoutInflater) }
    /**
     * Rotates a full turn about the view's own center (pivot 0.5, 0.5 relative to self) every 800
     * ms and repeats until cancelled, acting as the loading spinner.
     */
    private val rotateAnimation by lazy {
        RotateAnimation(
            0f,
            359f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            duration = 800
            repeatMode = Animation.RESTART
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
    }

    /**
     * keyIndex points at the next expected entry, and lastKeyTime holds the time of the previous
     * key-up.
     */
    private val keySequence by lazy {
        intArrayOf(
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT
        )
    }
    private var keyIndex = 0
    private var lastKeyTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
        val deniedPermissions =
            PermissionHelper
                .getDenied(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                )
        if (deniedPermissions.isNotEmpty()) {
            PermissionHelper.request(*deniedPermissions.toTypedArray())
        }
        PermissionHelper.requestOverlay(this)
        // Started before the token check, so the service runs whether this screen stays or jumps
        // to MainActivity.
        ReceiveAudioService.start(this)

        // A logged-in user leaves before setContentView, so on that path the layout, update check
        // and socket are never set up.
        if (!AccountPrefs.getInstance().getToken().isNullOrEmpty()) {
            exitToMain()
            return
        }

        UpdateManager.getInstance().resetDialogState()
        UpdateManager.getInstance().setShowCheckDialog(false)
        UpdateManager.getInstance().setShowTips(false)
        UpdateManager.getInstance().withContext(this).checkUpdate()
        setContentView(binding.root)
        setupViews()
        refreshQrCode()
    }

    // The key sequence, each key within two seconds of the previous one, opens the server selection dialog
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Worked example: UP, UP, DOWN, DOWN, LEFT, each within 2000 ms of the previous key, moves
        // keyIndex from 0 to 5, which resets it and opens the dialog. A gap over 2000 ms makes
        // matching start again from the first entry. A wrong key resets to 0 without being tested
        // as a new first key, so UP, UP, UP ends with keyIndex 0.
        if (System.currentTimeMillis() - lastKeyTime > 2000) {
            keyIndex = 0
        }
        if (keyCode == keySequence[keyIndex]) {
            keyIndex++
            if (keyIndex == keySequence.size) {
                keyIndex = 0
                showServerDialog()
            }
        } else {
            keyIndex = 0
        }
        lastKeyTime = System.currentTimeMillis()
        // Every key still reaches super, so tracking the sequence does not consume keys.
        return super.onKeyUp(keyCode, event)
    }

    private fun refreshQrCode() {
        viewModel.connectSocket()
    }

    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        binding.tvVersion.text = "Version ${BroadcastSender.getVersionName(this)}"
        binding.ivRefresh.startAnimation(rotateAnimation)
        // The spinner and mask stay visible from the start until reconnecting first reports false.
        binding.vMask.visibility = View.VISIBLE
        binding.ivRefresh.visibility = View.VISIBLE
        viewModel.qrBitmap.observe(this) { qrCodeBitmap ->
            binding.ivQrCode.setImageBitmap(qrCodeBitmap)
        }
        viewModel.reconnecting.observe(this) { reconnecting ->
            if (reconnecting) {
                binding.ivRefresh.startAnimation(rotateAnimation)
                binding.vMask.visibility = View.VISIBLE
                binding.ivRefresh.visibility = View.VISIBLE
            } else {
                // When not reconnecting, the spinner stops and both overlays are hidden so the QR
                // image is visible. A later true value restarts the same animation object.
                rotateAnimation.cancel()
                binding.ivRefresh.clearAnimation()
                binding.vMask.visibility = View.GONE
                binding.ivRefresh.visibility = View.GONE
            }
        }
        viewModel.loginSucceeded.observe(this) { loginSucceeded ->
            if (loginSucceeded) {
                exitToMain()
            }
        }
    }

    private fun showServerDialog() {
        val options = arrayOf("正式服务器", "测试服务器")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("选择服务器")
        // which is the index into options: 0 sets the first host and 1 the second. Either way,
        // connectSocket runs again after the host is set.
        builder.setItems(options) { _, which ->
            when (which) {
                0 -> ApiConfig.setHost("primary.example")
                1 -> ApiConfig.setHost("staging.example")
            }
            refreshQrCode()
        }
        builder.create().show()
    }

    private fun exitToMain() {
        // exitToMain runs the four ServiceCleaner calls in this order, then starts the network
        // service and MainActivity. finish removes this screen so that back does not return to it.
        ServiceCleaner.getInstance().reset()
        ServiceCleaner.getInstance().clear()
        ServiceCleaner.getInstance().release()
        ServiceCleaner.getInstance().cancelAll()
        NetWorkerService.startNetService(this)
        MainActivity.start(this)
        finish()
    }
}
