package com.android.server.pm;

import android.os.Build;

public class a_2 {
    public static boolean a(Object packageSettings) {
        int sdkversion = Build.VERSION.SDK_INT;
        PackageSetting settings = (PackageSetting) packageSettings;
        // SDK 17 and up reads the stopped state via getStopped(0); older releases read the field.
        return sdkversion >= 17 ? settings.getStopped(0) : settings.stopped;
    }
}
