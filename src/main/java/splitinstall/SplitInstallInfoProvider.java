/*
 * Static setup builds one helper object and discards it; the constructor only reads the context's
 * package name.
 */
package splitinstall;

import android.content.Context;

import k8.e_2;

public final class SplitInstallInfoProvider {
    static {
        new e_2("SplitInstallInfoProvider", 0);
    }

    public SplitInstallInfoProvider(Context context) {
        context.getPackageName();
    }
}
