// Stand-in for the Google Mobile Ads SDK (AdMob): there is no ad network here. Called members only.
// Its load always fails, reported later on the main thread, as the real one does without a network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError());
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
