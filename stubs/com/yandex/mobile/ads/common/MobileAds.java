// Stand-in for the Yandex Mobile Ads SDK: there is no ad network here. Called members only.
package com.yandex.mobile.ads.common;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, InitializationListener listener) {
        listener.onInitializationCompleted();
    }
}
