/*
 * Shows the main screen of a TV app: the account's avatar, nickname and ID, a QR code, a
 * five-column grid of recent chats, and two drawers, one opened from the avatar and one listing
 * friend requests. The activity-scoped MainViewModel supplies LiveData that the fragment observes,
 * pushing lists into two inner adapters that replace their contents and emit range notifications.
 * A back-press callback is enabled only while a drawer is open, so Back closes drawers first.
 * Clicking a recent chat sets the reply and intercom targets on MessageSender. Clicking a request
 * with state 0 and applyType 2 opens an agree/refuse dialog.
 */
package com.solrerel.voice.projector.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.solrerel.voice.projector.databinding.DialogItemHandleFriendRequestBinding
import com.solrerel.voice.projector.databinding.FragmentMainBinding
import com.solrerel.voice.projector.entity.Group
import com.solrerel.voice.projector.entity.RecentChat
import com.solrerel.voice.projector.entity.User
import com.solrerel.voice.projector.tv.R
import com.solrerel.voice.projector.utils.BaseViewHolder
import kotlin.math.min
import unnamed.BroadcastSender
import unnamed.DatabaseHolder
import unnamed.PromptSoundPlayer
import unnamed.AvatarLoader
import unnamed.MessageSender

class MainFragment : Fragment() {
    /**
     * The cast fails unless the fragment is attached to a MainActivity, so this must first be read
     * after attachment; onAttach is the earliest use.
     */
    private val mainActivity by lazy {
        (activity as MainActivity)
    }
    private val viewModel by lazy {
        // Using the activity as the owner means this instance is shared with the activity and any
        // other fragment that asks with the same owner.
        ViewModelProvider(mainActivity)[MainViewModel::class.java]
    }
    /**
     * Inflated once and kept, so every call to onCreateView returns the same view tree.
     */
    private val binding by lazy {
        FragmentMainBinding.inflate(layoutInflater)
    }
    private val recentChatAdapter by lazy {
        RecentChatAdapter()
    }
    private val newFriendAdapter by lazy {
        NewFriendAdapter()
    }
    /**
     * Created disabled; the drawer listener in setupViews enables it on open and disables it on
     * close. If it runs while neither drawer is open, the press is consumed with no effect.
     */
    private val backPressedCallback by lazy {
        object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                if (binding.drawerLayout.isDrawerOpen(Gravity.START) || binding.drawerLayout.isDrawerOpen(
                        Gravity.END
                    )
                ) {
                    binding.drawerLayout.closeDrawer(Gravity.START)
                    binding.drawerLayout.closeDrawer(Gravity.END)
                    // Disabled at once so the next Back goes to the next callback, without waiting
                    // for onDrawerClosed to fire after the close animation.
                    isEnabled = false
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Tied to this fragment's lifecycle, so the dispatcher only uses the callback while the
        // fragment is started and drops it when the fragment is destroyed.
        mainActivity.onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        observeData()
    }

    @SuppressLint("SetTextI18n")
    fun observeData() {
        // Observers are bound to viewLifecycleOwner, so they stop delivering when the view is
        // destroyed and are registered again on the next onViewCreated.
        lifecycle.coroutineScope.launchWhenCreated {
            // A null account still updates the header: the nickname is cleared and the ID reads
            // "ID: null".
            viewModel.accountLiveData.observe(viewLifecycleOwner) {
                AvatarLoader.loadAvatar(mainActivity, it?.icon, binding.ivAvatar)
                binding.tvNickname.text = it?.nickName
                binding.tvId.text = "ID: ${it?.nmId}"
            }
            viewModel.friendRequestNoticeLiveData.observe(viewLifecycleOwner) { hasRequest ->
                binding.ivNewFriendDot.visibility = if (hasRequest) View.VISIBLE else View.GONE
            }
            viewModel.qrCodeLiveData.observe(viewLifecycleOwner) { bitmap ->
                binding.ivQrCode.setImageBitmap(bitmap)
            }
            viewModel.recentChatsLiveData.observe(viewLifecycleOwner) { chats ->
                recentChatAdapter.update(chats)
            }
            viewModel.loadingLiveData.observe(viewLifecycleOwner) { loading ->
                binding.pbLoading.visibility = if (loading) View.VISIBLE else View.GONE
            }
            viewModel.usersLiveData.observe(viewLifecycleOwner) { users ->
                newFriendAdapter.update(users)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun setupViews() {
        binding.ivAvatar.setOnClickListener {
            binding.drawerLayout.openDrawer(Gravity.START)
        }
        binding.ivNewFriend.setOnClickListener {
            binding.drawerLayout.openDrawer(Gravity.END)
            viewModel.clearFriendRequestNotice()
            viewModel.loadFriendRequests()
            binding.clNewFriend.requestFocus()
        }
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                backPressedCallback.isEnabled = true
            }

            override fun onDrawerClosed(drawerView: View) {
                backPressedCallback.isEnabled = false
            }

            override fun onDrawerStateChanged(newState: Int) {}
        })
        // Five columns; the key listener in RecentChatAdapter hard-codes the same count to detect
        // row edges.
        binding.rvRecentChats.layoutManager = GridLayoutManager(mainActivity, 5, RecyclerView.VERTICAL, false)
        // Without an animator, the change notifications from update rebind items in place without
        // animating.
        binding.rvRecentChats.itemAnimator = null
        binding.rvRecentChats.adapter = recentChatAdapter
        // Square side is 70% of the shorter screen side minus 64dp. For example, on a 1920x1080
        // screen where dp2px gives 128, the side is 756 - 128 = 628 px.
        val qrSize = (min(BroadcastSender.getScreenWidth(mainActivity), BroadcastSender.getScreenHeight(mainActivity)) * 0.7 -
                PromptSoundPlayer.dp2px(mainActivity, 64f)).toInt()
        binding.ivQrCode.layoutParams.height = qrSize
        binding.ivQrCode.layoutParams.width = qrSize
        binding.tvVersion.text = "v${BroadcastSender.getVersionName(mainActivity)}"
        binding.btnLogout.setOnClickListener {
            viewModel.logout(mainActivity)
        }
        // The friend-request panel takes 60% of the screen width.
        binding.clNewFriend.layoutParams.width = (BroadcastSender.getScreenWidth(mainActivity) * 0.6).toInt()
        binding.rvNewFriend.layoutManager = LinearLayoutManager(mainActivity)
        binding.rvNewFriend.adapter = newFriendAdapter
        binding.rvNewFriend.addItemDecoration(
            DividerItemDecoration(
                mainActivity,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    inner class RecentChatAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        /**
         * A fifth of the screen width, so five items fill one row of the grid.
         */
        private val itemWidth by lazy {
            (BroadcastSender.getScreenWidth(mainActivity) * 0.2).toInt()
        }
        private val items = mutableListOf<RecentChat>()
        /**
         * Adapter position of the chat showing the mic indicator; -1 means none.
         */
        private var selectedPosition = -1
        /**
         * Last view bound at each position, used to move focus on row wrap; entries are
         * overwritten on each bind and never removed.
         */
        private val viewsByPosition = hashMapOf<Int, View>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder.get(mainActivity, parent, R.layout.recycle_item_recent_chat)
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            viewsByPosition[position] = holder.itemView
            holder.itemView.layoutParams.width = itemWidth
            val item = items[position]
            // Type 1 reads a user and type 2 a group from the local database on every bind,
            // falling back to an empty entity when none is stored; any other type sets neither
            // avatar nor name.
            when (item.type) {
                1 -> {
                    val user =
                        (DatabaseHolder.getInstance().userDao.getUser(item.uid) ?: User())
                    holder.setAvatar(R.id.iv_avatar, user.avatar).setText(
                        R.id.tv_nickname,
                        user.displayName
                    )
                }

                2 -> {
                    val group = (DatabaseHolder.getInstance().groupDao.getGroup(item.uid) ?: Group())
                    holder.setImage(R.id.iv_avatar, null)
                        .setText(
                            R.id.tv_nickname,
                            if (group.name.isNullOrEmpty()) "未命名群组" else group.name)
                }
            }
            val replyTarget = MessageSender.replyTarget
            // The chat counts as the current reply target only when both the id and the type
            // match.
            val replyOn = replyTarget.targetId == item.uid && replyTarget.targetType == item.type
            if (replyOn) {
                selectedPosition = holder.adapterPosition
            }
            holder.setVisible(R.id.iv_mic, replyOn)
            val shapeAvatar = holder.getView(R.id.iv_avatar) as ShapeableImageView
            // The avatar is kept in the tag so the focus listener can recolor its stroke: blue
            // while focused, color 0 (transparent) otherwise.
            holder.itemView.tag = shapeAvatar
            holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                val shapeable = view.tag as? ShapeableImageView
                if (shapeable != null) {
                    if (hasFocus) {
                        shapeable.strokeColor = ColorStateList.valueOf(Color.BLUE)
                    } else {
                        shapeable.strokeColor = ColorStateList.valueOf(0)
                    }
                }
            }
            // Wrap DPAD focus across the rows of the five-column grid
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                val pos = holder.adapterPosition
                // Only ACTION_DOWN is handled; key-up events fall through to the default handling.
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            // At the last column, Right jumps to the next row's first item. For
                            // example, pos 4 gives next 5 and focus moves to item 5. With 10
                            // items, pos 9 gives next 10, which is past the end, so focus wraps to
                            // item 0.
                            val next = pos + 1
                            if (next % 5 == 0) {
                                val newIndex = if (next <= itemCount - 1) next else 0
                                val newView = viewsByPosition[newIndex]
                                newView?.requestFocus()
                                return@setOnKeyListener true
                            }
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            // At the first column, Left goes to the previous row's last item. For
                            // example, pos 5 moves to 4, and pos 0 wraps to itemCount - 1. The key
                            // is consumed even when no view is recorded for that index.
                            if (pos % 5 == 0) {
                                val previous = pos - 1
                                val newIndex = if (previous < 0) {
                                    itemCount - 1
                                } else {
                                    previous
                                }
                                val newView = viewsByPosition[newIndex]
                                newView?.requestFocus()
                                return@setOnKeyListener true
                            }
                        }
                    }
                }
                // Returning false leaves other keys and non-edge moves to the grid's normal focus
                // search.
                return@setOnKeyListener false
            }
            // Clicking makes this chat the reply and intercom target. It rebinds the previously
            // selected row, so its mic hides through the replyOn check, then shows the mic here
            // directly.
            holder.itemView.setOnClickListener {
                MessageSender.setReplyTarget(item.type, item.uid)
                MessageSender.setIntercomTarget(item.type, item.uid)
                if (selectedPosition != position) {
                    notifyItemChanged(selectedPosition)
                }
                holder.setVisible(R.id.iv_mic, true)
                selectedPosition = holder.adapterPosition
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Replaces the whole list and reports the change as overlapping updates plus an insert or
         * remove at the tail. For example, going from 3 to 5 items marks 0 to 2 as changed and
         * inserts 2 at 3. Going from 5 to 2 marks 0 to 1 as changed and removes 3 from position 2.
         * A null or empty list clears everything.
         */
        fun update(chats: List<RecentChat>?) {
            val oldCount = itemCount
            items.clear()
            if (!chats.isNullOrEmpty()) {
                items.addAll(chats)
            }
            notifyItemRangeChanged(0, min(oldCount, items.size))
            if (items.size > oldCount) notifyItemRangeInserted(oldCount, items.size - oldCount)
            if (items.size < oldCount) notifyItemRangeRemoved(items.size, oldCount - items.size)
        }
    }

    inner class NewFriendAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val users = mutableListOf<User>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder.get(mainActivity, parent, R.layout.recycle_item_new_friend)
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val user = users[position]
            val userFriend = user.userFriend
            // The status color is reset to grey on every bind because recycled holders may still
            // carry the highlight set in the untreated branch.
            holder.setAvatar(R.id.iv_avatar, user.avatar)
                .setText(R.id.tv_nickname, user.displayName)
                .setText(R.id.tv_apply_info, userFriend.applyInfo)
                .setTextColor(
                    R.id.tv_apply_state, ContextCompat.getColor(
                        mainActivity,
                        androidx.appcompat.R.color.material_grey_600
                    )
                )
            // State 1 maps to added and 2 to refused. State 0 with applyType 1 shows
            // waiting-for-validation. Any other state-0 request shows untreated in the highlight
            // color. Unknown states show untreated in grey.
            val stateRes = when (userFriend.state) {
                1 -> {
                    R.string.new_friend_has_added
                }

                2 -> {
                    R.string.new_friend_has_refused
                }

                0 -> {
                    if (userFriend.applyType == 1) {
                        R.string.new_friend_wait_validation
                    } else {
                        holder.setTextColor(
                            R.id.tv_apply_state, ContextCompat.getColor(
                                mainActivity,
                                R.color.colorPrimaryVariant
                            )
                        )
                        R.string.new_friend_untreated
                    }
                }

                else -> R.string.new_friend_untreated
            }
            holder.setTextRes(R.id.tv_apply_state, stateRes)
            // Only a pending request with applyType 2 opens the dialog; the bound position is
            // passed on to the view model.
            holder.itemView.setOnClickListener {
                if (userFriend.state == 0 &&
                    userFriend.applyType == 2
                ) {
                    showHandleDialog(user, position)
                }
            }
        }

        override fun getItemCount(): Int {
            return users.size
        }

        /**
         * Same replace-and-notify scheme as RecentChatAdapter.update.
         */
        fun update(friends: List<User>?) {
            val oldCount = itemCount
            users.clear()
            if (!friends.isNullOrEmpty()) {
                users.addAll(friends)
            }
            notifyItemRangeChanged(0, min(oldCount, users.size))
            if (users.size > oldCount) notifyItemRangeInserted(oldCount, users.size - oldCount)
            if (users.size < oldCount) notifyItemRangeRemoved(users.size, oldCount - users.size)
        }

        fun showHandleDialog(user: User, position: Int) {
            val dialog =
                AlertDialog.Builder(mainActivity).create()
            // This local binding is the dialog's layout and shadows the fragment's binding inside
            // this method.
            val binding = DialogItemHandleFriendRequestBinding.inflate(layoutInflater)
            AvatarLoader.loadAvatar(mainActivity, user.avatar, binding.ivAvatar)
            binding.tvNickname.text = user.displayName
            binding.tvId.text = user.nmId
            // Gender 2 shows female; every other value, including unset, shows male.
            binding.tvGender.setText(if (user.gender == 2) R.string.user_info_gender_female else R.string.user_info_gender_male)
            val signature = user.signature
            binding.tvSignature.text = if (signature.isNullOrEmpty()) {
                getString(R.string.common_not_have)
            } else {
                signature
            }
            binding.btnAgree.setOnClickListener {
                // Each click observes a new LiveData with the fragment as owner. The dialog closes
                // only when it emits true, and stays open on false so the user can try again.
                viewModel.agreeFriendRequest(user.uid, position).observe(this@MainFragment) {
                    if (it) {
                        dialog.dismiss()
                    }
                }
            }
            binding.btnRefuse.setOnClickListener {
                viewModel.refuseFriendRequest(user.uid, position).observe(this@MainFragment) {
                    if (it) {
                        dialog.dismiss()
                    }
                }
            }
            dialog.setView(binding.root)
            dialog.show()
        }
    }
}
