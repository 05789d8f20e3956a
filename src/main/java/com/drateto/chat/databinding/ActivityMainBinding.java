/*
 * Wraps the activity_main view tree in one object holding typed references to its bottom_nav
 * ComposeView and nav_host_fragment FrameLayout. Either inflate overload builds the tree and hands
 * it to bind, or a caller passes an existing tree to bind directly. bind looks up both children
 * and passes them to the private constructor, and all fields are final, so the references never
 * change afterwards.
 */
package com.drateto.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drateto.chat.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the tree, which bind requires to be a ConstraintLayout; getRoot returns this same
   * object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ComposeView bottomNav;

  @NonNull
  public final FrameLayout navHostFragment;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ComposeView bottomNav,
      @NonNull FrameLayout navHostFragment) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.navHostFragment = navHostFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it, while false keeps the view
    // detached so it is added only when attachToParent asks for it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error path when a required view is missing.
    int id;
    // id always holds the last id looked up, so after a break it names the first missing view in
    // lookup order.
    missingId: {
      id = R.id.bottom_nav;
      ComposeView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment;
      FrameLayout navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, navHostFragment);
    }
    // Turns the numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
