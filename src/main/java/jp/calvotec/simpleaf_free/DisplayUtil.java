/*
 * Reads two values from a Context: the screen density from its display metrics, and the package's
 * version name, which falls back to an empty string when the package lookup throws.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.content.pm.PackageManager;

public class DisplayUtil {
  /**
   * Display density, e.g. 2.0 on an xhdpi screen.
   */
  public static float getDensity(Context c) {
    return c.getResources().getDisplayMetrics().density;
  }

  /**
   * The manifest's versionName, or an empty string when the package cannot be read.
   */
  public static String getVersionName(Context c) {
    try {
      return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
