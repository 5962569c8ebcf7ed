/*
 * Wraps the inflated sign-in button layout, which is a ConstraintLayout root holding an ImageView
 * and a TextView, and exposes those views as fields. inflate always inflates without attaching,
 * adds the root to the parent itself when asked, and then hands the root to bind. bind looks up
 * both child views by id and throws if either is missing.
 */
package com.welsavel.signinwithapplebutton.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welsavel.signinwithapplebutton.R;

public final class SignInWithAppleButtonBinding {
  private final ConstraintLayout rootView;

  public final ImageView imageView;

  public final TextView textView;

  private SignInWithAppleButtonBinding(ConstraintLayout rootView, ImageView imageView,
      TextView textView) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.textView = textView;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static SignInWithAppleButtonBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SignInWithAppleButtonBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The one-argument inflate passes a null parent with false. Calling it with attachToParent
    // true and a null parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.sign_in_with_apple_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SignInWithAppleButtonBinding bind(View rootView) {
    int id;
    // This labeled block sends either failed lookup to a single error path, and id keeps the id
    // that failed. For example, a layout without textView reports that resource name in the
    // exception.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is not a ConstraintLayout.
      return new SignInWithAppleButtonBinding((ConstraintLayout) rootView, imageView, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
