package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for AdMob's MobileAds: ad services are not rebuilt, so there is nothing to initialize.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
