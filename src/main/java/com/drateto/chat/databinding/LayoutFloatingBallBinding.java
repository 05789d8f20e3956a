/*
 * Binds the layout_floating_ball view tree, whose root is a FrameLayout, to typed references for a
 * ComposeView, a plain View and an ImageView. inflate builds the tree and passes it to bind, which
 * looks up the three children by id in fixed order and either constructs the binding or throws an
 * exception naming the first id not found. All fields are final and set once by the private
 * constructor.
 */
package com.drateto.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drateto.chat.R;

public final class LayoutFloatingBallBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ComposeView composeView;

  /**
   * Declared as plain View, so any view class under this id satisfies the lookup without a type
   * mismatch.
   */
  @NonNull
  public final View floatingBallBackground;

  @NonNull
  public final ImageView minimizedIcon;

  private LayoutFloatingBallBinding(@NonNull FrameLayout rootView,
      @NonNull ComposeView composeView, @NonNull View floatingBallBackground,
      @NonNull ImageView minimizedIcon) {
    this.rootView = rootView;
    this.composeView = composeView;
    this.floatingBallBackground = floatingBallBackground;
    this.minimizedIcon = minimizedIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFloatingBallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFloatingBallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here; adding to parent happens only in the next step when requested,
    // and bind always gets the layout root.
    View root = inflater.inflate(R.layout.layout_floating_ball, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatingBallBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error path when a required view is missing.
    int id;
    // id tracks each lookup so the error after a break names the missing view; with compose_view
    // absent, the other two are never searched.
    missingId: {
      id = R.id.compose_view;
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      id = R.id.floatingBallBackground;
      View floatingBallBackground = ViewBindings.findChildViewById(rootView, id);
      if (floatingBallBackground == null) {
        break missingId;
      }

      id = R.id.minimizedIcon;
      ImageView minimizedIcon = ViewBindings.findChildViewById(rootView, id);
      if (minimizedIcon == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout.
      return new LayoutFloatingBallBinding((FrameLayout) rootView, composeView,
          floatingBallBackground, minimizedIcon);
    }
    // Resolves the failing id to its resource name and throws NullPointerException carrying it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
