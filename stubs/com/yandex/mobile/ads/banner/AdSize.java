// Stand-in for the Yandex Mobile Ads SDK: there is no ad network here. Called members only.
package com.yandex.mobile.ads.banner;

public class AdSize {
    public static final AdSize FULL_SCREEN = new AdSize(-1);
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    public static AdSize stickySize(int width) {
        return new AdSize(width);
    }

    public int getWidth() {
        return width;
    }
}
