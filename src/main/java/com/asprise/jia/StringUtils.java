package com.asprise.jia;

import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringUtils {

  /** True when the text is null or has no characters. */
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /** Splits the text on a literal (not regular expression) separator. */
  public static String[] split(String text, String separator) {
    // Quoting makes "." or "|" split literally. String.split still drops trailing empty parts, so
    // "a|b||" gives [a, b].
    return text.split(Pattern.quote(separator));
  }
}
