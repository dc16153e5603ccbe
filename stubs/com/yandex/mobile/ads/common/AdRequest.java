// Stand-in for the Yandex Mobile Ads SDK: there is no ad network here. Called members only.
package com.yandex.mobile.ads.common;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
