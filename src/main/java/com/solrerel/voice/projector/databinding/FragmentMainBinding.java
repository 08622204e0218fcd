/*
 * Binds the main fragment's layout and gives typed access to its root and to every view inside it:
 * the drawer, toolbar, avatar and QR views, the two lists, the loading bar, and the text fields.
 * The inflate overloads build the tree and pass it to bind. bind resolves each child by id in a
 * fixed order and throws with the first id it cannot find, or builds the binding once all are
 * present. One field, mainContent, is not looked up at all; it is the root itself.
 */
package com.solrerel.voice.projector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.solrerel.voice.projector.tv.R;

public final class FragmentMainBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnLogout;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ConstraintLayout clMain;

  @NonNull
  public final ConstraintLayout clNewFriend;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ConstraintLayout flToolbar;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ShapeableImageView ivNewFriend;

  @NonNull
  public final ShapeableImageView ivNewFriendDot;

  @NonNull
  public final AppCompatImageView ivQrCode;

  /**
   * Refers to the same object as rootView. Changing one changes the other.
   */
  @NonNull
  public final ConstraintLayout mainContent;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final RecyclerView rvNewFriend;

  @NonNull
  public final RecyclerView rvRecentChats;

  @NonNull
  public final AppCompatTextView tvId;

  @NonNull
  public final TextView tvNewFriendTitle;

  @NonNull
  public final AppCompatTextView tvNickname;

  @NonNull
  public final AppCompatTextView tvVersion;

  @NonNull
  public final View vDivider1;

  /**
   * The arguments must follow the order that bind passes them. Five are ConstraintLayouts, three
   * are ShapeableImageViews, two are RecyclerViews and three are AppCompatTextViews, so a swap
   * between two of the same type compiles silently but binds the wrong view.
   */
  public FragmentMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnLogout, @NonNull CardView cardView,
      @NonNull ConstraintLayout clMain, @NonNull ConstraintLayout clNewFriend,
      @NonNull DrawerLayout drawerLayout, @NonNull ConstraintLayout flToolbar,
      @NonNull ShapeableImageView ivAvatar,
      @NonNull ShapeableImageView ivNewFriend, @NonNull ShapeableImageView ivNewFriendDot,
      @NonNull AppCompatImageView ivQrCode, @NonNull ConstraintLayout mainContent,
      @NonNull ProgressBar pbLoading, @NonNull RecyclerView rvNewFriend,
      @NonNull RecyclerView rvRecentChats, @NonNull AppCompatTextView tvId,
      @NonNull TextView tvNewFriendTitle, @NonNull AppCompatTextView tvNickname,
      @NonNull AppCompatTextView tvVersion, @NonNull View vDivider1) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.cardView = cardView;
    this.clMain = clMain;
    this.clNewFriend = clNewFriend;
    this.drawerLayout = drawerLayout;
    this.flToolbar = flToolbar;
    this.ivAvatar = ivAvatar;
    this.ivNewFriend = ivNewFriend;
    this.ivNewFriendDot = ivNewFriendDot;
    this.ivQrCode = ivQrCode;
    this.mainContent = mainContent;
    this.pbLoading = pbLoading;
    this.rvNewFriend = rvNewFriend;
    this.rvRecentChats = rvRecentChats;
    this.tvId = tvId;
    this.tvNewFriendTitle = tvNewFriendTitle;
    this.tvNickname = tvNickname;
    this.tvVersion = tvVersion;
    this.vDivider1 = vDivider1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no layout params are built for the root and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attachment happens below, so attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Every lookup writes its id before searching. At a break, id therefore holds the first view
    // that is absent, and later views are not searched.
    missingId: {
      id = R.id.btn_logout;
      AppCompatButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.cl_main;
      ConstraintLayout clMain = ViewBindings.findChildViewById(rootView, id);
      if (clMain == null) {
        break missingId;
      }

      id = R.id.cl_new_friend;
      ConstraintLayout clNewFriend = ViewBindings.findChildViewById(rootView, id);
      if (clNewFriend == null) {
        break missingId;
      }

      id = R.id.drawerLayout;
      DrawerLayout drawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.fl_toolbar;
      ConstraintLayout flToolbar = ViewBindings.findChildViewById(rootView, id);
      if (flToolbar == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_new_friend;
      ShapeableImageView ivNewFriend = ViewBindings.findChildViewById(rootView, id);
      if (ivNewFriend == null) {
        break missingId;
      }

      id = R.id.iv_new_friend_dot;
      ShapeableImageView ivNewFriendDot = ViewBindings.findChildViewById(rootView, id);
      if (ivNewFriendDot == null) {
        break missingId;
      }

      id = R.id.iv_qr_code;
      AppCompatImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      // mainContent is taken from the root by casting rather than by id lookup, because the child
      // search looks only below the root and would not return the root itself. id still holds
      // iv_qr_code at this point, but no break follows, so that value never reaches the error
      // message.
      ConstraintLayout mainContent = (ConstraintLayout) rootView;

      // The lookups resume here with a fresh id. If pb_loading is missing, the message names
      // pb_loading and not the root.
      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_new_friend;
      RecyclerView rvNewFriend = ViewBindings.findChildViewById(rootView, id);
      if (rvNewFriend == null) {
        break missingId;
      }

      id = R.id.rv_recent_chats;
      RecyclerView rvRecentChats = ViewBindings.findChildViewById(rootView, id);
      if (rvRecentChats == null) {
        break missingId;
      }

      id = R.id.tv_id;
      AppCompatTextView tvId = ViewBindings.findChildViewById(rootView, id);
      if (tvId == null) {
        break missingId;
      }

      id = R.id.tv_new_friend_title;
      TextView tvNewFriendTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNewFriendTitle == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      AppCompatTextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_version;
      AppCompatTextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // This is the last lookup. Passing it means all eighteen child views were found.
      id = R.id.v_divider_1;
      View vDivider1 = ViewBindings.findChildViewById(rootView, id);
      if (vDivider1 == null) {
        break missingId;
      }

      // rootView is cast again here. It is the same object as mainContent, so both fields end up
      // pointing at one view.
      return new FragmentMainBinding((ConstraintLayout) rootView, btnLogout, cardView, clMain,
          clNewFriend, drawerLayout, flToolbar, ivAvatar, ivNewFriend, ivNewFriendDot, ivQrCode,
          mainContent, pbLoading, rvNewFriend, rvRecentChats, tvId, tvNewFriendTitle, tvNickname,
          tvVersion, vDivider1);
    }
    // Reached only through a break. For example, a layout without rv_recent_chats but with
    // everything before it produces a message ending in id/rv_recent_chats.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
