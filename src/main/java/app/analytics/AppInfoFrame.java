/*
 * Gathers the app's version name, an optional override version, the package version code and a
 * build id. It wraps them in an AppInfoPayload inside an AppInfoFrame and passes the frame to
 * r0_2.a().b(). getIdType tags the frame as APP_INFO.
 */
package app.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class AppInfoFrame extends BaseFrame {
    public AppInfoFrame(FrameData frameInfo) {
        super(frameInfo);
    }

    public static void sendAppInfo() {
        String versionName = VersionInfo.getInstance().getVersionName();
        String overrideVersion = VersionInfo.getInstance().overrideVersion;
        // A null or empty override is sent as an empty string, so the payload never holds null in
        // that slot.
        if (TextUtils.isEmpty(overrideVersion)) {
            overrideVersion = "";
        }
        Context context = AppContext.context;
        // The code stays 0 when the package lookup fails, so the payload then carries "0".
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String valueOf = String.valueOf(versionCode);
        String buildId = BuildUtils.getBuildId(AppContext.context);
        com.flurry.sdk.r0_2.a().b(new AppInfoFrame(new AppInfoPayload(versionName, overrideVersion, valueOf, buildId)));
    }

    @Override
    public final com.flurry.sdk.x1_2 getIdType() {
        return com.flurry.sdk.x1_2.APP_INFO;
    }
}
