/*
 * Shows the user's friend requests in a list and lets the user accept or refuse the ones that can
 * be handled. The fragment asks the activity-scoped MainViewModel to clear the request notice and
 * load the requests. It then observes the view model's loading and user LiveData and hands each
 * user list to NewFriendAdapter. Tapping a handleable row opens a dialog whose buttons call the
 * view model, and the dialog closes only when the returned LiveData reports success.
 */
package com.solrerel.voice.projector.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrerel.voice.projector.databinding.DialogItemHandleFriendRequestBinding
import com.solrerel.voice.projector.databinding.FragmentNewFriendBinding
import com.solrerel.voice.projector.entity.User
import com.solrerel.voice.projector.tv.R
import com.solrerel.voice.projector.utils.BaseViewHolder
import unnamed.AvatarLoader
import androidx.appcompat.R as materialR

class NewFriendFragment : Fragment() {
    private val mainActivity by lazy { getActivity() as MainActivity }
    /**
     * Scoped to the activity, so this fragment gets the same MainViewModel instance, and the same
     * LiveData, as the activity and any other fragment that obtains it this way.
     */
    private val viewModel by lazy { ViewModelProvider(mainActivity).get(MainViewModel::class.java) }
    /**
     * Inflated once per fragment instance, and every onCreateView returns this same root.
     */
    private val mBinding by lazy { FragmentNewFriendBinding.inflate(layoutInflater) }
    private val adapter by lazy { NewFriendAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Placed in onCreate rather than onViewCreated, so these calls run once per fragment
        // instance and are not repeated when only the view is recreated.
        viewModel.clearFriendRequestNotice()
        viewModel.loadFriendRequests()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        initData()
    }

    private fun initData() {
        lifecycle.coroutineScope.launchWhenCreated {
            // Both observers are bound to viewLifecycleOwner, so they are removed when the view is
            // destroyed and registered again with the next view.
            viewModel.loadingLiveData.observe(viewLifecycleOwner) { loading ->
                mBinding.pbLoading.visibility = if (loading) View.VISIBLE else View.GONE
            }
            viewModel.usersLiveData.observe(viewLifecycleOwner) { users ->
                adapter.setUsers(users)
            }
        }
    }

    private fun initRecyclerView() {
        mBinding.rvNewFriend.layoutManager = LinearLayoutManager(mainActivity)
        mBinding.rvNewFriend.adapter = adapter
        // The binding outlives the view, so its divider is added only once.
        if (mBinding.rvNewFriend.itemDecorationCount == 0) mBinding.rvNewFriend.addItemDecoration(
            DividerItemDecoration(
                mainActivity,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    internal inner class NewFriendAdapter :
        RecyclerView.Adapter<BaseViewHolder>() {

        /**
         * Backing list that setUsers replaces as a whole; positions handed to the dialog index
         * into it.
         */
        private val mData = ArrayList<User>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder.get(mainActivity, parent, R.layout.recycle_item_new_friend)
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val user = mData[position]
            val friend = user.getUserFriend()
            // The apply-state color is reset to grey on every bind because view holders are
            // recycled. Without the reset, a row reused after showing an untreated request would
            // keep the highlight color.
            holder.setAvatar(R.id.iv_avatar, user.avatar)
                .setText(R.id.tv_nickname, user.displayName)
                .setText(R.id.tv_apply_info, friend.applyInfo)
                .setTextColor(
                    R.id.tv_apply_state,
                    ContextCompat.getColor(mainActivity, materialR.color.material_grey_600)
                )
            // State 1 reads added and 2 reads refused. State 0 with applyType 1 reads waiting for
            // validation in grey, and state 0 with any other applyType reads untreated in the
            // highlight color. Any other state also reads untreated, but stays grey.
            val stateRes = when (friend.state) {
                0 -> {
                    if (friend.applyType == 1) {
                        R.string.new_friend_wait_validation
                    } else {
                        holder.setTextColor(
                            R.id.tv_apply_state,
                            ContextCompat.getColor(mainActivity, R.color.colorPrimaryVariant)
                        )
                        R.string.new_friend_untreated
                    }
                }
                1 -> R.string.new_friend_has_added
                2 -> R.string.new_friend_has_refused
                else -> R.string.new_friend_untreated
            }
            holder.setTextRes(R.id.tv_apply_state, stateRes)
            // Only rows with state 0 and applyType 2 respond to a click. A state-0 row with
            // applyType 3 is highlighted as untreated, yet tapping it opens nothing. The position
            // captured at bind time is passed on as the request index.
            holder.itemView
                .setOnClickListener {
                    if (friend.state == 0 && friend.applyType == 2) {
                        showHandleDialog(user, position)
                    }
                }
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        @SuppressLint("NotifyDataSetChanged")
        fun setUsers(users: List<User>?) {
            // A null or empty list leaves the adapter empty; the whole list is then redrawn.
            mData.clear()
            if (!users.isNullOrEmpty()) {
                mData.addAll(users)
            }
            notifyDataSetChanged()
        }

        private fun showHandleDialog(user: User, index: Int) {
            val dialog = AlertDialog.Builder(mainActivity).create()
            val dialogBinding = DialogItemHandleFriendRequestBinding.inflate(layoutInflater)
            AvatarLoader.loadAvatar(mainActivity, user.avatar, dialogBinding.ivAvatar)
            dialogBinding.tvNickname.setText(user.displayName)
            dialogBinding.tvId.setText(user.nmId)
            // Gender 2 shows female; every other value, including 0, shows male.
            dialogBinding.tvGender.setText(if (user.gender == 2) R.string.user_info_gender_female else R.string.user_info_gender_male)
            dialogBinding.tvSignature.setText(
                if (user.signature.isNullOrEmpty()) getString(
                    R.string.common_not_have
                ) else user.signature
            )
            dialogBinding.btnAgree.setOnClickListener {
                // Each tap adds another observer owned by the fragment rather than by the view
                // lifecycle. The dialog closes only on true; on false it stays open so the user
                // can try again.
                viewModel.agreeFriendRequest(user.uid, index).observe(this@NewFriendFragment) { ok ->
                    if (ok) dialog.dismiss()
                }
            }
            dialogBinding.btnRefuse.setOnClickListener {
                viewModel.refuseFriendRequest(user.uid, index)
                    .observe(this@NewFriendFragment) { ok ->
                        if (ok) dialog.dismiss()
                    }
            }
            dialog.setView(dialogBinding.root)
            dialog.show()
        }
    }
}
