package com.android.server.pm;

import android.os.Build;

public class PackageSettingCompat {
    public static boolean isStopped(Object packageSettings) {
        PackageSetting settings = (PackageSetting) packageSettings;
        // SDK 17 and up reads the stopped state via getStopped(0); older releases read the field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? settings.getStopped(0) : settings.stopped;
    }
}
