/*
 * Reads and writes int, long and string values in the private shared-preferences file
 * "FLURRY_SHARED_PREFERENCES", which each call opens through AppContext.context. That context must
 * be set before any call. Every put and get adds the "com.flurry.sdk." prefix to the key, so a
 * getter finds what the matching putter stored. removePref is the one method that uses the key
 * unchanged. Writes go through apply, which returns before the change reaches disk.
 */
package app.analytics;

import android.content.SharedPreferences;

import java.util.Locale;

public final class PrefsStore {
  // Removes the given key as passed, without the "com.flurry.sdk." prefix.
  public static void removePref(String key) {
    SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
    sharedPreferences.edit().remove(key).apply();
  }
  
  public static void putInt(String key, int value) {
    SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    String format = "com.flurry.sdk.%s";
    // Locale.US keeps the formatted key independent of the device locale; "count" becomes
    // "com.flurry.sdk.count".
    key = String.format(Locale.US, format, new Object[] { key });
    editor.putInt(key, value);
    // apply updates the in-memory values at once and writes to disk in the background, so a read
    // right after sees the new value.
    editor.apply();
  }
  
  public static void putLong(String key, long value) {
    SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    String format = "com.flurry.sdk.%s";
    key = String.format(Locale.US, format, new Object[] { key });
    editor.putLong(key, value);
    editor.apply();
  }
  
  public static void putString(String key, String value) {
    SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    String format = "com.flurry.sdk.%s";
    key = String.format(Locale.US, format, new Object[] { key });
    editor.putString(key, value);
    editor.apply();
  }
  
  /**
   * Returns defaultValue when nothing is stored under the prefixed key. A value of another type
   * stored under that key makes SharedPreferences throw ClassCastException.
   */
  public static int getInt2(String key, int defaultValue) {
    SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
    String format = "com.flurry.sdk.%s";
    key = String.format(Locale.US, format, new Object[] { key });
    return sharedPreferences.getInt(key, defaultValue);
  }
  
  public static long getLong2(String key, long defaultValue) {
    SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
    String format = "com.flurry.sdk.%s";
    key = String.format(Locale.US, format, new Object[] { key });
    return sharedPreferences.getLong(key, defaultValue);
  }
  
  public static String getString2(String key, String defaultValue) {
    SharedPreferences sharedPreferences = AppContext.context.getSharedPreferences("FLURRY_SHARED_PREFERENCES", 0);
    String format = "com.flurry.sdk.%s";
    key = String.format(Locale.US, format, new Object[] { key });
    // A missing key returns defaultValue, which may be null.
    return sharedPreferences.getString(key, defaultValue);
  }
}
