/*
 * Answers device questions for the app: whether any activity can handle an intent, a camera flag,
 * and the screen density. The density and camera answers are cached in static fields that live as
 * long as the process.
 */
package com.obrenix.epicmix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.List;

public class AndroidUtils {
    private static final String FEATURE_CAMERA = "camera";
    /**
     * The value -1 marks the density as not yet read; getDeviceScale fills it from the first
     * context it receives and reuses it after that.
     */
    private static float DEVICE_SCALE = -1;
    private static HashMap<String, Boolean> supportedFeatures = new HashMap<String, Boolean>();

    public static Boolean isIntentSupported(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones startActivity could launch with this intent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY
        );

        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }

    }

    public static Boolean isCameraAvailable(Context context) {
        if (false == supportedFeatures.containsKey(FEATURE_CAMERA)) {
            supportedFeatures.put(FEATURE_CAMERA, false);
        }

        return supportedFeatures.get(FEATURE_CAMERA);
    }

    public static float getDeviceScale(Context context) {
        if (-1 == DEVICE_SCALE) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            DEVICE_SCALE = metrics.density;
        }

        return DEVICE_SCALE;
    }

    public static float getDeviceIndependentPixel(Context context) {
        return getDeviceScale(context) + 0.5f;
    }

}
