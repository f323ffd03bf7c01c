package io;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * First install time of a package, in ms since the epoch.
 */
public final class InstallTimeUtil {
    /**
     * Returns 0 when the package or its install time is unknown.
     */
    public static long getInstallTime(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return 0;
        }
    }
}
