/*
 * Holds typed references to the QR-code login screen's root ConstraintLayout and the five views
 * inside it, so callers need not look each one up again. Both inflate overloads build the view
 * tree and pass it to bind. bind finds each child by id in a fixed order and throws on the first
 * id it cannot find. Callers that already hold an inflated tree can call bind directly.
 */
package com.solrerel.voice.projector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solrerel.voice.projector.tv.R;

public final class ActivityQrcodeLoginBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView ivQrCode;

  @NonNull
  public final AppCompatImageView ivRefresh;

  @NonNull
  public final AppCompatTextView tvTips;

  @NonNull
  public final AppCompatTextView tvVersion;

  @NonNull
  public final View vMask;

  public ActivityQrcodeLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivQrCode, @NonNull AppCompatImageView ivRefresh,
      @NonNull AppCompatTextView tvTips, @NonNull AppCompatTextView tvVersion,
      @NonNull View vMask) {
    this.rootView = rootView;
    this.ivQrCode = ivQrCode;
    this.ivRefresh = ivRefresh;
    this.tvTips = tvTips;
    this.tvVersion = tvVersion;
    this.vMask = vMask;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrcodeLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater builds no layout params for the root, and the root is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrcodeLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attaching is
    // always done separately below, so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_qrcode_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrcodeLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the first absent view. For
    // example, if iv_qr_code exists but iv_refresh does not, the message ends in id/iv_refresh.
    missingId: {
      id = R.id.iv_qr_code;
      AppCompatImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.iv_refresh;
      AppCompatImageView ivRefresh = ViewBindings.findChildViewById(rootView, id);
      if (ivRefresh == null) {
        break missingId;
      }

      id = R.id.tv_tips;
      AppCompatTextView tvTips = ViewBindings.findChildViewById(rootView, id);
      if (tvTips == null) {
        break missingId;
      }

      id = R.id.tv_version;
      AppCompatTextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.v_mask;
      View vMask = ViewBindings.findChildViewById(rootView, id);
      if (vMask == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even when every
      // child was found.
      return new ActivityQrcodeLoginBinding((ConstraintLayout) rootView, ivQrCode, ivRefresh,
          tvTips, tvVersion, vMask);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
