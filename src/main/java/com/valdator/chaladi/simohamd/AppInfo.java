/*
 * Pairs one installed package's PackageInfo with the label and icon that the app list shows for
 * it.
 */
package com.valdator.chaladi.simohamd;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

class AppInfo {
    PackageInfo packageInfo;
    String label;
    Drawable icon;
    AppInfo(PackageInfo pInfo, String name, Drawable drawable) {
        packageInfo = pInfo;
        label = name;
        icon = drawable;
    }
}
