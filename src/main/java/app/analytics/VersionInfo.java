/*
 * A process-wide singleton that holds the SDK version string and works out the app's version name.
 * getVersionName looks the name up from PackageManager once and caches it under a synchronized
 * lock.
 */
package app.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public final class VersionInfo {
    public static VersionInfo instance;
    public String overrideVersion;
    public String sdkVersion;
    public String versionName;

    /**
     * Formats to "Flurry_Android_330_13.1.0" in a locale with ASCII digits; the two empty %s add
     * nothing.
     */
    public VersionInfo() {

        // Initialize default SDK version
        this.sdkVersion = String.format(Locale.getDefault(), "Flurry_Android_%d_%d.%d.%d%s%s",
                330, 13, 1, 0, "", "");
    }

    public static synchronized VersionInfo getInstance() {
        if (instance == null) {
            instance = new VersionInfo();
        }
        return instance;
    }

    public final synchronized String getVersionName() {
        // Lookup order is a non-empty overrideVersion, then the cached versionName, then
        // PackageManager; the override is never cached, so clearing it falls back to the others.
        if (!TextUtils.isEmpty(this.overrideVersion)) {
            return this.overrideVersion;
        } else if (!TextUtils.isEmpty(this.versionName)) {
            return this.versionName;
        } else {
            String versionName;
            try {
                Context context = AppContext.context;
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
                // A null versionName falls back to the versionCode as text, so 42 becomes "42",
                // while a code of 0 gives "Unknown".
                if (versionName == null) {
                    int versionCode = packageInfo.versionCode;
                    if (versionCode != 0) {
                        versionName = Integer.toString(versionCode);
                    } else {
                        versionName = "Unknown";
                    }
                }
            } catch (Throwable throwable) {
                Log.getStackTraceString(throwable);
                versionName = "Unknown";
            }
            // "Unknown" is cached as well, so a failed lookup is never retried.
            this.versionName = versionName;
            return versionName;
        }
    }
}
