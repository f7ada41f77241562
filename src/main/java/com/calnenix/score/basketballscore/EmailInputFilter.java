/*
 * Limits typed characters to those allowed in an email address plus @, and checks whole addresses
 * against a pattern built from the same character set.
 */
package com.calnenix.score.basketballscore;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class EmailInputFilter implements InputFilter {
  private static String CHARACTER = "0-9a-zA-Z\\.!#\\$%&\\'\\*\\+/=\\?\\^_`\\{\\|\\}~\\-";

  private static String EMAIL_PATTERN = String.format("^[%s]+@[%s]+\\.+[%s]+$", CHARACTER, CHARACTER, CHARACTER);
  private static String FILTER_PATTERN = String.format("^[@%s]+$", CHARACTER);

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    // Only the inserted chunk is tested. If any character in it is outside the set, the whole
    // chunk is dropped; for example, pasting "a b" inserts nothing.
    return source.toString().matches(FILTER_PATTERN) ? source : "";
  }

  public static boolean validation(String email) {
    return !TextUtils.isEmpty(email) && email.matches(EMAIL_PATTERN);
  }
  public static boolean isEmailValid(String email) {
    // Uses a narrower set and accepts the empty string, because * allows zero characters; a null
    // email throws.
    String EMAIL_REGEX = "^[a-zA-Z0-9@._+-]*$";
    return email.matches(EMAIL_REGEX);
  }
}
