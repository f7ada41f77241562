/*
 * Builds non-cancelable alert and confirm dialogs that use the app's standard title and button
 * texts from string resources. Each public overload takes the message as a resource ID or a
 * CharSequence and passes everything to one private builder. Alerts pass no negative label,
 * confirms pass one, and the same listener is given to both buttons. Callers get the builder back
 * and must call show themselves.
 */
package com.calnenix.score.basketballscore;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

public class DialogHelper {

  private static final String TAG = DialogHelper.class.getSimpleName();

  private DialogHelper() {
  }

  /**
   * With no listener, pressing the positive button only closes the dialog.
   */
  public static AlertDialog.Builder alert(@NonNull Context context, @StringRes int message) {
    return dialog(context, context.getText(R.string.dialog_title), context.getText(message),
      context.getText(R.string.dialog_positive), null, null);
  }

  public static AlertDialog.Builder alert(@NonNull Context context, @StringRes int message, @Nullable DialogInterface.OnClickListener listener) {
    return dialog(context, context.getText(R.string.dialog_title), context.getText(message),
      context.getText(R.string.dialog_positive), null, listener);
  }

  public static AlertDialog.Builder alert(@NonNull Context context, @Nullable CharSequence message) {
    return dialog(context, context.getText(R.string.dialog_title), message,
      context.getText(R.string.dialog_positive), null, null);
  }

  public static AlertDialog.Builder alert(@NonNull Context context, @Nullable CharSequence message, @Nullable DialogInterface.OnClickListener listener) {
    return dialog(context, context.getText(R.string.dialog_title), message,
      context.getText(R.string.dialog_positive), null, listener);
  }

  /**
   * The listener receives both button presses and must check its which argument to tell yes from
   * no.
   */
  public static AlertDialog.Builder confirm(@NonNull Context context, @StringRes int message, @Nullable DialogInterface.OnClickListener listener) {
    return dialog(context, context.getText(R.string.dialog_title), context.getText(message),
      context.getText(R.string.dialog_positive), context.getText(R.string.dialog_negative), listener);
  }

  public static AlertDialog.Builder confirm(@NonNull Context context, @Nullable CharSequence message, @Nullable DialogInterface.OnClickListener listener) {
    return dialog(context, context.getText(R.string.dialog_title), message,
      context.getText(R.string.dialog_positive), context.getText(R.string.dialog_negative), listener);
  }

  /**
   * With a null negative label, as every alert overload passes, no negative button is shown.
   * setCancelable(false) stops back presses and outside taps from closing the dialog, so a button
   * must be pressed.
   */
  private static AlertDialog.Builder dialog(@NonNull Context context, @Nullable CharSequence title, @Nullable CharSequence message,
                                            @Nullable CharSequence positive, @Nullable CharSequence negative, @Nullable DialogInterface.OnClickListener listener) {
    return new AlertDialog.Builder(context)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(positive, listener)
      .setNegativeButton(negative, listener)
      .setCancelable(false);
  }
}
