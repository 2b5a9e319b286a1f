/*
 * Turns two specific login status codes into a confirmation dialog that reports whether it handled
 * the response. On confirm, it sets the shop or merchant flag on the login params and runs the
 * retry callback. On cancel, it runs the optional cancel callback.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.params.UserLoginParams;

public final class LoginBindDialog {
  private LoginBindDialog() {
  }

  /**
   * Same as the five-argument form with no cancel callback.
   */
  public static boolean handle(Activity activity, HttpStatus status, UserLoginParams params,
      Runnable retry) {
    return handle(activity, status, params, retry, null);
  }

  public static boolean handle(Activity activity, HttpStatus status, UserLoginParams params,
      Runnable retry, Runnable cancel) {
    // Returns false and shows nothing when there is no usable activity or status, leaving the
    // failure to the caller.
    if (activity == null || activity.isFinishing() || status == null) {
      return false;
    }
    boolean shop;
    boolean merchant;
    // Only these two codes produce a dialog, and shop and merchant are always opposite; any other
    // code returns false.
    if ("SAAS100001".equals(status.code)) {
      shop = true;
      merchant = false;
    } else if ("SAAS100002".equals(status.code)) {
      shop = false;
      merchant = true;
    } else {
      return false;
    }
    new AlertDialog.Builder(activity)
        .setTitle(R.string.tips)
        .setMessage(shop ? R.string.login_bind_shop_message : R.string.login_bind_merchant_message)
        .setNegativeButton(R.string.cancel, (dialog, which) -> {
          dialog.dismiss();
          if (cancel != null) {
            cancel.run();
          }
        })
        .setPositiveButton(R.string.confirm, (dialog, which) -> {
          dialog.dismiss();
          // The flags are applied to params before retry runs, so a retry that reuses this params
          // object sees them.
          params.setParams(shop, merchant);
          if (retry != null) {
            retry.run();
          }
        })
        .show();
    // true means a dialog is showing and the outcome arrives later through retry or cancel.
    return true;
  }
}
