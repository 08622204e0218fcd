/*
 * Binds the layout of the "mine" fragment and gives typed access to its root ConstraintLayout, the
 * bottom navigation texts and container, the logout button, the card, the QR image and the title,
 * id and version texts. Both inflate overloads create the view tree and pass it to bind. bind
 * searches ten ids in a fixed order and either builds the binding or throws, naming the first id
 * it could not find.
 */
package com.solrerel.voice.projector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solrerel.voice.projector.tv.R;

public final class FragmentMineBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView bottomNav1;

  @NonNull
  public final TextView bottomNav3;

  @NonNull
  public final TextView bottomNav4;

  @NonNull
  public final ConstraintLayout bottomNavigation;

  @NonNull
  public final AppCompatButton btnLogout;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final AppCompatImageView ivQrCode;

  @NonNull
  public final AppCompatTextView tvId;

  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final AppCompatTextView tvVersion;

  /**
   * Arguments follow bind's order. Three are plain TextViews and three are AppCompatTextViews, so
   * swapping two of the same type compiles but attaches text to the wrong field.
   */
  public FragmentMineBinding(@NonNull ConstraintLayout rootView, @NonNull TextView bottomNav1,
      @NonNull TextView bottomNav3, @NonNull TextView bottomNav4,
      @NonNull ConstraintLayout bottomNavigation, @NonNull AppCompatButton btnLogout,
      @NonNull CardView cardView, @NonNull AppCompatImageView ivQrCode,
      @NonNull AppCompatTextView tvId, @NonNull AppCompatTextView tvTitle,
      @NonNull AppCompatTextView tvVersion) {
    this.rootView = rootView;
    this.bottomNav1 = bottomNav1;
    this.bottomNav3 = bottomNav3;
    this.bottomNav4 = bottomNav4;
    this.bottomNavigation = bottomNavigation;
    this.btnLogout = btnLogout;
    this.cardView = cardView;
    this.ivQrCode = ivQrCode;
    this.tvId = tvId;
    this.tvTitle = tvTitle;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root unattached. The caller must place getRoot() into
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag is not passed to the inflater. Attachment is done by hand below, so a true flag
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so after a break it identifies the first view not found. No
    // later lookup runs once one has failed.
    missingId: {
      id = R.id.bottom_nav1;
      TextView bottomNav1 = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav1 == null) {
        break missingId;
      }

      id = R.id.bottom_nav3;
      TextView bottomNav3 = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav3 == null) {
        break missingId;
      }

      id = R.id.bottom_nav4;
      TextView bottomNav4 = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav4 == null) {
        break missingId;
      }

      // The navigation container is looked up by id like any other child. It is resolved after the
      // three navigation texts, so a missing text is reported before a missing container.
      id = R.id.bottom_navigation;
      ConstraintLayout bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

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

      id = R.id.iv_qr_code;
      AppCompatImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.tv_id;
      AppCompatTextView tvId = ViewBindings.findChildViewById(rootView, id);
      if (tvId == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_version;
      AppCompatTextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new FragmentMineBinding((ConstraintLayout) rootView, bottomNav1, bottomNav3, bottomNav4,
          bottomNavigation, btnLogout, cardView, ivQrCode, tvId, tvTitle, tvVersion);
    }
    // Reached only through a break. For example, if tv_title is absent but every earlier view
    // exists, the message ends in id/tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
