/*
 * Wraps the fragment_new_friend layout. inflate builds the view tree from the layout resource and
 * hands its root to bind. bind looks up eight child views by ID and stores them, with the root, in
 * final fields. Callers then reach each view through its field and the whole tree through getRoot.
 * If the layout lacks any of the looked-up IDs, bind throws instead of returning a partly filled
 * object.
 */
package com.solrerel.voice.projector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solrerel.voice.projector.tv.R;

public final class FragmentNewFriendBinding implements ViewBinding {
  /**
   * Root of the bound tree. bind casts the passed view to ConstraintLayout, so the layout's top
   * element must be one.
   */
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
  public final ProgressBar pbLoading;

  @NonNull
  public final RecyclerView rvNewFriend;

  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final View vDivider1;

  /**
   * Only stores the views. The lookups and the missing-view check happen in bind.
   */
  public FragmentNewFriendBinding(@NonNull ConstraintLayout rootView, @NonNull TextView bottomNav1,
      @NonNull TextView bottomNav3, @NonNull TextView bottomNav4,
      @NonNull ConstraintLayout bottomNavigation, @NonNull ProgressBar pbLoading,
      @NonNull RecyclerView rvNewFriend, @NonNull AppCompatTextView tvTitle,
      @NonNull View vDivider1) {
    this.rootView = rootView;
    this.bottomNav1 = bottomNav1;
    this.bottomNav3 = bottomNav3;
    this.bottomNav4 = bottomNav4;
    this.bottomNavigation = bottomNavigation;
    this.pbLoading = pbLoading;
    this.rvNewFriend = rvNewFriend;
    this.tvTitle = tvTitle;
    this.vDivider1 = vDivider1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentNewFriendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater only so the root's layout params are built for it. The
   * inflater's attach flag is always false, and attaching is done with addView instead, so bind
   * always receives the layout root itself.
   */
  @NonNull
  public static FragmentNewFriendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_new_friend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewFriendBinding bind(@NonNull View rootView) {
    // id always holds the ID of the most recent lookup, so when a check breaks out of the block it
    // names the view that was missing.
    int id;
    // Lookups run in a fixed order and the first null leaves the labelled block. The return inside
    // the block runs only when all eight views are found.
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

      id = R.id.bottom_navigation;
      ConstraintLayout bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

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

      id = R.id.tv_title;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.v_divider_1;
      View vDivider1 = ViewBindings.findChildViewById(rootView, id);
      if (vDivider1 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is not a ConstraintLayout.
      return new FragmentNewFriendBinding((ConstraintLayout) rootView, bottomNav1, bottomNav3,
          bottomNav4, bottomNavigation, pbLoading, rvNewFriend, tvTitle, vDivider1);
    }
    // Example: if tv_title is absent, id equals R.id.tv_title here, and the exception message ends
    // with that ID's full resource name from getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
