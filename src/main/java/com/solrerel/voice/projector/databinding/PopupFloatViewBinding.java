/*
 * Binding type whose getRoot returns the rootView field, a public non-final ConstraintLayout that
 * callers assign directly.
 */
package com.solrerel.voice.projector.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class PopupFloatViewBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

}
