/*
 * Drives the Back key through SplashActivity's onKeyDown and checks where each press leads: from
 * an open tale back to the list, then from the list to a dialog, the home screen or a finish. Each
 * test starts the app with TaleApp.start, opens row 0 with TaleApp.open and presses Back through
 * the back helper. The checks then read the latest dialog, the next started activity and the
 * "Settings" preferences. Which way the list's Back goes depends on three things: the MayBeVoted
 * flag, whether a tale is playing, and whether a download is under way.
 */
package com.dorrivex.AudioFairyTalesRUS;

import static com.dorrivex.AudioFairyTalesRUS.TaleApp.click;
import static com.dorrivex.AudioFairyTalesRUS.TaleApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Back on a tale returns to the list, Back on the list opens the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class BackAndExitTest {
    @Test
    public void backReturnsToTheListThenAsksOnceForARatingThatOpensTheStore() {
        // A fresh start has no MayBeVoted preference, so the first Back on the list takes the
        // rating path.
        SplashActivity app = TaleApp.start().get();
        TaleApp.open(app, 0);
        back(app);
        assertEquals(View.VISIBLE, app.findViewById(R.id.TalesListScreen).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.TaleScreen).getVisibility());
        assertEquals("Оглавление", text(app, R.id.Oglavlenie));

        // This second press comes while the list is showing, so it opens the dialog instead of
        // ending the activity.
        back(app);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Пожалуйста, поделитесь своими впечатлениями.", ((TextView) dialog.findViewById(R.id.dialogtitletext)).getText());
        // Showing the dialog already stores MayBeVoted as true, so the request comes only once;
        // the third test shows that with the flag set, Back skips the dialog.
        assertTrue(TaleApp.prefs().getBoolean("MayBeVoted", false));
        dialog.findViewById(R.id.votebutton).performClick();
        // The vote button starts a VIEW intent whose data host is the store host, and it finishes
        // the activity.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market.android.com", store.getData().getHost());
        assertTrue(app.isFinishing());
    }

    @Test
    public void whilePlayingItOffersToMinimiseAndExitStopsThePlayer() throws Exception {
        // Every MediaPlayer source reports 60000 ms, so playback keeps running while Back is
        // pressed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // _id 2 is row 0's tale, so its file is in place and the first click on
        // LoadPlayPauseButton starts playback.
        TaleApp.onDevice(2, "lozhka.wav");
        ActivityController<SplashActivity> controller = TaleApp.start();
        SplashActivity app = controller.get();
        TaleApp.open(app, 0);
        click(app, R.id.LoadPlayPauseButton);
        back(app);
        // While a tale plays, Back on the list shows the dialog with the vote button relabelled as
        // minimise.
        back(app);

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView minimise = dialog.findViewById(R.id.votebutton);
        assertEquals("Свернуть", minimise.getText());
        minimise.performClick();
        // Minimise sends a home intent instead of finishing, and the Player keeps playing after
        // the activity is paused and stopped.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(app.isFinishing());
        controller.pause().stop();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(app, "Player")).isPlaying());

        // The activity comes back to the front, and the dialog reference from the first press is
        // used again for its exit button.
        controller.start().resume();
        back(app);
        dialog.findViewById(R.id.voteexitbutton).performClick();
        assertTrue(app.isFinishing());
        controller.pause().stop().destroy();
        // After destroy, the activity's Player field is null.
        assertNull(ReflectionHelpers.getField(app, "Player"));
    }

    @Test
    public void withoutARatingToAskItGoesHomeWhileDownloadingElseEnds() {
        // With MayBeVoted already true, the list's Back never shows the rating dialog.
        TaleApp.prefs().edit().putBoolean("MayBeVoted", true).commit();
        SplashActivity app = TaleApp.start().get();
        TaleApp.open(app, 0);
        // Row 0 has no file here, so this click starts a download; Back on the list then goes home
        // instead of finishing.
        click(app, R.id.LoadPlayPauseButton);
        back(app);
        back(app);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(app.isFinishing());

        // A second start with nothing loading or playing: Back on the list finishes the activity.
        SplashActivity idle = TaleApp.start().get();
        back(idle);
        assertTrue(idle.isFinishing());
    }

    /**
     * Calls onKeyDown directly with a Back key-down event and skips window key dispatch.
     */
    private static void back(SplashActivity app) {
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
