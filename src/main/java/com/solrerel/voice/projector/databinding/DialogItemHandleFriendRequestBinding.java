/*
 * Binds the layout of a friend-request dialog item and exposes its root ConstraintLayout plus the
 * buttons, avatar, text views, containers and dividers inside it as final fields. The inflate
 * overloads create the tree and pass it to bind. bind checks twelve ids in a fixed order and stops
 * at the first one that is absent, throwing an exception that carries its resource name. So a
 * binding returned from bind holds a non-null reference for every view it looked up, and later
 * code can use them without null checks.
 */
package com.solrerel.voice.projector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.solrerel.voice.projector.tv.R;

public final class DialogItemHandleFriendRequestBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnAgree;

  @NonNull
  public final AppCompatButton btnRefuse;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final LinearLayoutCompat llGender;

  @NonNull
  public final LinearLayoutCompat llSignature;

  @NonNull
  public final AppCompatTextView tvGender;

  @NonNull
  public final AppCompatTextView tvId;

  @NonNull
  public final AppCompatTextView tvNickname;

  @NonNull
  public final AppCompatTextView tvSignature;

  /**
   * The three plain View fields are found by id like the others, but they carry no narrower type.
   * Callers must cast them to use anything beyond View methods.
   */
  @NonNull
  public final View vDivider1;

  @NonNull
  public final View vDivider2;

  @NonNull
  public final View view;

  /**
   * The arguments must come in the same order that bind passes them. Both buttons share one type,
   * and so do the four text views and the two linear layouts, so swapping two arguments of the
   * same type still compiles but wires the wrong view to a field.
   */
  public DialogItemHandleFriendRequestBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnAgree, @NonNull AppCompatButton btnRefuse,
      @NonNull ShapeableImageView ivAvatar, @NonNull LinearLayoutCompat llGender,
      @NonNull LinearLayoutCompat llSignature, @NonNull AppCompatTextView tvGender,
      @NonNull AppCompatTextView tvId, @NonNull AppCompatTextView tvNickname,
      @NonNull AppCompatTextView tvSignature, @NonNull View vDivider1, @NonNull View vDivider2,
      @NonNull View view) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnRefuse = btnRefuse;
    this.ivAvatar = ivAvatar;
    this.llGender = llGender;
    this.llSignature = llSignature;
    this.tvGender = tvGender;
    this.tvId = tvId;
    this.tvNickname = tvNickname;
    this.tvSignature = tvSignature;
    this.vDivider1 = vDivider1;
    this.vDivider2 = vDivider2;
    this.view = view;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogItemHandleFriendRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment. The caller is then responsible for adding
    // getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogItemHandleFriendRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater. The root is added by hand afterwards, so a
    // true flag needs a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.dialog_item_handle_friend_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogItemHandleFriendRequestBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup stores its id first, so breaking out with a null leaves id pointing at the view
    // that failed. A later view is never looked up once an earlier one is missing.
    missingId: {
      id = R.id.btn_agree;
      AppCompatButton btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btn_refuse;
      AppCompatButton btnRefuse = ViewBindings.findChildViewById(rootView, id);
      if (btnRefuse == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ll_gender;
      LinearLayoutCompat llGender = ViewBindings.findChildViewById(rootView, id);
      if (llGender == null) {
        break missingId;
      }

      id = R.id.ll_signature;
      LinearLayoutCompat llSignature = ViewBindings.findChildViewById(rootView, id);
      if (llSignature == null) {
        break missingId;
      }

      id = R.id.tv_gender;
      AppCompatTextView tvGender = ViewBindings.findChildViewById(rootView, id);
      if (tvGender == null) {
        break missingId;
      }

      id = R.id.tv_id;
      AppCompatTextView tvId = ViewBindings.findChildViewById(rootView, id);
      if (tvId == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      AppCompatTextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_signature;
      AppCompatTextView tvSignature = ViewBindings.findChildViewById(rootView, id);
      if (tvSignature == null) {
        break missingId;
      }

      id = R.id.v_divider_1;
      View vDivider1 = ViewBindings.findChildViewById(rootView, id);
      if (vDivider1 == null) {
        break missingId;
      }

      id = R.id.v_divider_2;
      View vDivider2 = ViewBindings.findChildViewById(rootView, id);
      if (vDivider2 == null) {
        break missingId;
      }

      // This is the final check. Only when it passes does control reach the constructor below.
      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The unchecked cast throws ClassCastException if the layout's root is some other kind of
      // view.
      return new DialogItemHandleFriendRequestBinding((ConstraintLayout) rootView, btnAgree,
          btnRefuse, ivAvatar, llGender, llSignature, tvGender, tvId, tvNickname, tvSignature,
          vDivider1, vDivider2, view);
    }
    // Reached only through a break. getResourceName turns the integer id into its full resource
    // name, so the message names the layout entry and not a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
