/*
 * Turns the fragment_membership view tree into one object with a typed, non-null field per
 * required view, among them Material buttons, cards, a text input with its layout, a linear
 * progress indicator and a confetti view. inflate builds the tree and hands it to bind. bind looks
 * up twenty views by id in a fixed order, stops at the first one that is absent, and otherwise
 * passes them all to the private constructor. The root itself fills rootLayout, so that field and
 * getRoot return the same CoordinatorLayout, and every field is final once set.
 */
package com.drateto.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drateto.chat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import nl.dionsegijn.konfetti.xml.KonfettiView;

public final class FragmentMembershipBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object as rootLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Like every public view field here, it is set once by the constructor and cannot be null,
   * because bind refuses to build an instance when its lookup fails.
   */
  @NonNull
  public final MaterialButton btnActivate;

  @NonNull
  public final MaterialButton btnBuy;

  @NonNull
  public final MaterialButton btnViewPlans;

  @NonNull
  public final MaterialCardView cardActivation;

  @NonNull
  public final MaterialCardView cardIdentity;

  @NonNull
  public final MaterialCardView cardUpgrade;

  @NonNull
  public final TextInputEditText etActivationCode;

  /**
   * View from the nl.dionsegijn konfetti XML library, bound like the plain Android views.
   */
  @NonNull
  public final KonfettiView konfettiView;

  @NonNull
  public final LinearLayout layoutUsageStats;

  @NonNull
  public final LinearLayout layoutWarning;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final LinearProgressIndicator progressBar;

  /**
   * Not found by id: bind casts the root to CoordinatorLayout and stores it here, so it shares its
   * object with rootView.
   */
  @NonNull
  public final CoordinatorLayout rootLayout;

  @NonNull
  public final TextInputLayout tilActivationCode;

  @NonNull
  public final TextView tvContactSupport;

  @NonNull
  public final TextView tvIdentitySubtitle;

  @NonNull
  public final TextView tvIdentityTag;

  @NonNull
  public final TextView tvRemainingCount;

  @NonNull
  public final TextView tvUsedCount;

  @NonNull
  public final TextView tvVipExpiry;

  @NonNull
  public final TextView tvWarningText;

  /**
   * Private, so instances come only from bind, after each argument has passed its null check.
   */
  private FragmentMembershipBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnActivate, @NonNull MaterialButton btnBuy,
      @NonNull MaterialButton btnViewPlans, @NonNull MaterialCardView cardActivation,
      @NonNull MaterialCardView cardIdentity, @NonNull MaterialCardView cardUpgrade,
      @NonNull TextInputEditText etActivationCode, @NonNull KonfettiView konfettiView,
      @NonNull LinearLayout layoutUsageStats, @NonNull LinearLayout layoutWarning,
      @NonNull FrameLayout loadingOverlay, @NonNull LinearProgressIndicator progressBar,
      @NonNull CoordinatorLayout rootLayout, @NonNull TextInputLayout tilActivationCode,
      @NonNull TextView tvContactSupport, @NonNull TextView tvIdentitySubtitle,
      @NonNull TextView tvIdentityTag, @NonNull TextView tvRemainingCount,
      @NonNull TextView tvUsedCount, @NonNull TextView tvVipExpiry,
      @NonNull TextView tvWarningText) {
    this.rootView = rootView;
    this.btnActivate = btnActivate;
    this.btnBuy = btnBuy;
    this.btnViewPlans = btnViewPlans;
    this.cardActivation = cardActivation;
    this.cardIdentity = cardIdentity;
    this.cardUpgrade = cardUpgrade;
    this.etActivationCode = etActivationCode;
    this.konfettiView = konfettiView;
    this.layoutUsageStats = layoutUsageStats;
    this.layoutWarning = layoutWarning;
    this.loadingOverlay = loadingOverlay;
    this.progressBar = progressBar;
    this.rootLayout = rootLayout;
    this.tilActivationCode = tilActivationCode;
    this.tvContactSupport = tvContactSupport;
    this.tvIdentitySubtitle = tvIdentitySubtitle;
    this.tvIdentityTag = tvIdentityTag;
    this.tvRemainingCount = tvRemainingCount;
    this.tvUsedCount = tvUsedCount;
    this.tvVipExpiry = tvVipExpiry;
    this.tvWarningText = tvWarningText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMembershipBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached tree with no parent, so no layout params come from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMembershipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attachToRoot false gives the root layout params from the parent
    // without adding it yet.
    View root = inflater.inflate(R.layout.fragment_membership, parent, false);
    // Attaching happens here, after inflation, so bind always receives the layout's own root
    // rather than the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs whether or not the view was attached, so a missing view fails the same way in both
    // cases.
    return bind(root);
  }

  @NonNull
  public static FragmentMembershipBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error path when a required view is missing.
    int id;
    // id is overwritten before each lookup; a break carries the id of the first view not found,
    // and later views are not searched.
    missingId: {
      // The lookup order sets which id the error reports: with btnBuy and tvUsedCount both absent,
      // the message names btnBuy.
      id = R.id.btnActivate;
      MaterialButton btnActivate = ViewBindings.findChildViewById(rootView, id);
      if (btnActivate == null) {
        break missingId;
      }

      id = R.id.btnBuy;
      MaterialButton btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.btnViewPlans;
      MaterialButton btnViewPlans = ViewBindings.findChildViewById(rootView, id);
      if (btnViewPlans == null) {
        break missingId;
      }

      id = R.id.cardActivation;
      MaterialCardView cardActivation = ViewBindings.findChildViewById(rootView, id);
      if (cardActivation == null) {
        break missingId;
      }

      id = R.id.cardIdentity;
      MaterialCardView cardIdentity = ViewBindings.findChildViewById(rootView, id);
      if (cardIdentity == null) {
        break missingId;
      }

      id = R.id.cardUpgrade;
      MaterialCardView cardUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (cardUpgrade == null) {
        break missingId;
      }

      id = R.id.etActivationCode;
      TextInputEditText etActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (etActivationCode == null) {
        break missingId;
      }

      id = R.id.konfettiView;
      // The generic lookup casts to the declared type, so a view of another class under this id
      // throws ClassCastException instead of returning null.
      KonfettiView konfettiView = ViewBindings.findChildViewById(rootView, id);
      if (konfettiView == null) {
        break missingId;
      }

      id = R.id.layoutUsageStats;
      LinearLayout layoutUsageStats = ViewBindings.findChildViewById(rootView, id);
      if (layoutUsageStats == null) {
        break missingId;
      }

      id = R.id.layoutWarning;
      LinearLayout layoutWarning = ViewBindings.findChildViewById(rootView, id);
      if (layoutWarning == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progressBar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // No id lookup and no id update happen here; if the root is not a CoordinatorLayout the cast
      // throws ClassCastException rather than the missing-view exception.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.tilActivationCode;
      TextInputLayout tilActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (tilActivationCode == null) {
        break missingId;
      }

      id = R.id.tvContactSupport;
      TextView tvContactSupport = ViewBindings.findChildViewById(rootView, id);
      if (tvContactSupport == null) {
        break missingId;
      }

      id = R.id.tvIdentitySubtitle;
      TextView tvIdentitySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvIdentitySubtitle == null) {
        break missingId;
      }

      id = R.id.tvIdentityTag;
      TextView tvIdentityTag = ViewBindings.findChildViewById(rootView, id);
      if (tvIdentityTag == null) {
        break missingId;
      }

      id = R.id.tvRemainingCount;
      TextView tvRemainingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRemainingCount == null) {
        break missingId;
      }

      id = R.id.tvUsedCount;
      TextView tvUsedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvUsedCount == null) {
        break missingId;
      }

      id = R.id.tvVipExpiry;
      TextView tvVipExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvVipExpiry == null) {
        break missingId;
      }

      id = R.id.tvWarningText;
      TextView tvWarningText = ViewBindings.findChildViewById(rootView, id);
      if (tvWarningText == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded; argument order must match the
      // constructor's parameter order.
      return new FragmentMembershipBinding((CoordinatorLayout) rootView, btnActivate, btnBuy,
          btnViewPlans, cardActivation, cardIdentity, cardUpgrade, etActivationCode, konfettiView,
          layoutUsageStats, layoutWarning, loadingOverlay, progressBar, rootLayout,
          tilActivationCode, tvContactSupport, tvIdentitySubtitle, tvIdentityTag, tvRemainingCount,
          tvUsedCount, tvVipExpiry, tvWarningText);
    }
    // Resolves the numeric id to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException with that name, so a layout lacking any
    // required id fails at bind time instead of later on access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
