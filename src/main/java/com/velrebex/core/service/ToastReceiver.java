/*
 * Shows a long toast for the string resource id passed as the int extra EXTRA_TOAST. A missing
 * extra or an id of 0 shows nothing.
 */
package com.velrebex.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * BroadcastReceiver to show a toast message
 */
public class ToastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    if (intent.hasExtra("EXTRA_TOAST")) {
      final int toastResourceId = intent.getIntExtra("EXTRA_TOAST", 0);
      if (toastResourceId != 0) {
        Toast.makeText(context, toastResourceId, Toast.LENGTH_LONG).show();
      }
    }
  }
}
