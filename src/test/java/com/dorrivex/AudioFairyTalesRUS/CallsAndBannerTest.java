/*
 * Checks two things that run on the main looper's clock: a call-state listener that pauses and
 * resumes the tale, and the ad banner in ForAdsLayout. plays judges playback only by whether the
 * CurrentTime label moves. Time passes only when idle advances the main looper, so every check
 * needs an explicit idle. The call test sets ASSERT on the player, so any call the player's state
 * does not allow fails the test.
 */
package com.dorrivex.AudioFairyTalesRUS;

import static com.dorrivex.AudioFairyTalesRUS.TaleApp.click;
import static com.dorrivex.AudioFairyTalesRUS.TaleApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Phone calls pause the tale, and the ad banner falls back to Yandex. */
@RunWith(RobolectricTestRunner.class)
public class CallsAndBannerTest {
    @Test
    public void callPausesTheTaleAndIdleResumesItUnlessTheUserPaused() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TaleApp.onDevice(2, "lozhka.wav");
        SplashActivity app = TaleApp.start().get();
        // The shadow lets the test push call states to the listener the activity registered.
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        TaleApp.open(app, 0);
        click(app, R.id.LoadPlayPauseButton);
        // A device's MediaPlayer throws on a call that its state does not allow.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(app, "Player")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Each plays call advances the clock 2.2 s, so playback moves on between these asserts.
        assertTrue(plays(app));

        // Ringing and off-hook both keep the tale paused. Idle resumes it here because a call, not
        // the user, paused it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(plays(app));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(plays(app));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(plays(app));

        // A user pause: after the call ends, the tale must stay paused.
        click(app, R.id.LoadPlayPauseButton);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(plays(app));

        // Pressing play again clears the user pause, so the next call ends with playback resumed.
        click(app, R.id.LoadPlayPauseButton);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(plays(app));
    }

    @Test
    public void failedAdMobBannerGivesWayToOneYandexBannerRenewedEvery40s() {
        ActivityController<SplashActivity> controller = TaleApp.start();
        // Right after start, the layout holds exactly one child, a Yandex BannerAdView.
        LinearLayout ads = controller.get().findViewById(R.id.ForAdsLayout);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof BannerAdView);
        // A one-element array lets the anonymous listener count additions in a slot it can change.
        int[] added = {0};
        ads.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                added[0]++;
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });

        View first = ads.getChildAt(0);
        // After 40 s the banner is renewed: one child was added, and a different view sits in the
        // slot.
        idle(40000);
        assertEquals(1, added[0]);
        assertNotEquals(first, ads.getChildAt(0));

        // After a pause and a resume there is still only one renewal per 40 s. The layout still
        // holds exactly one banner.
        controller.pause().resume();
        idle(40000);
        assertEquals(2, added[0]);
        assertEquals(1, ads.getChildCount());
    }

    /** Whether the tale's time, once the 100 ms refresh has caught up, moves on while two seconds pass. */
    private static boolean plays(SplashActivity app) {
        idle(200);
        String before = text(app, R.id.CurrentTime);
        // Two seconds move a playing tale's label by at least one whole second, for example from
        // 00:00:02 to 00:00:04. Equal strings therefore mean the tale is not playing.
        idle(2000);
        return !before.equals(text(app, R.id.CurrentTime));
    }

    /**
     * idleFor moves the looper's clock on and runs every post that falls due, delayed ones
     * included. No real time passes.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
