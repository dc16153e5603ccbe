// Stand-in for the Google Mobile Ads SDK (AdMob): there is no ad network here. Called members only.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
