/*
 * Shows the account ID, the login QR code and the app version and offers logout, reading
 * everything from the MainViewModel scoped to the host activity, so that state is shared across
 * the activity. The host, model and binding are created lazily on first use, and the QR view is
 * sized before initData starts observing with the view's lifecycle owner.
 */
package com.solrerel.voice.projector.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope

import com.solrerel.voice.projector.databinding.FragmentMineBinding

import kotlin.math.min

import unnamed.BroadcastSender
import unnamed.PromptSoundPlayer

class MineFragment : Fragment() {
    /**
     * Fails with an exception if the host is not a MainActivity or the fragment is not attached on
     * first use.
     */
    private val activityLazy = lazy { activity as MainActivity }
    private val viewModelLazy = lazy { ViewModelProvider(mainActivity)[MainViewModel::class.java] }
    private val bindingLazy = lazy { FragmentMineBinding.inflate(layoutInflater) }

    private val mainActivity: MainActivity get() = activityLazy.value
    private val viewModel by viewModelLazy
    private val binding by bindingLazy

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

        initData()
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        binding.ivQrCode.layoutParams.apply {
            val minScreenSideLength = min(
                BroadcastSender.getScreenWidth(mainActivity),
                BroadcastSender.getScreenHeight(mainActivity)
            )
            val pixels = PromptSoundPlayer.dp2px(mainActivity, 64f)
            // Square side is 70% of the shorter screen side minus 64dp: with a 1080-pixel shorter
            // side and 64dp as 128 pixels, 1080 × 0.7 − 128 = 628 pixels.
            val side = (minScreenSideLength * 0.7 - pixels).toInt()
            width = side
            height = side
        }

        binding.tvVersion.text = "v" + BroadcastSender.getVersionName(mainActivity)

        binding.btnLogout.setOnClickListener { viewModel.logout(mainActivity) }
    }

    @SuppressLint("SetTextI18n")
    private fun initData() {
        lifecycle.coroutineScope.launchWhenCreated {
            viewModel.accountLiveData.observe(viewLifecycleOwner) {
                // Shows "ID: null" when the account or its nmId is null.
                binding.tvId.text = "ID: ${it?.nmId}"
            }
            viewModel.qrCodeLiveData.observe(viewLifecycleOwner) {
                binding.ivQrCode.setImageBitmap(it)
            }
        }
    }
}
